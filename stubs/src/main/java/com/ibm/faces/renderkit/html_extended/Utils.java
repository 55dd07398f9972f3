/*
 * Stand-in for the IBM JSF widget library (com.ibm.faces.*), which cannot be had.
 * Utils encodes a component with its children, and holds the few helpers the other stand-in
 * components share: writing the hx.js script library once per request, finding a component
 * named by a behaviour or ajax target, and quoting a string for a JavaScript call.
 */
package com.ibm.faces.renderkit.html_extended;

import java.io.IOException;
import java.util.Map;

import javax.faces.application.Resource;
import javax.faces.component.NamingContainer;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;

import com.sun.faces.renderkit.RenderKitUtils;

public class Utils {

	private static final String LIBRARY_WRITTEN = "com.ibm.faces.hx.js"; //$NON-NLS-1$

	/**
	 * Encodes the component and its children, as the page would have, if it is rendered.
	 */
	public static void encodeComponent(FacesContext context, UIComponent component) throws IOException {
		component.encodeAll(context);
	}

	/**
	 * Writes the script tag of hx.js once per request and, when ajax is wanted, the JSF ajax
	 * library (jsf.js) unless it is already on the page.
	 */
	public static void encodeScriptLibrary(FacesContext context, UIComponent component, boolean ajax) throws IOException {
		if (ajax && !context.getPartialViewContext().isAjaxRequest()) {
			RenderKitUtils.renderJsfJs(context);
		}
		Map<String, Object> requestMap = context.getExternalContext().getRequestMap();
		if (requestMap.containsKey(LIBRARY_WRITTEN)) {
			return;
		}
		requestMap.put(LIBRARY_WRITTEN, Boolean.TRUE);
		Resource resource = context.getApplication().getResourceHandler().createResource("hx.js", "hx"); //$NON-NLS-1$ //$NON-NLS-2$
		ResponseWriter writer = context.getResponseWriter();
		writer.startElement("script", component); //$NON-NLS-1$
		writer.writeAttribute("type", "text/javascript", null); //$NON-NLS-1$ //$NON-NLS-2$
		writer.writeURIAttribute("src", resource.getRequestPath(), null); //$NON-NLS-1$
		writer.endElement("script"); //$NON-NLS-1$
	}

	/**
	 * Writes one inline script element.
	 */
	public static void encodeScript(FacesContext context, UIComponent component, String script) throws IOException {
		ResponseWriter writer = context.getResponseWriter();
		writer.startElement("script", component); //$NON-NLS-1$
		writer.writeAttribute("type", "text/javascript", null); //$NON-NLS-1$ //$NON-NLS-2$
		writer.write(script);
		writer.endElement("script"); //$NON-NLS-1$
	}

	/**
	 * Finds the component an id names, searching from the naming container of <code>from</code>
	 * outwards to the view root, so a target beside an enclosing table is found too.
	 * Returns null when no component has that id.
	 */
	public static UIComponent findComponent(UIComponent from, String id) {
		for (UIComponent base = from; base != null; base = base.getParent()) {
			if (base instanceof NamingContainer || base.getParent() == null) {
				try {
					UIComponent found = base.findComponent(id);
					if (found != null) {
						return found;
					}
				} catch (IllegalArgumentException e) {
					// the id passes through a component that is no naming container: look further out
				}
			}
		}
		return null;
	}

	/**
	 * Quotes a string as a JavaScript string literal, or gives <code>null</code>.
	 */
	public static String quote(String s) {
		if (s == null) {
			return "null"; //$NON-NLS-1$
		}
		StringBuilder b = new StringBuilder("'"); //$NON-NLS-1$
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\': b.append("\\\\"); break; //$NON-NLS-1$
			case '\'': b.append("\\'"); break; //$NON-NLS-1$
			case '\n': b.append("\\n"); break; //$NON-NLS-1$
			case '\r': b.append("\\r"); break; //$NON-NLS-1$
			case '<': b.append("\\x3c"); break; //$NON-NLS-1$
			default: b.append(c);
			}
		}
		return b.append('\'').toString();
	}
}
