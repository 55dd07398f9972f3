package com.ibm.ram.repository.security;

import com.ibm.ram.common.emf.UserStatus;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.sdo.Entitlement;
import com.ibm.ram.repository.sdo.RepositoryRole;
import com.ibm.ram.repository.sdo.ResourceGroup;
import com.ibm.ram.repository.sdo.UserGroup;

import java.util.Locale;

/**
 * A user of the repository: a signed-in user or the anonymous user.
 */
public interface IUser extends IUserOrUserGroupInformation, IUserInformation {

	/**
	 * @return the user id (the sign-in name).
	 */
	String getUid();

	/**
	 * @return the name to show for the user.
	 */
	String getName();

	/**
	 * @return the user's e-mail address, or null if he or she has none.
	 */
	String getEmail();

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

	/**
	 * @return the groups that give the user the entitlement
	 */
	ResourceGroup[] getEntitledGroups(Entitlement entitlement);

	/**
	 * @return true if the user has the entitlement on the asset: in its community, or, to find
	 *         assets, as a signed-in user
	 */
	boolean isEntitled(IAsset asset, Entitlement entitlement);

	/**
	 * Checks that the user has an entitlement on an asset (see {@link #isEntitled(IAsset, Entitlement)}).
	 * 
	 * @throws RAMEntitlementException if the user does not have it
	 */
	void assertEntitled(IAsset asset, Entitlement entitlement);

	/**
	 * @return the name to show for the user in the locale (the repository's pseudo-users' names are
	 *         translated)
	 */
	String getName(Locale locale);

	/**
	 * @return the id the user signs in with
	 */
	String getLoginid();

	/**
	 * @return true for a user the repository keeps (every signed-in or registered user)
	 */
	boolean isRepositoryUser();

	/**
	 * Sets whether the user has set up his or her details; see getUserStatus().
	 */
	void setUserStatus(UserStatus status);

	/**
	 * @return true if the user has the entitlement in the group
	 */
	boolean isEntitled(ResourceGroup group, Entitlement entitlement);

	/**
	 * @return the groups in which the user holds a role, himself or herself or through a user group
	 */
	ResourceGroup[] getMemberGroups();

	/**
	 * @return the roles the user holds himself or herself (not through a user group), in every group
	 */
	RepositoryRole[] getExplicitRoles();

	/**
	 * @param requester the user who asks
	 * @return the roles the user holds himself or herself in the group
	 */
	RepositoryRole[] getExplicitRolesInGroup(IUser requester, ResourceGroup group);

	/**
	 * @return the roles the user holds through his or her user groups, in every group
	 */
	RepositoryRole[] getUserGroupRoles();

	/**
	 * @return the user groups the user belongs to
	 */
	UserGroup[] getUserGroups();

	/**
	 * Sets the roles the user holds himself or herself in a group; those he or she held there are
	 * replaced.
	 * 
	 * @param updater the user who changes them: he or she must administer the group
	 * @throws RAMEntitlementException if the updater does not administer the group
	 */
	void updateGroupRoles(IUser updater, ResourceGroup group, RepositoryRole[] roles);

	/**
	 * Takes roles the user holds himself or herself away from him or her.
	 * 
	 * @param updater the user who takes them: he or she must administer their groups
	 * @throws RAMEntitlementException if the updater does not administer a group of the roles
	 */
	void removeGroupRoles(IUser updater, RepositoryRole[] roles);
}
