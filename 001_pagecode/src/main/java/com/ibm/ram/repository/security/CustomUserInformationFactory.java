package com.ibm.ram.repository.security;

/**
 * A user directory that gives user details beyond the container's sign-in (see
 * {@link CustomUserInformationManager}).
 */
public abstract class CustomUserInformationFactory {

	/**
	 * Thrown while the users found are read when the directory has more of them than it hands
	 * out.
	 */
	public static class MaximumResultsHitException extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}
}
