/*
 * Copies a stored user group's number, community number, name and binding type once when built,
 * then hands them out unchanged through the IUserGroupInformation getters.
 */
package com.ibm.ram.repository.security;

import com.ibm.ram.repository.sdo.BindingType;
import com.ibm.ram.repository.sdo.UserGroup;

/**
 * What the repository's record of a user group tells.
 */
class UserGroupInformation implements IUserGroupInformation {

	private final int userGroupId;
	private final int communityId;
	private final String name;
	private final BindingType bindingType;

	/**
	 * Reads each value from the group once; the fields are final, so later setter calls on the
	 * group do not change this record.
	 */
	UserGroupInformation(UserGroup group) {
		this.userGroupId = group.getId();
		this.communityId = group.getResourceGroupId();
		this.name = group.getName();
		this.bindingType = group.getBindingType();
	}

	public int getUserGroupId() {
		return userGroupId;
	}

	public int getCommunityId() {
		return communityId;
	}

	public String getName() {
		return name;
	}

	public BindingType getBindingType() {
		return bindingType;
	}
}
