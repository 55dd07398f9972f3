/*
 * Stand-in for the IdML toolkit (com.ibm.dl.*), which has no served package; it writes the IdML
 * book's XML itself. IDMLManagedElement is an element of the book: its CDM class, its id, an
 * optional source token and its attributes.
 */
package com.ibm.dl.production;

import java.util.ArrayList;
import java.util.List;

public class IDMLManagedElement {

	private String elementName;
	private String id;
	private String sourceToken;
	private List<IDMLAttribute> attributes = new ArrayList<IDMLAttribute>();

	/**
	 * @param elementName the qualified XML name the element is written with, e.g. "cdm:app.SoftwareImage"
	 * @param id the element's id
	 */
	protected IDMLManagedElement(String elementName, String id) {
		this.elementName = elementName;
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setSourceToken(String sourceToken) {
		this.sourceToken = sourceToken;
	}

	public void addAttribute(IDMLAttribute attribute) {
		attributes.add(attribute);
	}

	/**
	 * @return the value of the first attribute of that name, or null
	 */
	public String getAttribute(String name) {
		for (IDMLAttribute attribute : attributes) {
			if (attribute.getName().equals(name)) {
				return attribute.getValue();
			}
		}
		return null;
	}

	String getElementName() {
		return elementName;
	}

	String getSourceToken() {
		return sourceToken;
	}

	List<IDMLAttribute> getAttributes() {
		return attributes;
	}
}
