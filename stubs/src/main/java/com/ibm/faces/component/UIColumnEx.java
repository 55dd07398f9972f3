/*
 * Stand-in for the IBM JSF widget library (com.ibm.faces.*), which cannot be had.
 * UIColumnEx is a column of a data table (hx:columnEx). It keeps the width the page asks for;
 * the standard table renderer that draws it has no column width, so the width is not drawn.
 */
package com.ibm.faces.component;

import javax.faces.component.UIColumn;

public class UIColumnEx extends UIColumn {

	enum PropertyKeys {
		width
	}

	public String getWidth() {
		return (String) getStateHelper().eval(PropertyKeys.width);
	}

	public void setWidth(String width) {
		getStateHelper().put(PropertyKeys.width, width);
	}
}
