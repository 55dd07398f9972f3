package com.ibm.ram.repository.assets;

import com.ibm.ram.repository.core.IRepositoryAccess;

/**
 * An asset version as a search or a list of versions finds it.
 */
public abstract class AbstractSearchAsset implements IAssetInformation {

	/**
	 * @return the number the repository knows the asset version by
	 * @throws IRepositoryAccess.AssetNotFoundException if the repository does not store it
	 */
	public int getDbId() throws IRepositoryAccess.AssetNotFoundException {
		// This takes the first asset the lookup answers. Each call asks the repository anew, so
		// callers needing the id often should keep it.
		return IRepositoryAccess.FACTORY.getInstance().getAssetForExternalId(getId(), getVersion()).getAssets().get(0)
				.getId();
	}
}
