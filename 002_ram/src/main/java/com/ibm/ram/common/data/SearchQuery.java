package com.ibm.ram.common.data;

import com.ibm.ram.internal.common.util.SearchUtil;

/**
 * Search data for performing a search of assets.
 * 
 * 
 * @see SearchStatus
 */

public class SearchQuery {

	/**
	 * These constants are meant to be combined with OR and stored in searchModes, so each is a
	 * separate power of two.
	 */
	public static final int SEARCH_WITHIN_ARTIFACTS_FLAG = 2;
	public static final int SEARCH_WITHIN_FORUMS_FLAG = 4;

	/**
	 * Used when the caller never sets a limit; the setter accepts any int without checking it.
	 */
	private int maxResults = 100;

	private String queryString;
	private int searchModes;
	private String sortByField;
	private boolean sortAscending;
	private boolean thisSearchRecorded;
	private int resultsStartIndex = 0;

	/**
	 * Protects special lucene keywords from being interpreted as keywords
	 * 
	 * @param input
	 *            string
	 * @return output string
	 */
	public static String escapeLuceneCharacters(String input) {
		return SearchUtil.escapeLuceneCharacters(input);
	}

	public int getMaxResults() {
		return maxResults;
	}

	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}

	public String getQueryString() {
		return queryString;
	}

	public void setQueryString(String queryString) {
		this.queryString = queryString;
	}

	public int getSearchModes() {
		return searchModes;
	}

	public void setSearchModes(int searchModes) {
		this.searchModes = searchModes;
	}

	public String getSortByField() {
		return sortByField;
	}

	/**
	 * Sets the field name for which the search with this query object should
	 * sort its results by.
	 * 
	 * @param sortByField
	 *            the field to sort by.
	 */
	public void setSortByField(String sortByField) {
		this.sortByField = sortByField;
	}

	public boolean isSortAscending() {
		return sortAscending;
	}

	/**
	 * Sets whether the search results are sorted in ascending order or not.
	 * 
	 * @param sortAscending
	 *            if set to true, search results will be sorted in ascending
	 *            order. Otherwise, in descending order.
	 */
	public void setSortAscending(boolean sortAscending) {
		this.sortAscending = sortAscending;
	}

	/**
	 * 
	 * @return <code>true</code> if this search should be recorded else
	 *         <code>false</code>
	 */
	public boolean isThisSearchRecorded() {
		return thisSearchRecorded;
	}

	/**
	 * Sets whether the search should be recorded or not.
	 * 
	 * @param thisSearchRecorded
	 *            if true this search will be recorded else not.
	 */
	public void setThisSearchRecorded(boolean thisSearchRecorded) {
		this.thisSearchRecorded = thisSearchRecorded;
	}

	public int getResultsStartIndex() {
		return resultsStartIndex;
	}

	public void setResultsStartIndex(int resultsStartIndex) {
		this.resultsStartIndex = resultsStartIndex;
	}

}
