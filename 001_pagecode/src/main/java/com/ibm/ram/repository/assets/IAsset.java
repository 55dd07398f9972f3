package com.ibm.ram.repository.assets;

import com.ibm.ram.common.util.ManifestAccessor;
import com.ibm.ram.common.util.ManifestBuilder;
import com.ibm.ram.repository.sdo.State;

/**
 * A stored asset version, read through the {@link AssetManager}.
 */
public interface IAsset extends IAssetInformation {

	State getState();

	/**
	 * @return the id of {@link #getState()}
	 */
	int getStateId();

	/**
	 * @return the stored manifest, not to be changed
	 */
	ManifestAccessor getManifestAccessor();

	/**
	 * @param purpose 0 for an update of the asset, 1 for a new asset like this one, 2 for a new
	 *            version of the asset
	 * @return a builder on a copy of the manifest, made ready for the purpose
	 */
	ManifestBuilder getManifestBuilder(int purpose);

	/**
	 * @param path the folder path, "/" or "" for the top level
	 * @return the artifact, or null if the asset has no such artifact or it is a folder
	 */
	IArtifact getArtifact(String path, String name);
}
