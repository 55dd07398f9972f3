package com.ibm.ram.repository.assets;

import java.util.Date;

/**
 * An asset version as the web pages' tables show it.
 */
public class AssetUIWrapper extends RAMAsset {

	public AssetUIWrapper(RAMAsset asset) {
		// The wrapper reads the same record as the given asset.
		super(asset.getAssetSDO());
	}

	/**
	 * @return the name of the asset's state
	 */
	public String getStateName() {
		return getStateStr();
	}

	/**
	 * @return when the asset was last changed
	 */
	public Date getLastModified() {
		// Date takes the time in milliseconds.
		return new Date(getAssetSDO().getLastModified());
	}
}
