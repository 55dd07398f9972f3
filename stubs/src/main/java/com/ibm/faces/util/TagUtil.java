/*
 * Stand-in for the IBM JSF widget library (com.ibm.faces.*), which cannot be had.
 * TagUtil makes a value binding from an expression text, the way component code binds the
 * properties of components it creates itself.
 */
package com.ibm.faces.util;

import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

@SuppressWarnings("deprecation")
public class TagUtil {

	/**
	 * The value binding for an expression such as <code>#{user.selected}</code>; text around
	 * the <code>#{...}</code> parts is kept (a composite expression).
	 */
	public static ValueBinding getValueBinding(String expression) {
		return FacesContext.getCurrentInstance().getApplication().createValueBinding(expression);
	}
}
