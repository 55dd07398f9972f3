package com.ibm.ram.repository.security;

/**
 * What the user registry tells about a user.
 */
public interface IUserInformation {

	/**
	 * @return the user id (the sign-in name).
	 */
	String getUid();

	/**
	 * @return the name to show for the user.
	 */
	String getName();

	/**
	 * @return the e-mail address, or null if the registry has none.
	 */
	String getEmail();
}
