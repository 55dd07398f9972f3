package pagecode.admin.group;

import static org.junit.Assert.assertEquals;

import com.ibm.ram.common.util.UniqueIDGenerator;
import com.ibm.ram.repository.configuration.ConfigurationManager;
import com.ibm.ram.repository.sdo.RepositoryRole;
import com.ibm.ram.repository.sdo.ResourceGroup;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.SearchUserResultEntry;
import com.ibm.ram.repository.security.SecurityManager;
import com.ibm.ram.repository.security.UserSearchUtilities;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import pagecode.FacesRequest;

/**
 * A community's members page: the administrator gives users roles and takes them away again.
 */
public class UsersTest {

	/**
	 * Every page and request here acts as this administrator.
	 */
	private static final IUser admin = SecurityManager.getManager().getUser(
			ConfigurationManager.getInstance().getProperty("com.ibm.ram.repository.administrator")); //$NON-NLS-1$

	/**
	 * Looked up by uid once. Both users must exist in the user registry.
	 */
	private static final IUser alice = SecurityManager.getManager().getUser("alice"); //$NON-NLS-1$

	private static final IUser bob = SecurityManager.getManager().getUser("bob"); //$NON-NLS-1$

	private final Map<String, Object> session = new HashMap<String, Object>();

	private FacesRequest request;

	private ResourceGroup community;

	@Before
	public void community() throws Exception {
		community = SecurityManager.getManager().createGroup(admin, "Members " + UniqueIDGenerator.getUniqueID(), null, //$NON-NLS-1$
				new String[0]);
	}

	@After
	public void end() {
		request.end();
	}

	/**
	 * The page of a new request of the session, for the administrator, after the users were picked in the
	 * user search dialog.
	 */
	private Users page(IUser... picked) {
		// The previous request is ended first. The session keeps the picked users in between.
		if (request != null) {
			request.end();
		}
		request = new FacesRequest(session, admin.getUid());
		request.parameters.put("gid", String.valueOf(community.getId())); //$NON-NLS-1$
		// Each picked user becomes the first search result for its uid. They are stored under
		// RESULT_KEY, where the page reads the users it changes.
		SearchUserResultEntry[] results = new SearchUserResultEntry[picked.length];
		for (int i = 0; i < picked.length; i++) {
			results[i] = UserSearchUtilities.createResultsForUser(picked[i].getUid())[0];
		}
		session.put(Users.RESULT_KEY, results);
		return new Users() {
			public IUser getRAMUser() {
				return admin;
			}
		};
	}

	/**
	 * Checks the role of the name (and only it) in the dialog and updates the roles.
	 */
	private void updateRoles(Users page, String roleName) {
		// Exactly the role with this name is checked. A name matching no role, such as "none",
		// leaves all unchecked, and updateRoles then takes the users out of the community.
		for (RolesHelper.TableEntry entry : page.getAllRoles()) {
			entry.setSelected(entry.getRoleName().equals(roleName));
		}
		assertEquals("success", page.updateRoles()); //$NON-NLS-1$
	}

	private String rolesOf(IUser user) {
		StringBuilder names = new StringBuilder();
		// Gives "name;" per role, with " (group)" for a role held through a group. A user with no
		// role gives "".
		for (RolesHelper.TableEntry entry : new RolesHelper(community).createUserRoleEntries(user, false)) {
			names.append(entry.getRoleName()).append(entry.isUserGroup() ? " (group)" : "").append(';'); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return names.toString();
	}

	@Test
	public void rolesAreGivenAndTakenAway() {
		updateRoles(page(alice), "Forum Administrator"); //$NON-NLS-1$
		assertEquals("Forum Administrator;", rolesOf(alice)); //$NON-NLS-1$
		// The role is given explicitly, not through a group.
		assertEquals(1, alice.getExplicitRolesInGroup(admin, community).length);

		// the dialog opens with the roles the user holds checked
		Users page = page(alice);
		assertEquals(true, page.getAllRoles()[1].isSelected()); // Administrator, Forum Administrator, User
		assertEquals("Roles of alice", page.getSelectedUsersString()); //$NON-NLS-1$
		updateRoles(page, "User"); //$NON-NLS-1$
		assertEquals("User;", rolesOf(alice)); //$NON-NLS-1$
	}

	/**
	 * "Anyone" and "Every registered user" come first, before members whose names sort before theirs.
	 */
	@Test
	public void systemUsersAreListedFirst() {
		updateRoles(page(alice, bob), "User"); //$NON-NLS-1$
		// A new request with no user picked. The page it returns is not used.
		page();
		// no role filter (the view root that keeps it is not reached in tests)
		Users.TableEntry[] entries = new Users() {
			public IUser getRAMUser() {
				return admin;
			}

			public RepositoryRole getSelectedRole() {
				return null;
			}
		}.getTableEntries();
		// Four entries: the two system users, then alice and bob.
		assertEquals(4, entries.length);
		assertEquals("[ram.anyuser, ram.registereduser]", Arrays.asList(entries[0].getUid(), entries[1].getUid()).toString()); //$NON-NLS-1$
	}

	@Test
	public void everyUserPickedIsRemovedWhenNoRoleIsChecked() {
		updateRoles(page(alice, bob), "User"); //$NON-NLS-1$
		assertEquals("User;", rolesOf(alice)); //$NON-NLS-1$
		assertEquals("User;", rolesOf(bob)); //$NON-NLS-1$

		// nothing checked: both are taken out of the community, not only the first
		updateRoles(page(alice, bob), "none"); //$NON-NLS-1$
		assertEquals("", rolesOf(alice)); //$NON-NLS-1$
		assertEquals("", rolesOf(bob)); //$NON-NLS-1$
	}
}
