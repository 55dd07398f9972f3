package com.ibm.ram.repository.security;

import com.ibm.ram.common.emf.UserStatus;
import com.ibm.ram.repository.sdo.Entitlement;
import com.ibm.ram.repository.sdo.ResourceGroup;

/**
 * A user of the repository: a signed-in user or the anonymous user.
 */
public interface IUser {

	/**
	 * @return the user id (the sign-in name).
	 */
	String getUid();

	/**
	 * @return the name to show for the user.
	 */
	String getName();

	/**
	 * @return true for the anonymous user, who has not signed in.
	 */
	boolean isAnonymous();

	/**
	 * @return true for a user known to the repository's user registry.
	 */
	boolean isRegistered();

	/**
	 * @return whether the user has set up his or her details yet.
	 */
	UserStatus getUserStatus();

	/**
	 * Checks that the user has an entitlement in a group.
	 * 
	 * @throws RAMEntitlementException if the user does not have it
	 */
	void assertEntitled(ResourceGroup group, Entitlement entitlement);

	/**
	 * @param all true: a group must give the user every one of the entitlements; false: any one of
	 *            them is enough
	 * @return the groups that give the user the entitlements
	 */
	ResourceGroup[] getEntitledGroups(Entitlement[] entitlements, boolean all);
}
