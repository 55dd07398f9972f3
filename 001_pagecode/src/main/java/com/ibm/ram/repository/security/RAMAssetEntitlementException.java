package com.ibm.ram.repository.security;

import com.ibm.ram.repository.assets.IAsset;

/**
 * Thrown when a user is not allowed to do something with an asset.
 */
public class RAMAssetEntitlementException extends RAMEntitlementException {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so the asset is not serialized: after deserialization getAsset returns null.
	 */
	private final transient IAsset asset;

	/**
	 * @param asset the asset the user was refused
	 * @see RAMEntitlementException#RAMEntitlementException(String, int, String)
	 */
	public RAMAssetEntitlementException(String uid, int permission, String message, IAsset asset) {
		super(uid, permission, message);
		this.asset = asset;
		// With no asset the team space id stays -1, so no community is given to ask in.
		if (asset != null) {
			setTeamSpaceID(asset.getCommunityId());
		}
	}

	/**
	 * @return the asset the user was refused
	 */
	public IAsset getAsset() {
		return asset;
	}
}
