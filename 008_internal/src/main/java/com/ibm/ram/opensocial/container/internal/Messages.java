package com.ibm.ram.opensocial.container.internal;

import com.ibm.ram.opensocial.internal.Cache;
import com.ibm.ram.opensocial.internal.XmlExtractor;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.xpath.XPathConstants;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The messages of a gadget for one locale: those of its ModulePrefs/Locale elements, written inside
 * them as msg elements or in the message bundle their messages attribute points to.
 */
public class Messages {

	static final Logger LOGGER = Logger.getLogger(Messages.class);

	static final XmlExtractor<List<Node>> LOCALES = new NodeExtractor("Module/ModulePrefs/Locale"); //$NON-NLS-1$

	static final XmlExtractor<List<Node>> MSGS = new NodeExtractor("msg"); //$NON-NLS-1$

	static final XmlExtractor<List<Node>> BUNDLE_MSGS = new NodeExtractor("messagebundle/msg"); //$NON-NLS-1$

	/**
	 * Selects nodes as they are.
	 */
	static class NodeExtractor extends XmlExtractor<List<Node>> {
		NodeExtractor(String expression) {
			super(expression, XPathConstants.NODESET);
		}

		@Override
		protected Object convertNode(Node node) {
			return node;
		}
	}

	private final Map<String, String> map = new HashMap<String, String>();

	/**
	 * @return the messages by locale: a language alone, a language with a country, or null for the
	 *         messages of all languages (no lang, or lang="all")
	 */
	public static Map<Locale, Messages> getMessages(Document document) {
		Map<Locale, Messages> result = new HashMap<Locale, Messages>();
		// Locale elements with the same lang and country share one Messages. Their messages are
		// merged, and a later msg overrides an earlier one of the same name.
		for (Node node : LOCALES.extract(document, Collections.<Node> emptyList())) {
			Element locale = (Element) node;
			Locale key = localeOf(locale.getAttribute("lang"), locale.getAttribute("country")); //$NON-NLS-1$ //$NON-NLS-2$
			Messages messages = result.get(key);
			if (messages == null) {
				messages = new Messages();
				result.put(key, messages);
			}
			messages.addAll(MSGS.extract(locale));
			String bundle = locale.getAttribute("messages"); //$NON-NLS-1$
			if (bundle.length() > 0) {
				try {
					// A relative bundle URL is resolved against the base URI of the Locale
					// element; with no base URI it must be absolute.
					URI url = locale.getBaseURI() == null ? new URI(bundle) : new URI(locale.getBaseURI()).resolve(bundle);
					// Fetched without a variant, so one bundle serves all locales. A failed fetch
					// gives a null document; BUNDLE_MSGS then gives null, which addAll skips.
					Document bundleDocument = Cache.execute(new Gadget.FetchXMLDocument<Document>(url), null).getResult();
					messages.addAll(BUNDLE_MSGS.extract(bundleDocument));
				} catch (URISyntaxException e) {
					LOGGER.warn("Bad message bundle URL " + bundle, e); //$NON-NLS-1$
				}
			}
		}
		return result;
	}

	static Locale localeOf(String language, String country) {
		// getAttribute gives "" for a missing attribute, so no lang means all languages, and no
		// country means the language alone.
		if (language.length() == 0 || "all".equalsIgnoreCase(language)) { //$NON-NLS-1$
			return null;
		}
		if (country.length() == 0 || "all".equalsIgnoreCase(country)) { //$NON-NLS-1$
			return new Locale(language);
		}
		return new Locale(language, country);
	}

	void addAll(List<Node> msgs) {
		if (msgs == null) {
			return;
		}
		for (Node msg : msgs) {
			// The text is trimmed, and a later msg of the same name overwrites an earlier one.
			map.put(((Element) msg).getAttribute("name"), msg.getTextContent().trim()); //$NON-NLS-1$
		}
	}

	/**
	 * @return the messages by name
	 */
	public Map<String, String> getMap() {
		return map;
	}
}
