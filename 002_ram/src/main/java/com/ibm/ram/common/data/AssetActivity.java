package com.ibm.ram.common.data;

/**
 * Class to represent an activity that involves an asset.
 * 
 * @see {@link AssetEntry}
 */
public class AssetActivity extends Activity {

	/**
	 * All three fields are plain strings that default to null; no setter validates its input.
	 */
	private String assetName;
	private String assetGUID;
	private String assetVersion;

	/**
	 * Get the name of the asset.
	 * 
	 * @return the name
	 */
	public String getAssetName() {
		return assetName;
	}

	/**
	 * Set the name of the asset.
	 * 
	 * @param arg
	 *            the name
	 */
	public void setAssetName(String arg) {
		assetName = arg;
	}

	/**
	 * Get the guid of the asset.
	 * 
	 * @return the guid
	 */
	public String getAssetGUID() {
		return assetGUID;
	}

	/**
	 * Set the guid of the asset.
	 * 
	 * @param arg
	 *            the guid
	 */
	public void setAssetGUID(String arg) {
		assetGUID = arg;
	}

	/**
	 * Get the version of the asset.
	 * 
	 * @return the version
	 */
	public String getAssetVersion() {
		return assetVersion;
	}

	/**
	 * Set the version of the asset.
	 * 
	 * @param arg
	 *            the version
	 */
	public void setAssetVersion(String arg) {
		assetVersion = arg;
	}

}
