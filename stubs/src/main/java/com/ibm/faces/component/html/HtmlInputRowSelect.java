/*
 * Stand-in for the IBM JSF widget library (com.ibm.faces.*), which cannot be had.
 * HtmlInputRowSelect (hx:inputRowSelect) selects a row of the data table it sits in. Each row
 * draws the standard check box and a hidden field named "<client id of the row>__hidden_sel"
 * that holds "true" or "false"; a click keeps the field up to date, and with selectOne="true"
 * clears the other rows of the table. A post reads that field back as the row's Boolean value
 * (so page code may also read the fields from the request). When both srcSelected and
 * srcUnselected are given, the check box is shown as those two images.
 */
package com.ibm.faces.component.html;

import java.io.IOException;

import javax.faces.component.UINamingContainer;
import javax.faces.component.html.HtmlSelectBooleanCheckbox;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;

import com.ibm.faces.renderkit.html_extended.Utils;

public class HtmlInputRowSelect extends HtmlSelectBooleanCheckbox {

	private static final String HIDDEN_SUFFIX = "__hidden_sel"; //$NON-NLS-1$

	enum PropertyKeys {
		selectOne, srcSelected, srcUnselected
	}

	public String getSelectOne() {
		return (String) getStateHelper().eval(PropertyKeys.selectOne);
	}

	public void setSelectOne(String selectOne) {
		getStateHelper().put(PropertyKeys.selectOne, selectOne);
	}

	public String getSrcSelected() {
		return (String) getStateHelper().eval(PropertyKeys.srcSelected);
	}

	public void setSrcSelected(String srcSelected) {
		getStateHelper().put(PropertyKeys.srcSelected, srcSelected);
	}

	public String getSrcUnselected() {
		return (String) getStateHelper().eval(PropertyKeys.srcUnselected);
	}

	public void setSrcUnselected(String srcUnselected) {
		getStateHelper().put(PropertyKeys.srcUnselected, srcUnselected);
	}

	public void decode(FacesContext context) {
		String value = context.getExternalContext().getRequestParameterMap().get(getClientId(context) + HIDDEN_SUFFIX);
		if (value != null) {
			setSubmittedValue(value);
		}
	}

	public void encodeEnd(FacesContext context) throws IOException {
		super.encodeEnd(context);
		String clientId = getClientId(context);
		Object value = getSubmittedValue() != null ? getSubmittedValue() : getValue();
		ResponseWriter writer = context.getResponseWriter();
		writer.startElement("input", this); //$NON-NLS-1$
		writer.writeAttribute("type", "hidden", null); //$NON-NLS-1$ //$NON-NLS-2$
		writer.writeAttribute("id", clientId + HIDDEN_SUFFIX, null); //$NON-NLS-1$
		writer.writeAttribute("name", clientId + HIDDEN_SUFFIX, null); //$NON-NLS-1$
		writer.writeAttribute("value", String.valueOf(Boolean.valueOf(String.valueOf(value))), null); //$NON-NLS-1$
		writer.endElement("input"); //$NON-NLS-1$

		// the rows of one table share the client id without the row index
		char separator = UINamingContainer.getSeparatorChar(context);
		String row = clientId.substring(0, Math.max(clientId.lastIndexOf(separator), 0));
		String group = row.substring(0, Math.max(row.lastIndexOf(separator), 0)) + separator + getId();
		Utils.encodeScriptLibrary(context, this, false);
		Utils.encodeScript(context, this, "hx.rowSelect(" + Utils.quote(clientId) + "," + Utils.quote(group) + "," //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ Boolean.valueOf(getSelectOne()) + "," + Utils.quote(imageURL(context, getSrcSelected())) + "," //$NON-NLS-1$ //$NON-NLS-2$
				+ Utils.quote(imageURL(context, getSrcUnselected())) + ");"); //$NON-NLS-1$
	}

	private static String imageURL(FacesContext context, String src) {
		if (src == null || !src.startsWith("/")) { //$NON-NLS-1$
			return src;
		}
		return context.getExternalContext().encodeResourceURL(
				context.getApplication().getViewHandler().getResourceURL(context, src));
	}
}
