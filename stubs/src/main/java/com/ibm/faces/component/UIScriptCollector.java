/*
 * Stand-in for the IBM JSF widget library (com.ibm.faces.*), which cannot be had.
 * UIScriptCollector (hx:scriptCollector) encloses a page's content. Components inside it hand
 * it script libraries and script snippets while they render; it writes each library once and the
 * snippets once each, in one script element, after its content. When it is not rendering itself
 * (an ajax update of a part of its content), what is handed over is written at once, where the
 * caller is.
 */
package com.ibm.faces.component;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.faces.component.UIComponent;
import javax.faces.component.UIPanel;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;

import com.ibm.faces.renderkit.html_extended.Utils;

public class UIScriptCollector extends UIPanel {

	private final Map<String, String> libraries = new LinkedHashMap<String, String>();
	private final Set<String> scripts = new LinkedHashSet<String>();
	private boolean encoding;

	/**
	 * The script collector that encloses the component, or null if there is none.
	 */
	public static UIScriptCollector find(UIComponent component) {
		for (UIComponent c = component; c != null; c = c.getParent()) {
			if (c instanceof UIScriptCollector) {
				return (UIScriptCollector) c;
			}
		}
		return null;
	}

	/**
	 * Adds a script library by URL; <code>type</code> is the script type, text/javascript
	 * when null.
	 */
	public void addLibraryReference(String url, String type) throws IOException {
		if (libraries.containsKey(url)) {
			return;
		}
		libraries.put(url, type);
		if (!encoding) {
			writeLibrary(FacesContext.getCurrentInstance(), url, type);
		}
	}

	/**
	 * Adds a script snippet; the same text is written only once.
	 */
	public void addScriptOnce(String script) throws IOException {
		if (scripts.add(script) && !encoding) {
			Utils.encodeScript(FacesContext.getCurrentInstance(), this, script);
		}
	}

	public void encodeBegin(FacesContext context) throws IOException {
		libraries.clear();
		scripts.clear();
		encoding = true;
		super.encodeBegin(context);
	}

	public void encodeEnd(FacesContext context) throws IOException {
		encoding = false;
		for (Map.Entry<String, String> library : libraries.entrySet()) {
			writeLibrary(context, library.getKey(), library.getValue());
		}
		if (!scripts.isEmpty()) {
			// one script element, in order: a snippet may go on from the one before (if ... else ...)
			StringBuilder all = new StringBuilder();
			for (String script : scripts) {
				all.append(script).append('\n');
			}
			Utils.encodeScript(context, this, all.toString());
		}
		super.encodeEnd(context);
	}

	private void writeLibrary(FacesContext context, String url, String type) throws IOException {
		ResponseWriter writer = context.getResponseWriter();
		writer.startElement("script", this); //$NON-NLS-1$
		writer.writeAttribute("type", type != null ? type : "text/javascript", null); //$NON-NLS-1$ //$NON-NLS-2$
		writer.writeURIAttribute("src", url, null); //$NON-NLS-1$
		writer.endElement("script"); //$NON-NLS-1$
	}
}
