/*
 * Holds a community's id, name and description; the setters store any value, null included.
 */
package com.ibm.ram.common.data;

/**
 * Basic information about a community.
 */
public class CommunityInformation {

	/**
	 * A primitive, so an unset id reads as 0.
	 */
	private int id;
	private String name;
	private String description;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
