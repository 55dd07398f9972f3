/*
 * Stand-in for the IBM JSF widget library (com.ibm.faces.*), which cannot be had.
 * HtmlAjaxRefreshSubmit (hx:ajaxRefreshSubmit) makes the panel it is put in refreshable by
 * ajax: a "get" action of an hx:behavior aimed at that panel submits the form by JSF ajax and
 * redraws the component named by target (the panel itself when no target is set). It draws
 * nothing itself.
 */
package com.ibm.faces.component.html;

import javax.faces.component.UIComponentBase;

public class HtmlAjaxRefreshSubmit extends UIComponentBase {

	enum PropertyKeys {
		target
	}

	public String getFamily() {
		return "com.ibm.faces.AjaxRefreshSubmit"; //$NON-NLS-1$
	}

	public String getTarget() {
		return (String) getStateHelper().eval(PropertyKeys.target);
	}

	public void setTarget(String target) {
		getStateHelper().put(PropertyKeys.target, target);
	}
}
