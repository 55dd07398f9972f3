/*
 * Stand-in for the IBM JSF widget library (com.ibm.faces.*), which cannot be had.
 * HtmlPanelDialog (hx:panelDialog) is a panel drawn as a hidden block with a title bar, floating
 * over the page at the place align ("left", "center", "right") and valign ("top", "middle",
 * "bottom") give once an hx:behavior "show" action shows it; "hide" hides it again. Its
 * content stays in the page's form. The standard panel group renderer draws it; type
 * ("modeless") is kept, a modal dialog is not made.
 */
package com.ibm.faces.component.html;

import java.io.IOException;

import javax.faces.component.html.HtmlPanelGroup;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;

public class HtmlPanelDialog extends HtmlPanelGroup {

	enum DialogPropertyKeys {
		type, align, valign, title
	}

	public String getType() {
		return (String) getStateHelper().eval(DialogPropertyKeys.type);
	}

	public void setType(String type) {
		getStateHelper().put(DialogPropertyKeys.type, type);
	}

	public String getAlign() {
		return (String) getStateHelper().eval(DialogPropertyKeys.align, "center"); //$NON-NLS-1$
	}

	public void setAlign(String align) {
		getStateHelper().put(DialogPropertyKeys.align, align);
	}

	public String getValign() {
		return (String) getStateHelper().eval(DialogPropertyKeys.valign, "middle"); //$NON-NLS-1$
	}

	public void setValign(String valign) {
		getStateHelper().put(DialogPropertyKeys.valign, valign);
	}

	public String getTitle() {
		return (String) getStateHelper().eval(DialogPropertyKeys.title);
	}

	public void setTitle(String title) {
		getStateHelper().put(DialogPropertyKeys.title, title);
	}

	public String getLayout() {
		return "block"; //$NON-NLS-1$
	}

	/** The placement style, then the page's own style. */
	public String getStyle() {
		String x = "center".equals(getAlign()) ? "-50%" : "0"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String y = "middle".equals(getValign()) ? "-50%" : "0"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String style = "display:none;position:fixed;z-index:1000;" //$NON-NLS-1$
				+ ("right".equals(getAlign()) ? "right:0;" : "left".equals(getAlign()) ? "left:0;" : "left:50%;") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				+ ("bottom".equals(getValign()) ? "bottom:0;" : "top".equals(getValign()) ? "top:0;" : "top:50%;") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				+ "transform:translate(" + x + "," + y + ");"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String own = super.getStyle();
		return own != null ? style + own : style;
	}

	public void encodeChildren(FacesContext context) throws IOException {
		String title = getTitle();
		if (title != null) {
			ResponseWriter writer = context.getResponseWriter();
			writer.startElement("div", this); //$NON-NLS-1$
			writer.writeAttribute("class", "panelDialogTitle", null); //$NON-NLS-1$ //$NON-NLS-2$
			writer.writeText(title, null);
			writer.endElement("div"); //$NON-NLS-1$
		}
		super.encodeChildren(context);
	}
}
