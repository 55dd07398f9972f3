/*
 * Stand-in for the faceted search engine (com.ibm.fsearch.*), which cannot be had.
 * SearchDoc is one document found by a search, with the fields stored for it and the facet items
 * it is counted under.
 */
package com.ibm.fsearch.search;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SearchDoc {

	private Map<String, String> fields;
	private List<FacetItem> facetItems;

	public SearchDoc(Map<String, String> fields) {
		this(fields, Collections.<FacetItem> emptyList());
	}

	/**
	 * @param facetItems the facet items the document has; their counts are not read
	 */
	public SearchDoc(Map<String, String> fields, List<FacetItem> facetItems) {
		this.fields = fields;
		this.facetItems = facetItems;
	}

	/**
	 * @return the stored value of the named field, or null if the document has none
	 */
	public String getField(String name) {
		return fields.get(name);
	}

	/**
	 * @return the facet items the document has
	 */
	public List<FacetItem> getFacetItems() {
		return facetItems;
	}
}
