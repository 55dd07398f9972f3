package com.ibm.ram.repository.sdo;

/**
 * An asset a discussion forum belongs to.
 */
public interface ForumAsset {

	/**
	 * @return the number the repository knows the asset by
	 */
	int getAssetId();
}
