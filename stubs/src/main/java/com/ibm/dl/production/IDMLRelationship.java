/*
 * Stand-in for the IdML toolkit (com.ibm.dl.*), which has no served package; it writes the IdML
 * book's XML itself. IDMLRelationship is a typed link from one element to another, by their ids.
 */
package com.ibm.dl.production;

public class IDMLRelationship {

	private String type;
	private String source;
	private String target;

	protected IDMLRelationship(String type, IDMLManagedElement source, IDMLManagedElement target) {
		this.type = type;
		this.source = source.getId();
		this.target = target.getId();
	}

	/**
	 * @return the relationship's name, e.g. "storedOn"
	 */
	public String getType() {
		return type;
	}

	/**
	 * @return the id of the source element
	 */
	public String getSource() {
		return source;
	}

	/**
	 * @return the id of the target element
	 */
	public String getTarget() {
		return target;
	}
}
