package com.ibm.ram.common.data;

/**
 * An asset found by a search, with its relevance to the search.
 */
public class AssetSearchResult {

	/**
	 * The asset is null and relevance is 0 until set.
	 */
	private AssetInformation asset;
	private int relevance;

	public AssetInformation getAsset() {
		return asset;
	}

	public void setAsset(AssetInformation asset) {
		this.asset = asset;
	}

	/**
	 * @return how well the asset matches the search; higher is better
	 */
	public int getRelevance() {
		return relevance;
	}

	public void setRelevance(int relevance) {
		this.relevance = relevance;
	}
}
