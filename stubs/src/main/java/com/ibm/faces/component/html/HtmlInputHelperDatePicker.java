/*
 * Stand-in for the IBM JSF widget library (com.ibm.faces.*), which cannot be had.
 * HtmlInputHelperDatePicker (hx:inputHelperDatePicker) adds a date picker to the input it is
 * put in. Here it draws nothing: the date is typed, and the input's converter reads it.
 */
package com.ibm.faces.component.html;

import javax.faces.component.UIComponentBase;

public class HtmlInputHelperDatePicker extends UIComponentBase {

	public String getFamily() {
		return "com.ibm.faces.InputHelper"; //$NON-NLS-1$
	}
}
