package com.ibm.ram.repository.sdo;

import com.ibm.ram.common.emf.AssetRelationshipKind;

/**
 * A permission given to a user on an asset.
 */
public class UserRelationship {

	private final User user;
	private final AssetRelationshipKind relationship;

	/**
	 * @param user the repository's record of the user
	 * @param relationship what the user may do with the asset
	 */
	public UserRelationship(User user, AssetRelationshipKind relationship) {
		this.user = user;
		this.relationship = relationship;
	}

	public User getUser() {
		return user;
	}

	public AssetRelationshipKind getRelationship() {
		return relationship;
	}

	/**
	 * @return the value of {@link #getRelationship()}
	 */
	public int getKind() {
		// The relationship is dereferenced here, so a null one given to the constructor fails only
		// when this is called, not in getRelationship().
		return relationship.getValue();
	}
}
