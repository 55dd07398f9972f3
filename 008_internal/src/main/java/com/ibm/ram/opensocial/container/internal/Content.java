/*
 * Wraps one Content element of a gadget spec and reads its attributes on demand through static
 * XPath extractors: preferred size, href, type and the comma-separated view list. Each getter
 * re-evaluates its extractor against the stored node, and only the HTML body is cached. Without an
 * href, the gadget URL and the element's inline text are used; with one, the href is resolved
 * against the gadget URL or fetched.
 */
package com.ibm.ram.opensocial.container.internal;

import com.ibm.ram.opensocial.internal.OpenSocial;
import com.ibm.ram.opensocial.internal.XmlExtractor;
import com.ibm.ram.opensocial.internal.XmlNamespaceContext;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Node;

public class Content {
	
	
	/**
	 * Evaluates its expression as a string and splits it at commas, trimming each piece: "default,
	 * home" gives ["default", "home"], while an empty string gives a list holding one empty
	 * string.
	 */
	static class CSVStringExtractor extends XmlExtractor<List<String>> {

		protected CSVStringExtractor(String expression, XmlNamespaceContext... nsContexts) {
			super(expression, XPathConstants.STRING, nsContexts);		
		}
		
		@Override
		protected Object convert (Object intermediate) {
			if (intermediate == null) {
				return null;
			}
			String csv = (String) intermediate;
			List<String> rg = new ArrayList<String>();
			for (String s : csv.split(",")) {
				rg.add(s.trim());
			}
			return rg;
		}
		
	}
	
	/**
	 * Fallback handed to VIEWS.extract in getViews; singletonList is immutable, so callers must
	 * not add to the list getViews returns.
	 */
	static final List<String> DEFAULT_VIEW = Collections.singletonList("default");
	
	/**
	 * Attribute paths are relative to the content node passed to extract.
	 */
	static final XmlExtractor<Integer> HEIGHT = XmlExtractor.integerExtractor("@preferred_height");
	static final XmlExtractor<URI> HREF = XmlExtractor.uriExtractor("@href");
	static final XmlExtractor<List<String>> VIEWS = new CSVStringExtractor("@view");
	static final XmlExtractor<Integer> WIDTH = XmlExtractor.integerExtractor("@preferred_width");
	static final XmlExtractor<String> TYPE = XmlExtractor.stringExtractor("@type");
	
	public static final String TYPE_URL = "url";
	
	final Node node;
	/**
	 * Filled on the first getRawHTML call and returned from then on.
	 */
	String htmlContent;
	
	Content(Node node) {
		this.node = node;
	}
	
	/**
	 * A relative href resolves against the gadget URL: gadget .../g/spec.xml with href "page.html"
	 * gives .../g/page.html.
	 */
	URI calculateBaseURL(Gadget gadget) {
		URI href = getHref();
		if (href == null) {
			return gadget.getURL();
		}
		return gadget.getURL().resolve(href);
	}
	
	int getHeight() {
		return HEIGHT.extract(node, 0);
	}

	/**
	 * Computed once, so later calls return the cached text whatever locale they pass. Without an
	 * href, the value of the element's first child node is taken; with one, the page is fetched
	 * for the given locale.
	 */
	String getRawHTML(Locale locale) {
		if (htmlContent == null) {
			URI href = getHref();
			if (href == null) {
				htmlContent = node.getChildNodes().item(0).getNodeValue(); 
			} else {
				htmlContent = OpenSocial.fetch(href, locale).toString();
			}
		}
		return htmlContent;
	}
	
	URI getHref() {
		return HREF.extract(node);
	}

	List<String> getViews() {
		return VIEWS.extract(node, DEFAULT_VIEW);
	}

	String getType() {
		return TYPE.extract(node);
	}
	
	int getWidth() {
		return WIDTH.extract(node, 0);
	}
	
	/**
	 * A null view list means no restriction, so any view matches; otherwise the view must be
	 * listed.
	 */
	boolean matchesView(String view) {
		List<String> views = getViews();
		if (views != null && !views.contains(view)) {
			return false;
		}
		return true;
	}
}
