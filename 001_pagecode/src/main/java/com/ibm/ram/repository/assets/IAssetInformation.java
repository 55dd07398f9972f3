package com.ibm.ram.repository.assets;

/**
 * The identity of an asset version and what is shown of it in lists.
 */
public interface IAssetInformation {

	/**
	 * @return the asset's GUID
	 */
	String getId();

	String getVersion();

	String getName();

	/**
	 * @return true for the pending submission of an asset under review
	 */
	boolean isSubmissionAsset();
}
