package com.ibm.ram.opensocial.container.internal;

import com.ibm.ram.opensocial.internal.XmlExtractor;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Node;

/**
 * A view of a gadget (such as "default", "home" or "canvas"): the Content sections that name it, in
 * the order of the spec.
 */
public class View {

	static final XmlExtractor<List<Content>> CONTENTS = new XmlExtractor<List<Content>>("Module/Content", XPathConstants.NODESET) { //$NON-NLS-1$
		@Override
		protected Object convertNode(Node node) {
			return new Content(node);
		}
	};

	final Gadget gadget;

	final List<Content> contents = new ArrayList<Content>();

	View(Gadget gadget) {
		this.gadget = gadget;
	}

	/**
	 * @return the gadget's views by name (none if it has no spec)
	 */
	static Map<String, View> getViews(Gadget gadget) {
		// Linked, so the views keep the order of their first Content in the spec.
		Map<String, View> views = new LinkedHashMap<String, View>();
		for (Content content : CONTENTS.extract(gadget.document, Collections.<Content> emptyList())) {
			// A Content that names several views is added to each of them.
			for (String name : content.getViews()) {
				View view = views.get(name);
				if (view == null) {
					view = new View(gadget);
					views.put(name, view);
				}
				view.contents.add(content);
			}
		}
		return views;
	}

	/**
	 * @return true if one of the view's sections has the type
	 */
	boolean containsType(String type) {
		for (Content content : contents) {
			if (type.equals(content.getType())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the first preferred height of the view's sections, else the gadget's height (0 if none)
	 */
	int getHeight() {
		for (Content content : contents) {
			// A height of 0 counts as unset, so the next section is tried and then the gadget.
			if (content.getHeight() > 0) {
				return content.getHeight();
			}
		}
		return gadget.getHeight();
	}

	/**
	 * @return the first preferred width of the view's sections, else the gadget's width (0 if none)
	 */
	int getWidth() {
		for (Content content : contents) {
			if (content.getWidth() > 0) {
				return content.getWidth();
			}
		}
		return gadget.getWidth();
	}

	/**
	 * @return the URL that relative URLs of the view's HTML are resolved against
	 */
	URI getBaseURL() {
		// The first section's base URL serves the whole view. There always is a first one, since
		// getViews makes a view only when adding a Content.
		return contents.get(0).calculateBaseURL(gadget);
	}

	/**
	 * Appends the HTML of the view's sections.
	 */
	void generateOutput(StringBuilder output, Locale locale) {
		for (Content content : contents) {
			// Sections are joined in spec order with nothing between them.
			output.append(content.getRawHTML(locale));
		}
	}
}
