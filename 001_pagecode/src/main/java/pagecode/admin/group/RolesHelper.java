package pagecode.admin.group;

import com.ibm.ram.internal.common.util.SessionHandler;
import com.ibm.ram.repository.sdo.RepositoryRole;
import com.ibm.ram.repository.sdo.ResourceGroup;
import com.ibm.ram.repository.sdo.User;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.SecurityManager;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The rows of a community's roles as the pages show them for a user: the roles the user holds
 * himself or herself, those held through a user group, and those inherited from the pseudo-users
 * that stand for anyone and for every registered user.
 */
public class RolesHelper {

	/**
	 * A role of the community, as a user holds it.
	 */
	public static class TableEntry {
		private final int roleId;
		private final String roleName;
		private boolean inherited;
		private final boolean userGroup;
		private boolean selected;

		/**
		 * A row starts unselected.
		 */
		TableEntry(RepositoryRole role, boolean inherited, boolean userGroup) {
			this.roleId = role.getId();
			this.roleName = role.getName();
			this.inherited = inherited;
			this.userGroup = userGroup;
		}

		public int getRoleId() {
			return roleId;
		}

		public String getRoleName() {
			return roleName;
		}

		/**
		 * @return true if the user holds the role as anyone or as a registered user
		 */
		public boolean isInherited() {
			return inherited;
		}

		public void setInherited(boolean inherited) {
			this.inherited = inherited;
		}

		/**
		 * @return true if the user holds the role through a user group
		 */
		public boolean isUserGroup() {
			return userGroup;
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}
	}

	private final ResourceGroup group;

	/**
	 * @param group the community whose roles are shown
	 */
	public RolesHelper(ResourceGroup group) {
		this.group = group;
	}

	/**
	 * @return the rows of the user's roles in the community, hidden roles left out
	 */
	public TableEntry[] createUserRoleEntries(User user) {
		// The user is looked up again by user id through the security manager, and hidden roles
		// are left out.
		return createUserRoleEntries(SecurityManager.getManager().getUser(user.getUserid()), false);
	}

	/**
	 * @param includeHidden true to show the roles kept for the repository's own use too
	 * @return the rows of the user's roles in the community
	 */
	public TableEntry[] createUserRoleEntries(IUser user, boolean includeHidden) {
		// The user's roles are copied into lists so they can be passed to the list-based overload.
		List<RepositoryRole> explicit = new ArrayList<RepositoryRole>();
		Collections.addAll(explicit, user.getExplicitRoles());
		List<RepositoryRole> userGroupRoles = new ArrayList<RepositoryRole>();
		Collections.addAll(userGroupRoles, user.getUserGroupRoles());
		return createUserRoleEntries(user.getUid(), explicit, userGroupRoles, includeHidden);
	}

	/**
	 * @param uid the user's id
	 * @param explicitRoles the roles the user holds himself or herself, in any community
	 * @param userGroupRoles the roles the user holds through user groups, in any community
	 * @param includeHidden true to show the roles kept for the repository's own use too
	 * @return the rows of the user's roles in the community: each role once for each way the user
	 *         holds it, sorted by name
	 */
	public TableEntry[] createUserRoleEntries(String uid, List explicitRoles, List userGroupRoles, boolean includeHidden) {
		List<TableEntry> entries = new ArrayList<TableEntry>();
		// Duplicates are removed within each source only. A role held both directly and through a
		// group therefore gives two rows, one of each kind, and sorting then places them side by
		// side by name.
		add(entries, explicitRoles, false, false, includeHidden);
		add(entries, userGroupRoles, false, true, includeHidden);
		add(entries, getInheritedRoles(uid), true, false, includeHidden);
		sortRoles(entries);
		return entries.toArray(new TableEntry[entries.size()]);
	}

	private void add(List<TableEntry> entries, List roles, boolean inherited, boolean userGroup, boolean includeHidden) {
		// Role ids already taken from this one source. Only roles of this community are kept, and
		// hidden ones only when includeHidden is true.
		Set<Integer> added = new HashSet<Integer>();
		// The list is raw, so every element must be a RepositoryRole; anything else throws
		// ClassCastException.
		for (Object held : roles) {
			RepositoryRole role = (RepositoryRole) held;
			if (role.getResourceGroupId() == group.getId() && (includeHidden || !role.isHidden())
					&& added.add(Integer.valueOf(role.getId()))) {
				entries.add(new TableEntry(role, inherited, userGroup));
			}
		}
	}

	/**
	 * @return the roles in the community of the pseudo-users whose roles the user inherits: anyone's
	 *         (for every user but anyone) and every registered user's (for the registered users)
	 */
	private List<RepositoryRole> getInheritedRoles(String uid) {
		List<RepositoryRole> inherited = new ArrayList<RepositoryRole>();
		// A null uid and the anyone pseudo-user itself inherit nothing.
		if (uid == null || SecurityManager.ANY_USER_UID.equals(uid)) {
			return inherited;
		}
		IUser anyone = SecurityManager.getManager().getUser(SecurityManager.ANY_USER_UID);
		Collections.addAll(inherited, anyone.getExplicitRolesInGroup(anyone, group));
		IUser user = SecurityManager.getManager().getUser(uid);
		// Every user other than anyone inherits anyone's roles. The registered pseudo-user and
		// anonymous users do not also inherit the registered users' roles.
		if (!SecurityManager.REGISTERED_USER_UID.equals(uid) && !user.isAnonymous()) {
			IUser registered = SecurityManager.getManager().getUser(SecurityManager.REGISTERED_USER_UID);
			Collections.addAll(inherited, registered.getExplicitRolesInGroup(registered, group));
		}
		return inherited;
	}

	/**
	 * @param uid the user the row is for, or null for none
	 * @return the row of a role, inherited if the user holds it as anyone or as a registered user
	 */
	public TableEntry createEntry(RepositoryRole role, String uid) {
		boolean inherited = false;
		for (RepositoryRole held : getInheritedRoles(uid)) {
			// The loop does not stop at a match. The result is true if any inherited role has the
			// same id.
			inherited |= held.getId() == role.getId();
		}
		return new TableEntry(role, inherited, false);
	}

	/**
	 * Sorts rows ({@link TableEntry}) by role name, as the session's locale orders them.
	 */
	public void sortRoles(List entries) {
		// The collator follows the session's locale, so names are ordered for the user's language
		// rather than by character code. Every entry must be a TableEntry.
		final Collator collator = Collator.getInstance(SessionHandler.getSessionHandler().getLocale());
		Collections.sort(entries, new Comparator<Object>() {
			public int compare(Object o1, Object o2) {
				return collator.compare(((TableEntry) o1).getRoleName(), ((TableEntry) o2).getRoleName());
			}
		});
	}
}
