package com.ibm.ram.internal.client.ant.types;

import org.apache.tools.ant.ProjectComponent;

/**
 * A nested element that holds a text, given as its content or in its value attribute; properties
 * in it are expanded.
 */
public abstract class TextElement extends ProjectComponent {

	private String value;

	public void addText(String text) {
		// Properties are expanded only when a project is set.
		String expanded = getProject() == null ? text : getProject().replaceProperties(text);
		// Ant may pass the content in several pieces; they are joined. setValue replaces all of
		// it.
		value = value == null ? expanded : value + expanded;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * @return the text, trimmed, or null if none was given
	 */
	public String getValue() {
		// Trimming turns text of blanks only into "".
		return value == null ? null : value.trim();
	}
}
