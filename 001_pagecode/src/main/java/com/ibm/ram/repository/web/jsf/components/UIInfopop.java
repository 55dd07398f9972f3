package com.ibm.ram.repository.web.jsf.components;

import javax.faces.component.UIOutput;

/**
 * The place of a context help popup for the help context in the attribute <code>contextId</code>
 * (InfopopServlet answers for it). The one component that places it names no context, so it draws
 * nothing.
 */
public class UIInfopop extends UIOutput {

	public UIInfopop() {
		super();
		// With no renderer type, encoding finds no renderer and writes nothing.
		setRendererType(null);
	}
}
