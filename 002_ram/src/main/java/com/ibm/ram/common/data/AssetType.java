/*
 * Holds an asset type's id, URI, name and description, with no checks on any value.
 */
package com.ibm.ram.common.data;

/**
 * An asset type: database id, URI, name and description.
 */
public class AssetType {

	/**
	 * A primitive, so an unset id reads as 0.
	 */
	private int id;
	private String uri;
	private String name;
	private String description;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getURI() {
		return uri;
	}

	public void setURI(String uri) {
		this.uri = uri;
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
