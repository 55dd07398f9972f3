package com.ibm.ram.repository.assets;

import com.ibm.ram.repository.sdo.Asset_sdo;

/**
 * An asset with access to the repository's record of it.
 */
public interface IInternalAsset extends IAsset {

	/**
	 * The record the asset was read from; getDbId gives its id.
	 */
	Asset_sdo getAssetSDO();

	/**
	 * @return the number the repository knows the asset version by
	 */
	int getDbId();
}
