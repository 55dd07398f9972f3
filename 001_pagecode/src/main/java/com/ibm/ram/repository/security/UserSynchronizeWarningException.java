package com.ibm.ram.repository.security;

/**
 * Tells that a user was registered, or his or her details updated, but that not every detail could
 * be matched with the user directory.
 */
public class UserSynchronizeWarningException extends Exception {
	private static final long serialVersionUID = 1L;
}
