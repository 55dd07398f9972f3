/*
 * Stand-in for the IBM JSF widget library (com.ibm.faces.*), which cannot be had.
 * HtmlRequestLink (hx:requestLink) is a link that sends a plain request (GET) for the current
 * page, with its f:param children as request parameters (UIRequest.getParameter reads them).
 * Its value is the link's text, drawn before its children (e.g. an image). The standard output
 * link renderer draws it. With an hx:behavior child that stops the click, no request is sent
 * and the behaviour's actions run instead.
 */
package com.ibm.faces.component.html;

import java.io.IOException;

import javax.faces.component.html.HtmlOutputLink;
import javax.faces.context.FacesContext;

public class HtmlRequestLink extends HtmlOutputLink {

	enum LinkPropertyKeys {
		label
	}

	/** Sets the link's text. */
	public void setValue(Object value) {
		getStateHelper().put(LinkPropertyKeys.label, value);
	}

	/** The URL of the current page, which the link requests. */
	public Object getValue() {
		FacesContext context = getFacesContext();
		return context.getApplication().getViewHandler().getActionURL(context, context.getViewRoot().getViewId());
	}

	/** The text set, or else what a value expression of the tag gives. */
	private Object getLabel() {
		Object label = getStateHelper().get(LinkPropertyKeys.label);
		return label != null ? label : getStateHelper().eval("value"); //$NON-NLS-1$
	}

	public void encodeChildren(FacesContext context) throws IOException {
		Object label = getLabel();
		if (label != null) {
			context.getResponseWriter().writeText(label, this, null);
		}
		super.encodeChildren(context);
	}
}
