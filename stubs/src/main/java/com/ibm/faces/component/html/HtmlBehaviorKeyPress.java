/*
 * Stand-in for the IBM JSF widget library (com.ibm.faces.*), which cannot be had.
 * HtmlBehaviorKeyPress (hx:behaviorKeyPress) is an hx:behavior on the key press event that acts
 * only for one key (e.g. "ENTER"); that key press does nothing else (it submits no form).
 */
package com.ibm.faces.component.html;

public class HtmlBehaviorKeyPress extends HtmlBehavior {

	enum KeyPropertyKeys {
		key
	}

	public String getEvent() {
		return (String) getStateHelper().eval(PropertyKeys.event, "onkeypress"); //$NON-NLS-1$
	}

	public String getKey() {
		return (String) getStateHelper().eval(KeyPropertyKeys.key);
	}

	public void setKey(String key) {
		getStateHelper().put(KeyPropertyKeys.key, key);
	}

	String getKeyFilter() {
		return getKey();
	}
}
