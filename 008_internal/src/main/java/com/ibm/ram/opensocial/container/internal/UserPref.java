package com.ibm.ram.opensocial.container.internal;

import com.ibm.ram.opensocial.internal.XmlExtractor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A user preference a gadget declares (a UserPref element). It holds only plain values, so that it
 * can be sent to the browser as JSON.
 */
public class UserPref {

	/**
	 * A value an enum preference can take, with the text shown for it.
	 */
	public static class EnumValue {
		String value;
		String displayValue;
	}

	String name;

	String displayName;

	String defaultValue;

	/** string, hidden, bool, enum or list */
	String datatype;

	boolean required;

	List<EnumValue> enumValues = new ArrayList<EnumValue>();

	/**
	 * @return the gadget's preferences in the order of its spec, with localized texts
	 */
	static List<UserPref> getPrefs(final Gadget gadget) {
		// Made per call because the conversion needs the gadget to localize the texts.
		XmlExtractor<List<UserPref>> prefs = new XmlExtractor<List<UserPref>>("Module/UserPref", XPathConstants.NODESET) { //$NON-NLS-1$
			@Override
			protected Object convertNode(Node node) {
				return new UserPref((Element) node, gadget);
			}
		};
		return prefs.extract(gadget.document, Collections.<UserPref> emptyList());
	}

	UserPref(Element element, Gadget gadget) {
		name = element.getAttribute("name"); //$NON-NLS-1$
		// A missing display_name or default_value is passed on as null, not as "".
		// getDefaultValueString relies on this to return null.
		displayName = gadget.localizeString(attribute(element, "display_name")); //$NON-NLS-1$
		defaultValue = gadget.localizeString(attribute(element, "default_value")); //$NON-NLS-1$
		// A missing datatype means string; a present but empty one stays "".
		datatype = element.hasAttribute("datatype") ? element.getAttribute("datatype") : "string"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Only "true", in any case, makes it required; a missing attribute gives "" and so false.
		required = "true".equalsIgnoreCase(element.getAttribute("required")); //$NON-NLS-1$ //$NON-NLS-2$
		// Finds EnumValue elements at any depth below the UserPref, in document order.
		NodeList values = element.getElementsByTagName("EnumValue"); //$NON-NLS-1$
		for (int i = 0; i < values.getLength(); i++) {
			Element value = (Element) values.item(i);
			EnumValue enumValue = new EnumValue();
			enumValue.value = value.getAttribute("value"); //$NON-NLS-1$
			// Without display_value the value itself is shown. Only display_value is localized;
			// the value is kept as written.
			enumValue.displayValue = value.hasAttribute("display_value") //$NON-NLS-1$
					? gadget.localizeString(value.getAttribute("display_value")) : enumValue.value; //$NON-NLS-1$
			enumValues.add(enumValue);
		}
	}

	static String attribute(Element element, String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the value the preference has until the user sets one, or null
	 */
	public String getDefaultValueString() {
		return defaultValue;
	}
}
