package com.ibm.ram.internal.common.data;

/**
 * A relationship from an asset returned by a search to a related asset.
 */
public class SearchRelationshipInformationSO {

	/**
	 * Both fields stay null until their setters are called.
	 */
	private String relatedAssetId;
	private String relatedAssetVersion;

	/**
	 * @return the GUID of the related asset
	 */
	public String getRelatedAssetId() {
		return relatedAssetId;
	}

	/**
	 * The setter stores the value unchecked.
	 */
	public void setRelatedAssetId(String relatedAssetId) {
		this.relatedAssetId = relatedAssetId;
	}

	/**
	 * @return the version of the related asset
	 */
	public String getRelatedAssetVersion() {
		return relatedAssetVersion;
	}

	public void setRelatedAssetVersion(String relatedAssetVersion) {
		this.relatedAssetVersion = relatedAssetVersion;
	}
}
