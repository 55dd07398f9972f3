/*
 * Stand-in for the IBM JSF widget library (com.ibm.faces.*), which cannot be had.
 * HtmlGraphicImageEx (hx:graphicImageEx) is an image; the standard graphic image and its
 * renderer draw it (a value starting with "/" is taken from the web application).
 */
package com.ibm.faces.component.html;

import javax.faces.component.html.HtmlGraphicImage;

public class HtmlGraphicImageEx extends HtmlGraphicImage {
}
