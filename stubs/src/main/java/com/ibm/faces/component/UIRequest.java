/*
 * Stand-in for the IBM JSF widget library (com.ibm.faces.*), which cannot be had.
 * UIRequest gives page code the parameters of the current request (those a request link,
 * an f:param or an ajax call posted).
 */
package com.ibm.faces.component;

import javax.faces.context.FacesContext;

public class UIRequest {

	/**
	 * The value of the named parameter of the current request, or null if it was not sent.
	 */
	public static Object getParameter(String name) {
		FacesContext context = FacesContext.getCurrentInstance();
		if (context == null) {
			return null;
		}
		return context.getExternalContext().getRequestParameterMap().get(name);
	}
}
