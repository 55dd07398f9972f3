package com.ibm.ram.repository.security;

import com.ibm.ram.repository.sdo.ResourceGroup;

/**
 * Thrown when a user lacks an entitlement in a community.
 */
public class RAMCommunityEntitlementException extends RAMEntitlementException {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so the community is not serialized: after deserialization getCommunity returns
	 * null.
	 */
	private final transient ResourceGroup community;

	/**
	 * @param community the community the user lacks the entitlement in
	 * @see RAMEntitlementException#RAMEntitlementException(String, int, String)
	 */
	public RAMCommunityEntitlementException(String uid, int permission, String message, ResourceGroup community) {
		super(uid, permission, message);
		this.community = community;
		// The community must not be null: getId would throw a NullPointerException.
		setTeamSpaceID(community.getId());
	}

	/**
	 * @return the community the user lacks the entitlement in
	 */
	public ResourceGroup getCommunity() {
		return community;
	}
}
