/*
 * Stand-in for the IBM JSF widget library (com.ibm.faces.*), which cannot be had.
 * HtmlCommandExButton (hx:commandExButton) is a command button drawn by the standard button
 * renderer; type "button" gives a button that submits nothing by itself (its onclick and
 * hx:behavior children act). The image for the pressed state is kept but not drawn.
 */
package com.ibm.faces.component.html;

import javax.faces.component.html.HtmlCommandButton;

public class HtmlCommandExButton extends HtmlCommandButton {

	enum PropertyKeys {
		iconDepressed
	}

	public String getIconDepressed() {
		return (String) getStateHelper().eval(PropertyKeys.iconDepressed);
	}

	public void setIconDepressed(String iconDepressed) {
		getStateHelper().put(PropertyKeys.iconDepressed, iconDepressed);
	}
}
