package com.ibm.ram.repository.search.query;

/**
 * A custom attribute to search for: its name, its value, or both.
 */
public class QueryAttribute {

	private final String name;
	private final String value;

	/**
	 * @param name the attribute's name, or null or "" for any attribute
	 * @param value the value, or null or "" for any value
	 */
	public QueryAttribute(String name, String value) {
		// Null and "" are kept as given. CustomAttributeQuery skips either when it writes its
		// clauses.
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
