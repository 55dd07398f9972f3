package pagecode.admin.group;

/**
 * A user group of a community as the pages show it for a user: its name and the roles it gives.
 */
public class GroupsHelperTableEntry {

	/**
	 * All fields are final and set once; the row does not change after it is made.
	 */
	private final int bindingTypeId;
	/**
	 * The array is kept as passed, not copied, so later changes by the caller show in the row.
	 */
	private final RolesHelper.TableEntry[] roles;
	private final int id;
	private final String name;
	private final String description;
	private final int groupId;

	/**
	 * @param bindingTypeId the value of the user group's binding type
	 * @param roles the rows of the roles the user group holds
	 * @param id the user group's number
	 * @param groupId the number of its community
	 */
	public GroupsHelperTableEntry(int bindingTypeId, RolesHelper.TableEntry[] roles, int id, String name,
			String description, int groupId) {
		this.bindingTypeId = bindingTypeId;
		this.roles = roles;
		this.id = id;
		this.name = name;
		this.description = description;
		this.groupId = groupId;
	}

	/**
	 * @return the value of the user group's binding type (bound to the user directory or not)
	 */
	public int getBindingTypeId() {
		return bindingTypeId;
	}

	public RolesHelper.TableEntry[] getRoles() {
		return roles;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * @return the number of the user group's community
	 */
	public int getGroupId() {
		return groupId;
	}
}
