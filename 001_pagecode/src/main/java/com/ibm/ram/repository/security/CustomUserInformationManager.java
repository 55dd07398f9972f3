package com.ibm.ram.repository.security;

/**
 * The user directory beside the container's sign-in. There is none: the users and their details are
 * the container realm's users the repository knows ({@link SecurityManager}).
 */
public class CustomUserInformationManager {

	/**
	 * @return false: no user directory is configured.
	 */
	public static boolean isValidCustomUserInformation() {
		return false;
	}
}
