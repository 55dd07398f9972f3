package com.ibm.ram.internal.common.data;

import com.ibm.ram.common.data.SearchFilter;

/**
 * The reply to a search: the found assets, the facets of the result and its tags.
 */
public class SearchResultSO {

	/**
	 * The setters keep the caller's arrays, not copies.
	 */
	private SearchAssetInformationSO[] searchAssets;
	private SearchFilter[] facets;
	private SearchFilter tags;
	/**
	 * The total counts every found asset, so it can exceed the length of searchAssets when only
	 * one page is returned. For example, an index of 20 with 10 returned assets covers the 10
	 * found assets starting at position 20.
	 */
	private int totalResultsCount;
	/**
	 * Position of the first returned asset among all found assets.
	 */
	private int index;

	public SearchAssetInformationSO[] getSearchAssets() {
		return searchAssets;
	}

	public void setSearchAssets(SearchAssetInformationSO[] searchAssets) {
		this.searchAssets = searchAssets;
	}

	public SearchFilter[] getFacets() {
		return facets;
	}

	public void setFacets(SearchFilter[] facets) {
		this.facets = facets;
	}

	/**
	 * @return the tags of the found assets as one facet named "fTag", or null
	 */
	public SearchFilter getTags() {
		return tags;
	}

	public void setTags(SearchFilter tags) {
		this.tags = tags;
	}

	public int getTotalResultsCount() {
		return totalResultsCount;
	}

	public void setTotalResultsCount(int totalResultsCount) {
		this.totalResultsCount = totalResultsCount;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
}
