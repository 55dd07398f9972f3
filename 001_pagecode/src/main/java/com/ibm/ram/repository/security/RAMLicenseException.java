package com.ibm.ram.repository.security;

/**
 * Thrown when a user is refused something because he or she holds no licence for it; he or she
 * cannot ask for it as for a permission.
 */
public class RAMLicenseException extends RAMEntitlementException {

	private static final long serialVersionUID = 1L;

	/**
	 * @see RAMEntitlementException#RAMEntitlementException(String, int, String)
	 */
	public RAMLicenseException(String uid, int permission, String message) {
		// The team space id is never set, so it stays -1 and the user is given no community to ask
		// in.
		super(uid, permission, message);
	}
}
