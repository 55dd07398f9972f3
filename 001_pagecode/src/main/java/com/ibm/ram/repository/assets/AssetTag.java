package com.ibm.ram.repository.assets;

/**
 * A tag a user gave an asset.
 */
public class AssetTag {

	private final String label;

	/**
	 * The label is held as given, null included.
	 */
	public AssetTag(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
