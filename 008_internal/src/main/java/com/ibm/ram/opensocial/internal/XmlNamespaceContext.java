/*
 * Answers namespace lookups for exactly one prefix and one namespace URI, so an XPath expression
 * can use that prefix. XmlExtractor asks several of these in turn and takes the first answer other
 * than XMLConstants.NULL_NS_URI, which is why each instance answers only for its own prefix.
 */
package com.ibm.ram.opensocial.internal;

import java.util.Collections;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * One namespace prefix that XPath expressions of an {@link XmlExtractor} may use.
 */
public class XmlNamespaceContext implements NamespaceContext {

	private final String prefix;

	private final String namespaceURI;

	public XmlNamespaceContext(String prefix, String namespaceURI) {
		this.prefix = prefix;
		this.namespaceURI = namespaceURI;
	}

	public String getNamespaceURI(String prefix) {
		// Any other prefix gives XMLConstants.NULL_NS_URI rather than null, the value the combined
		// context in XmlExtractor skips over.
		return this.prefix.equals(prefix) ? namespaceURI : XMLConstants.NULL_NS_URI;
	}

	public String getPrefix(String namespaceURI) {
		return this.namespaceURI.equals(namespaceURI) ? prefix : null;
	}

	public Iterator<String> getPrefixes(String namespaceURI) {
		// Goes through getPrefix, so the iterator is either empty or holds this one prefix, and is
		// never null.
		String found = getPrefix(namespaceURI);
		return found == null ? Collections.<String> emptyList().iterator() : Collections.singletonList(found).iterator();
	}
}
