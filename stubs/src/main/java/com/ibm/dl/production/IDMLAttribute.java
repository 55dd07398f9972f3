/*
 * Stand-in for the IdML toolkit (com.ibm.dl.*), which has no served package; it writes the IdML
 * book's XML itself. IDMLAttribute is one named value of an element, written as a child element
 * of that name.
 */
package com.ibm.dl.production;

public class IDMLAttribute {

	private String name;
	private String value;

	/**
	 * @param name the qualified name, e.g. "cdm:Label"
	 * @param value the text
	 */
	public IDMLAttribute(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
