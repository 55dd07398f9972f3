package com.ibm.ram.repository.security;

/**
 * Thrown when a user is not allowed to do something.
 */
public class RAMEntitlementException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param uid the id of the user who was refused
	 * @param permission the permission the user lacks (0: none in particular)
	 * @param message what was refused
	 */
	public RAMEntitlementException(String uid, int permission, String message) {
		super(message);
	}
}
