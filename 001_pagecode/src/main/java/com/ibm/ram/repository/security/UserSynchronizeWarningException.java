package com.ibm.ram.repository.security;

/**
 * Tells that a user was registered, or his or her details updated, but that not every detail could
 * be matched with the user directory.
 */
public class UserSynchronizeWarningException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Without a message there is nothing to show the user.
	 */
	public UserSynchronizeWarningException() {
	}

	/**
	 * @param message what could not be matched, to show to the user
	 */
	public UserSynchronizeWarningException(String message) {
		super(message);
	}
}
