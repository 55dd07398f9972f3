package com.ibm.ram.repository.security;

import java.util.Locale;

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

	/**
	 * @return the name to show for the user in the language (the name has none of its own)
	 */
	String getName(Locale locale);
}
