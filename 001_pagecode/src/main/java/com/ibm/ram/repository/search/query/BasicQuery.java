package com.ibm.ram.repository.search.query;

/**
 * A text query as the user typed it, in the query syntax of the search (words, "phrases", OR, -word,
 * field:(value), ranges [a TO b]).
 */
public class BasicQuery {

	private final String originalQuery;

	/**
	 * @param originalQuery the query text; null or blank matches every asset
	 */
	public BasicQuery(String originalQuery) {
		// Kept exactly as given. It is not trimmed, checked or parsed here.
		this.originalQuery = originalQuery;
	}

	/**
	 * @return the query text as given
	 */
	public String getOriginalQuery() {
		return originalQuery;
	}
}
