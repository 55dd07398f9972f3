package com.ibm.ram.client;

/**
 * A type of relationship between assets, read from the source ("uses") or from the target
 * ("used by").
 */
public class RAMRelationshipType {

	/**
	 * Gson maps these fields by name to and from the server's JSON.
	 */
	private String name;
	private String reverseName;

	public RAMRelationshipType(String name, String reverseName) {
		this.name = name;
		this.reverseName = reverseName;
	}

	public String getName() {
		return name;
	}

	public String getReverseName() {
		return reverseName;
	}
}
