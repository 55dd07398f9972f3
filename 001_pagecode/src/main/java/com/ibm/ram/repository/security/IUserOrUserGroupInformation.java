package com.ibm.ram.repository.security;

/**
 * A user or a user group, as permissions name them.
 */
public interface IUserOrUserGroupInformation {

	/**
	 * @return the name to show
	 */
	String getName();
}
