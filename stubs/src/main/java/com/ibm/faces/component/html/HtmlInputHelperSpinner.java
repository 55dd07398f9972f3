/*
 * Stand-in for the IBM JSF widget library (com.ibm.faces.*), which cannot be had.
 * HtmlInputHelperSpinner (hx:inputHelperSpinner) adds up and down buttons to the number input
 * it is put in. Here it draws nothing: the number is typed, and the input's converter reads it.
 */
package com.ibm.faces.component.html;

import javax.faces.component.UIComponentBase;

public class HtmlInputHelperSpinner extends UIComponentBase {

	public String getFamily() {
		return "com.ibm.faces.InputHelper"; //$NON-NLS-1$
	}
}
