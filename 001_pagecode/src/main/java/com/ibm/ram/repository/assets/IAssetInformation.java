package com.ibm.ram.repository.assets;

import com.ibm.ram.common.emf.ManagementStyle;

/**
 * The identity of an asset version and what is shown of it in lists.
 */
public interface IAssetInformation {

	/**
	 * @return the asset's GUID
	 */
	String getId();

	/**
	 * Versions of one asset share the GUID, so getId and getVersion together name one asset
	 * version.
	 */
	String getVersion();

	String getName();

	/**
	 * @return true for the pending submission of an asset under review
	 */
	boolean isSubmissionAsset();

	/**
	 * @return the number of the community the asset belongs to, or -1 if it belongs to none
	 */
	int getCommunityId();

	/**
	 * @return the name of the asset's state
	 */
	String getStateStr();

	/**
	 * RAMAsset always gives the standard style.
	 */
	ManagementStyle getManagementStyle();

	/**
	 * @return the name of the asset's type, or "" if it has none
	 */
	String getTypeStr();
}
