/*
 * Stand-in for the faceted search engine (com.ibm.fsearch.*), which cannot be had.
 * InvalidQueryException is thrown when a search cannot be run as asked.
 */
package com.ibm.fsearch;

import com.ibm.fsearch.search.FacetSelection;

public class InvalidQueryException extends Exception {

	private static final long serialVersionUID = 1L;

	private FacetSelection invalidFacetSelection;

	/**
	 * @param invalidFacetSelection the facet selection at fault, or null when the text query is
	 */
	public InvalidQueryException(String message, FacetSelection invalidFacetSelection) {
		super(message);
		this.invalidFacetSelection = invalidFacetSelection;
	}

	/**
	 * @return the facet selection at fault, or null when the text query is
	 */
	public FacetSelection getInvalidFacetSelection() {
		return invalidFacetSelection;
	}
}
