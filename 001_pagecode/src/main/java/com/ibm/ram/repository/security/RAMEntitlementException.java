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
		// A RuntimeException, so the check methods that throw it need not declare it.
		super(message);
		this.uid = uid;
	}

	private final String uid;

	/**
	 * The number of the community the refusal is about, where the user may ask for the permission;
	 * -1 if it is about none.
	 */
	private int teamSpaceID = -1;

	/**
	 * @return the id of the user who was refused
	 */
	public String getUid() {
		return uid;
	}

	/**
	 * @return the number of the community the refusal is about, or -1 if it is about none
	 */
	public int getTeamSpaceID() {
		return teamSpaceID;
	}

	/**
	 * Protected, so only the subclasses set it, each from its own asset or community.
	 */
	protected void setTeamSpaceID(int teamSpaceID) {
		this.teamSpaceID = teamSpaceID;
	}

	/**
	 * The page the refused request was made from, for the user to come back to after signing in.
	 */
	private String origin;

	/**
	 * @return the page the refused request was made from (such as
	 *         <code>assetDetail/downloadRelated.faces</code>), or null if it was not given
	 */
	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	/**
	 * @return the request parameters of the page the refused request was made from, or null if
	 *         they were not given
	 */
	public String getOriginParams() {
		return null;
	}
}
