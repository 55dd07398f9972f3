package pagecode.admin.group;

import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.sdo.RAMDataRoot;
import com.ibm.ram.repository.sdo.ResourceGroup;
import com.ibm.ram.repository.sdo.User;
import com.ibm.ram.repository.sdo.UserGroup;
import com.ibm.ram.repository.sdo.UserGroup_Role;
import com.ibm.ram.repository.sdo.UserGroup_User;
import com.ibm.ram.repository.security.IInternalUser;
import com.ibm.ram.repository.security.IUser;

import java.util.ArrayList;
import java.util.List;

/**
 * The members of a community and the rows of the user groups they belong to there.
 */
public class GroupsHelper {

	private final ResourceGroup group;

	/**
	 * @param group the community
	 */
	public GroupsHelper(ResourceGroup group) {
		this.group = group;
	}

	/**
	 * @return the community's members in {@link RAMDataRoot#getUsers()}: the users who hold a role in
	 *         it or belong to one of its user groups (none if the community is gone)
	 */
	public RAMDataRoot getUserRoot() {
		try {
			// The community is read again on each call; nothing is kept here.
			return IRepositoryAccess.FACTORY.getInstance().getResourceGroup(group.getId(), true);
		} catch (IRepositoryAccess.ResourceGroupNotFoundException e) {
			// A community that is gone gives an empty root instead of an exception.
			return IRepositoryAccess.FACTORY.getInstance().createEmptyDataRoot();
		}
	}

	/**
	 * @param user the repository's record of the user, with his or her user groups
	 * @return the rows of the user groups of the community the user belongs to
	 */
	public GroupsHelperTableEntry[] createUserGroupEntries(User user) {
		// One RolesHelper serves the rows of all of the user's groups.
		RolesHelper rolesHelper = new RolesHelper(group);
		List<GroupsHelperTableEntry> entries = new ArrayList<GroupsHelperTableEntry>();
		for (UserGroup_User membership : user.getUsergroupUsers()) {
			UserGroup userGroup = membership.getUserGroup();
			// Only user groups of this community count; the user's groups in other communities are
			// skipped.
			if (userGroup.getResourceGroupId() == group.getId()) {
				List<RolesHelper.TableEntry> roles = new ArrayList<RolesHelper.TableEntry>();
				for (UserGroup_Role held : userGroup.getUsergroupRoles()) {
					// Hidden roles are left out. A group holding only hidden roles still gets a
					// row, with no roles.
					if (!held.getRepositoryrole().isHidden()) {
						roles.add(rolesHelper.createEntry(held.getRepositoryrole(), null));
					}
				}
				entries.add(new GroupsHelperTableEntry(userGroup.getBindingTypeId(),
						roles.toArray(new RolesHelper.TableEntry[roles.size()]), userGroup.getId(), userGroup.getName(),
						userGroup.getDescription(), group.getId()));
			}
		}
		// The rows follow the order of the user's memberships; the array is empty if there are
		// none.
		return entries.toArray(new GroupsHelperTableEntry[entries.size()]);
	}

	/**
	 * @return the rows of the user groups of the community the user belongs to
	 */
	public GroupsHelperTableEntry[] createUserGroupEntries(IUser user) {
		// The cast needs an IInternalUser; any other IUser makes it throw ClassCastException.
		return createUserGroupEntries(((IInternalUser) user).getDBUser());
	}
}
