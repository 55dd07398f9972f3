package com.ibm.ram.repository.sdo;

import com.ibm.ram.common.emf.AssetRelationshipKind;

/**
 * A permission given to the members of a user group on an asset.
 */
public class UserGroupRelationship {

	private final UserGroup usergroup;
	private final AssetRelationshipKind relationship;

	/**
	 * @param usergroup the repository's record of the user group
	 * @param relationship what the members may do with the asset
	 */
	public UserGroupRelationship(UserGroup usergroup, AssetRelationshipKind relationship) {
		this.usergroup = usergroup;
		this.relationship = relationship;
	}

	public UserGroup getUsergroup() {
		return usergroup;
	}

	/**
	 * @return the number of the user group
	 */
	public int getUserGroupId() {
		// The id is read at call time, so it follows later setId calls on the user group. A null
		// user group makes this throw NullPointerException.
		return usergroup.getId();
	}

	public AssetRelationshipKind getRelationship() {
		return relationship;
	}

	/**
	 * @return the value of {@link #getRelationship()}
	 */
	public int getKind() {
		// A null relationship makes this throw NullPointerException.
		return relationship.getValue();
	}
}
