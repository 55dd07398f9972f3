/*
 * Stand-in for the faceted search engine (com.ibm.fsearch.*), which cannot be had.
 * Facet is one facet of a search result: its name and the items counted under it.
 */
package com.ibm.fsearch.search;

import java.util.List;

public class Facet {

	private String facetName;
	private List<FacetItem> items;

	public Facet(String facetName, List<FacetItem> items) {
		this.facetName = facetName;
		this.items = items;
	}

	public String getFacetName() {
		return facetName;
	}

	public List<FacetItem> getItems() {
		return items;
	}
}
