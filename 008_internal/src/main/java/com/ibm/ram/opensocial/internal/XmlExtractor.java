package com.ibm.ram.opensocial.internal;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads one value out of an XML node with an XPath expression. The expression is evaluated to the
 * given XPath type; {@link #convert(Object)} turns that into the value, by default node by node
 * with {@link #convertNode(Node)} (a node set gives a list). A missing value (no node, an empty
 * string) gives the default.
 */
public class XmlExtractor<T> {

	/**
	 * Neither XPathFactory nor XPath is thread-safe, so each call makes its own XPath under the
	 * factory's lock.
	 */
	private static final XPathFactory FACTORY = XPathFactory.newInstance();

	private final String expression;

	private final QName returnType;

	private final XmlNamespaceContext[] nsContexts;

	protected XmlExtractor(String expression, QName returnType, XmlNamespaceContext... nsContexts) {
		this.expression = expression;
		this.returnType = returnType;
		this.nsContexts = nsContexts;
	}

	/**
	 * @return the text of the selected node
	 */
	public static XmlExtractor<String> stringExtractor(String expression) {
		// With NODE, a present but empty element gives "", while an absent one gives the default.
		return new XmlExtractor<String>(expression, XPathConstants.NODE);
	}

	/**
	 * @return the selected node's text as a number (a text that is no number counts as missing)
	 */
	public static XmlExtractor<Integer> integerExtractor(String expression) {
		return new XmlExtractor<Integer>(expression, XPathConstants.NODE) {
			@Override
			protected Object convertNode(Node node) {
				try {
					// Trimmed first, so " 12 " gives 12.
					return Integer.valueOf(node.getTextContent().trim());
				} catch (NumberFormatException e) {
					return null;
				}
			}
		};
	}

	/**
	 * @return true if the selected node's text is "true" (in any case)
	 */
	public static XmlExtractor<Boolean> booleanExtractor(String expression) {
		return new XmlExtractor<Boolean>(expression, XPathConstants.NODE) {
			@Override
			protected Object convertNode(Node node) {
				// False for anything but "true" in any case, such as "yes" or "1".
				return Boolean.valueOf(node.getTextContent().trim());
			}
		};
	}

	/**
	 * @return the selected node's text as a URI, as written (not resolved)
	 */
	public static XmlExtractor<URI> uriExtractor(String expression) {
		return new XmlExtractor<URI>(expression, XPathConstants.NODE) {
			@Override
			protected Object convertNode(Node node) {
				// Malformed text makes URI.create throw IllegalArgumentException, which is not
				// caught here.
				return URI.create(node.getTextContent().trim());
			}
		};
	}

	/**
	 * @return the texts of all the selected nodes
	 */
	public static XmlExtractor<List<String>> multiStringExtractor(String expression) {
		return new XmlExtractor<List<String>>(expression, XPathConstants.NODESET);
	}

	/**
	 * @return the value, or null if it is missing
	 */
	public T extract(Node node) {
		return extract(node, null);
	}

	/**
	 * @param node the node the expression starts from; null gives the default
	 * @return the value, or the default if it is missing
	 */
	@SuppressWarnings("unchecked")
	public T extract(Node node, T defaultValue) {
		if (node == null) {
			return defaultValue;
		}
		XPath xpath;
		synchronized (FACTORY) {
			xpath = FACTORY.newXPath();
		}
		if (nsContexts.length > 0) {
			xpath.setNamespaceContext(new NamespaceContext() {
				public String getNamespaceURI(String prefix) {
					// The contexts are asked in order, and the first that binds the prefix wins.
					for (XmlNamespaceContext context : nsContexts) {
						String uri = context.getNamespaceURI(prefix);
						// A context answers NULL_NS_URI for a prefix it does not bind, which means
						// asking the next.
						if (!XMLConstants.NULL_NS_URI.equals(uri)) {
							return uri;
						}
					}
					return XMLConstants.NULL_NS_URI;
				}

				/* XPath asks only for namespace URIs */
				public String getPrefix(String namespaceURI) {
					return null;
				}

				public Iterator<String> getPrefixes(String namespaceURI) {
					return null;
				}
			});
		}
		Object intermediate;
		try {
			intermediate = xpath.evaluate(expression, node, returnType);
		} catch (XPathExpressionException e) {
			// Thrown unchecked, with the expression as the message.
			throw new IllegalArgumentException(expression, e);
		}
		// Only a STRING result can be "", and it counts as missing, like an absent node.
		if ("".equals(intermediate)) { //$NON-NLS-1$
			/* a string expression that selects nothing */
			intermediate = null;
		}
		Object result = convert(intermediate);
		// A node set that selects nothing gives an empty list, not null, and so not the default. A
		// node converted to null, such as an unparsable number, does give the default.
		return result == null ? defaultValue : (T) result;
	}

	/**
	 * @param intermediate the result of the XPath expression, or null if it selected nothing
	 * @return the value, or null if it is missing
	 */
	protected Object convert(Object intermediate) {
		/* by the XPath type: DOM nodes may be node lists as well */
		if (intermediate != null && returnType == XPathConstants.NODESET) {
			NodeList nodes = (NodeList) intermediate;
			List<Object> result = new ArrayList<Object>();
			for (int i = 0; i < nodes.getLength(); i++) {
				Object value = convertNode(nodes.item(i));
				// Nodes converted to null are dropped, so the list may be shorter than the node
				// set.
				if (value != null) {
					result.add(value);
				}
			}
			return result;
		}
		if (intermediate != null && returnType == XPathConstants.NODE) {
			return convertNode((Node) intermediate);
		}
		// STRING, NUMBER and BOOLEAN results pass as XPath gave them.
		return intermediate;
	}

	/**
	 * @return the value of one selected node; by default its text
	 */
	protected Object convertNode(Node node) {
		// All descendant text, joined and untrimmed.
		return node.getTextContent();
	}
}
