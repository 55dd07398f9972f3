package com.ibm.ram.repository.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.ram.common.util.UniqueIDGenerator;
import com.ibm.ram.repository.configuration.ConfigurationManager;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.sdo.Entitlement;
import com.ibm.ram.repository.sdo.RepositoryRole;
import com.ibm.ram.repository.sdo.ResourceGroup;
import com.ibm.ram.repository.sdo.UserGroup;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * The entitlements users have in a community through the roles they hold there: themselves, through a
 * user group, or as every registered user; and the refusals of those without them.
 */
public class SecurityManagerTest {

	private static final SecurityManager manager = SecurityManager.getManager();

	private static final IUser admin = manager.getUser(
			ConfigurationManager.getInstance().getProperty("com.ibm.ram.repository.administrator")); //$NON-NLS-1$

	private static final IUser alice = manager.getUser("alice"); //$NON-NLS-1$

	private static final IUser bob = manager.getUser("bob"); //$NON-NLS-1$

	private ResourceGroup community;

	@Before
	public void community() throws Exception {
		// Listed as a member when the community is made, alice becomes its administrator, as
		// entitlementRefused checks.
		community = manager.createGroup(admin, "Security " + UniqueIDGenerator.getUniqueID(), null, //$NON-NLS-1$
				new String[] { alice.getUid() });
	}

	/**
	 * Roles are found by their display name; an unknown name throws IllegalArgumentException
	 * carrying the name.
	 */
	private RepositoryRole role(String name) {
		for (RepositoryRole role : manager.getRoles(community)) {
			if (role.getName().equals(name)) {
				return role;
			}
		}
		throw new IllegalArgumentException(name);
	}

	@Test
	public void roleInheritedThroughUserGroup() throws Exception {
		assertFalse(bob.isEntitled(community, Entitlement.FORUM_ADMIN_LITERAL));

		// the community's administrator makes a user group of forum administrators with bob in it
		UserGroupInstance group = manager.createUserGroup(alice, community);
		group.setName("Moderators"); //$NON-NLS-1$
		group.addRole(alice, role("Forum Administrator")); //$NON-NLS-1$
		group.addUser(alice, bob);
		group.update(alice);

		assertTrue(bob.isEntitled(community, Entitlement.FORUM_ADMIN_LITERAL));
		assertFalse(bob.isEntitled(community, Entitlement.ADMIN_LITERAL));
		// bob holds no role himself; his entitlement comes only through the user group.
		assertEquals(0, bob.getExplicitRolesInGroup(bob, community).length);
		assertTrue(Arrays.asList(bob.getMemberGroups()).contains(community));
		assertTrue(Arrays.asList(bob.getEntitledGroups(new Entitlement[] { Entitlement.FORUM_ADMIN_LITERAL }, false))
				.contains(community));

		// taken out of the user group, bob loses the entitlement
		UserGroup kept = IRepositoryAccess.FACTORY.getInstance().getResourceGroup(community.getId()).getUsergroups().get(0);
		assertEquals("Moderators", kept.getName()); //$NON-NLS-1$
		// Read back from the store before bob is removed from it.
		UserGroupInstance stored = manager.getUserGroup(kept.getId());
		stored.removeUser(alice, bob.getUid());
		stored.update(alice);
		assertFalse(bob.isEntitled(community, Entitlement.FORUM_ADMIN_LITERAL));
	}

	@Test
	public void roleOfEveryRegisteredUser() {
		IUser registered = manager.getUser(SecurityManager.REGISTERED_USER_UID);
		// The role given to the registered-user entry applies to every logged-in user, bob
		// included, but not to an anonymous login.
		registered.updateGroupRoles(alice, community, new RepositoryRole[] { role("Forum Administrator") }); //$NON-NLS-1$
		assertTrue(bob.isEntitled(community, Entitlement.FORUM_ADMIN_LITERAL));
		assertFalse(manager.loginUser(null).isEntitled(community, Entitlement.FORUM_ADMIN_LITERAL));
	}

	@Test
	public void entitlementRefused() throws Exception {
		// bob does not administer the community: he may not give roles there, nor change its user groups
		try {
			alice.updateGroupRoles(bob, community, new RepositoryRole[] { role("User") }); //$NON-NLS-1$
			fail("bob gave a role in a community he does not administer"); //$NON-NLS-1$
		} catch (RAMEntitlementException e) {
			// The administrator role from createGroup is still alice's only explicit role.
			assertEquals(1, alice.getExplicitRolesInGroup(alice, community).length); // still the administrator only
		}
		// Making the user group in memory is allowed; storing it is what gets refused.
		UserGroupInstance group = manager.createUserGroup(bob, community);
		group.setName("Mine"); //$NON-NLS-1$
		try {
			group.update(bob);
			fail("bob stored a user group of a community he does not administer"); //$NON-NLS-1$
		} catch (RAMEntitlementException e) {
			// refused
		}
		// alice administers the community but not the repository: she may not make communities
		try {
			manager.createGroup(alice, "Alice's " + UniqueIDGenerator.getUniqueID(), null, new String[0]); //$NON-NLS-1$
			fail("alice made a community"); //$NON-NLS-1$
		} catch (RAMEntitlementException e) {
			// refused
		}
		assertTrue(alice.isEntitled(community, Entitlement.ADMIN_LITERAL));
		assertFalse(alice.isEntitled(manager.getConsoleGroup(), Entitlement.ADMIN_LITERAL));
	}
}
