/*
 * Stand-in for the faceted search engine (com.ibm.fsearch.*), which cannot be had.
 * SearchResult is what a faceted search found: one page of the matching documents, how many
 * documents matched in all, and the facets counted over all of them.
 */
package com.ibm.fsearch.search;

import java.util.List;

public class SearchResult {

	private List<SearchDoc> docs;
	private int totalMatches;
	private int offset;
	private List<Facet> facets;

	public SearchResult(List<SearchDoc> docs, int totalMatches, int offset, List<Facet> facets) {
		this.docs = docs;
		this.totalMatches = totalMatches;
		this.offset = offset;
		this.facets = facets;
	}

	/**
	 * @return the documents of the page, in the order of the search
	 */
	public List<SearchDoc> getDocs() {
		return docs;
	}

	/**
	 * @return how many documents matched, on every page
	 */
	public int getTotalMatches() {
		return totalMatches;
	}

	/**
	 * @return the position of the page's first document among all that matched
	 */
	public int getOffset() {
		return offset;
	}

	/**
	 * @return the facets with at least one item, in the order first met
	 */
	public List<Facet> getFacets() {
		return facets;
	}

	/**
	 * @return the named facet, or null if no matching document has an item of it
	 */
	public Facet getFacet(String facetName) {
		for (Facet facet : facets) {
			if (facet.getFacetName().equals(facetName)) {
				return facet;
			}
		}
		return null;
	}
}
