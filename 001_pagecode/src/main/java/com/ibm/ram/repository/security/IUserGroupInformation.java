package com.ibm.ram.repository.security;

import com.ibm.ram.repository.sdo.BindingType;

/**
 * What the repository tells about a user group of a community.
 */
public interface IUserGroupInformation extends IUserOrUserGroupInformation {

	/**
	 * @return the number the repository knows the user group by
	 */
	int getUserGroupId();

	/**
	 * @return the number of the community the user group belongs to
	 */
	int getCommunityId();

	/**
	 * @return where the members come from
	 */
	BindingType getBindingType();
}
