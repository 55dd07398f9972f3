/*
 * Stand-in for the IBM JSF widget library (com.ibm.faces.*), which cannot be had.
 * HtmlFormItem (hx:formItem) is one labelled item of a form; here a panel group that draws
 * its content.
 */
package com.ibm.faces.component.html;

import javax.faces.component.html.HtmlPanelGroup;

public class HtmlFormItem extends HtmlPanelGroup {
}
