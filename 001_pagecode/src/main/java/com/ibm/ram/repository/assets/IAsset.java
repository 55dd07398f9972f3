package com.ibm.ram.repository.assets;

import com.ibm.ram.common.util.ManifestAccessor;
import com.ibm.ram.common.util.ManifestBuilder;
import com.ibm.ram.repository.sdo.AssetType;
import com.ibm.ram.repository.sdo.ResourceGroup;
import com.ibm.ram.repository.sdo.State;
import com.ibm.ram.repository.security.IUserInformation;

/**
 * A stored asset version, read through the {@link AssetManager}.
 */
public interface IAsset extends IAssetInformation {

	/**
	 * In RAMAsset, getStateId and getStateStr read this same state, so for one object the three
	 * always agree.
	 */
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

	/**
	 * @return the asset's artifacts that are not folders, at any depth
	 */
	IArtifact[] getArtifacts();

	/**
	 * @return the asset's type, or null if it has none or the repository no longer defines it
	 */
	AssetType getType();

	/**
	 * @return the community the asset belongs to, or null if it belongs to none
	 */
	ResourceGroup getGroup();

	/**
	 * @return the users who own the asset
	 */
	IUserInformation[] getOwners();

	/**
	 * @return the asset's description (HTML), or null if it has none
	 */
	String getDescription();
}
