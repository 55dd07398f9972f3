package com.ibm.ram.repository.assets;

import com.ibm.fsearch.search.Facet;
import com.ibm.fsearch.search.SearchDoc;
import com.ibm.fsearch.search.SearchResult;

import java.util.Collections;
import java.util.List;

/**
 * The assets a search found: one page of them, with how many were found in all and the facets
 * counted over all of them.
 */
public class SearchResults {

	/**
	 * No asset found.
	 */
	public static final SearchResults EMPTY_RESULTS = new SearchResults(Collections.<AbstractSearchAsset> emptyList());

	private final List<AbstractSearchAsset> assets;

	private final SearchResult result;

	/**
	 * @param assets every asset found, with no facet counted
	 */
	public SearchResults(List<AbstractSearchAsset> assets) {
		// Every asset is counted as found, at offset 0, with no facets: for 25 assets,
		// getTotalMatches is 25.
		this(assets, new SearchResult(Collections.<SearchDoc> emptyList(), assets.size(), 0, Collections.<Facet> emptyList()));
	}

	/**
	 * @param assets the assets of the page
	 * @param result what the faceted search found
	 */
	public SearchResults(List<AbstractSearchAsset> assets, SearchResult result) {
		// The list and the result are held as given, not copied.
		this.assets = assets;
		this.result = result;
	}

	/**
	 * Results holding the same as others.
	 */
	protected SearchResults(SearchResults results) {
		// The new results share the other's list and result.
		this(results.assets, results.result);
	}

	public AbstractSearchAsset[] getAssets() {
		// Each call makes a new array; getAssetList hands out the held list itself.
		return assets.toArray(new AbstractSearchAsset[assets.size()]);
	}

	public List<AbstractSearchAsset> getAssetList() {
		return assets;
	}

	/**
	 * @return what the faceted search found
	 */
	public SearchResult getResult() {
		return result;
	}

	/**
	 * @return how many assets were found, on every page
	 */
	public int getTotalMatches() {
		return result.getTotalMatches();
	}

	/**
	 * @return the position of the page's first asset among all found
	 */
	public int getOffset() {
		return result.getOffset();
	}

	/**
	 * @return the facets with at least one item
	 */
	public List<Facet> getFacets() {
		return result.getFacets();
	}

	/**
	 * @return the named facet, or null if no asset found has an item of it
	 */
	public Facet getFacet(String facetName) {
		return result.getFacet(facetName);
	}
}
