package com.ibm.ram.repository.assets;

import java.util.Collections;
import java.util.List;

/**
 * The assets a search found.
 */
public class SearchResults {

	/**
	 * No asset found.
	 */
	public static final SearchResults EMPTY_RESULTS = new SearchResults(Collections.<AbstractSearchAsset> emptyList());

	private final List<AbstractSearchAsset> assets;

	public SearchResults(List<AbstractSearchAsset> assets) {
		this.assets = assets;
	}

	public AbstractSearchAsset[] getAssets() {
		return assets.toArray(new AbstractSearchAsset[assets.size()]);
	}

	public List<AbstractSearchAsset> getAssetList() {
		return assets;
	}
}
