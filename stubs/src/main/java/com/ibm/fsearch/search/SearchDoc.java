/*
 * Stand-in for the faceted search engine (com.ibm.fsearch.*), which cannot be had.
 * SearchDoc is one document found by a search, with the fields stored for it.
 */
package com.ibm.fsearch.search;

import java.util.Map;

public class SearchDoc {

	private Map<String, String> fields;

	public SearchDoc(Map<String, String> fields) {
		this.fields = fields;
	}

	/**
	 * @return the stored value of the named field, or null if the document has none
	 */
	public String getField(String name) {
		return fields.get(name);
	}
}
