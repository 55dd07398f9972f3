package com.ibm.ram.repository.search.query;

import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.security.IUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A search of the assets, as {@link AssetManager#searchAssets(QueryBuilder)} runs it: the text
 * queries (an asset must match each), the facet items selected, the order, and which page of the
 * results to hand out.
 */
public class QueryBuilder {

	private final IUser user;
	/**
	 * Queries stay in the order added. getQueries hands out this same list, so changes made
	 * through it change the search.
	 */
	private final List<BasicQuery> queries = new ArrayList<BasicQuery>();
	/**
	 * Starts as the shared immutable empty list, so adding to getFacetSelections() before a list
	 * is set throws UnsupportedOperationException.
	 */
	private List facetSelections = Collections.EMPTY_LIST;
	private String sort;
	private String sortDirection;
	private boolean searchArtifacts;
	private boolean recordSearch;
	private boolean searchShadowAssets;
	private boolean searchForums;
	/**
	 * Facets are counted unless this is turned off.
	 */
	private boolean calculateFacetMatches = true;
	private int offSet;
	/**
	 * -1 means no limit, as does any negative value given to setMaxResults.
	 */
	private int maxResults = -1;

	/**
	 * @param user the user searching: only the assets he or she may find are found
	 */
	public QueryBuilder(IUser user) {
		this.user = user;
	}

	public IUser getUser() {
		return user;
	}

	public void addQuery(BasicQuery query) {
		queries.add(query);
	}

	public List<BasicQuery> getQueries() {
		return queries;
	}

	/**
	 * @param facetSelections the FacetSelections an asset must have
	 */
	public void setFacetSelections(List facetSelections) {
		this.facetSelections = facetSelections;
	}

	public List getFacetSelections() {
		return facetSelections;
	}

	/**
	 * @param sort one of the AssetManager.SORT_* fields, "score" (relevance), "_lastModified_", or
	 *            null or "doc" for the order the assets were stored in
	 */
	public void setSort(String sort) {
		this.sort = sort;
	}

	public String getSort() {
		return sort;
	}

	/**
	 * @param sortDirection "asc" or "desc"; null for the sort's default
	 */
	public void setSortDirection(String sortDirection) {
		this.sortDirection = sortDirection;
	}

	public String getSortDirection() {
		return sortDirection;
	}

	/**
	 * @param searchArtifacts true to match the text queries with the names of the artifacts too
	 */
	public void setSearchArtifacts(boolean searchArtifacts) {
		this.searchArtifacts = searchArtifacts;
	}

	public boolean isSearchArtifacts() {
		return searchArtifacts;
	}

	/**
	 * @param recordSearch true to record the search for the repository's metrics
	 */
	public void setRecordSearch(boolean recordSearch) {
		this.recordSearch = recordSearch;
	}

	public boolean isRecordSearch() {
		return recordSearch;
	}

	/**
	 * @param searchShadowAssets true to find the assets of other servers as well; the repository
	 *            keeps none
	 */
	public void setSearchShadowAssets(boolean searchShadowAssets) {
		this.searchShadowAssets = searchShadowAssets;
	}

	public boolean isSearchShadowAssets() {
		return searchShadowAssets;
	}

	/**
	 * @param searchForums true to find assets by their discussions as well; the repository
	 *            indexes no discussion
	 */
	public void setSearchForums(boolean searchForums) {
		this.searchForums = searchForums;
	}

	public boolean isSearchForums() {
		return searchForums;
	}

	/**
	 * @param calculateFacetMatches false to count no facets
	 */
	public void setCalculateFacetMatches(boolean calculateFacetMatches) {
		this.calculateFacetMatches = calculateFacetMatches;
	}

	public boolean isCalculateFacetMatches() {
		return calculateFacetMatches;
	}

	/**
	 * @param offSet the position, among all assets found, of the first one to hand out
	 */
	public void setOffSet(int offSet) {
		// Stored as given. No bound or sign is checked here, and 0 starts at the first asset
		// found.
		this.offSet = offSet;
	}

	public int getOffSet() {
		return offSet;
	}

	/**
	 * @param maxResults the most assets to hand out; negative for all
	 */
	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}

	public int getMaxResults() {
		return maxResults;
	}
}
