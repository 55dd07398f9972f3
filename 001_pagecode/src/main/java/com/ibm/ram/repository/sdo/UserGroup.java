package com.ibm.ram.repository.sdo;

import com.ibm.ram.repository.core.IRepositoryAccess;

import java.util.ArrayList;
import java.util.List;

/**
 * A user group of a group of the repository (a community): its members hold its roles there. Its
 * number is given by the repository when the user group is added.
 */
public class UserGroup {

	private int id = -1;
	private int resourceGroupId = -1;
	private String name;
	private String description;
	/**
	 * New user groups start out LOCAL. Setting null makes getBindingTypeId throw
	 * NullPointerException.
	 */
	private BindingType bindingType = BindingType.LOCAL_LITERAL;
	private String bindingId;
	private final List<UserGroup_Role> usergroupRoles = new ArrayList<UserGroup_Role>();
	/**
	 * Separate from User.getUsergroupUsers: adding a membership here does not add it on the user.
	 */
	private final List<UserGroup_User> usergroupUsers = new ArrayList<UserGroup_User>();

	/**
	 * @return the number the repository knows the user group by, or -1 before it is added
	 */
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return the number of the group (community) the user group belongs to
	 */
	public int getResourceGroupId() {
		return resourceGroupId;
	}

	public void setResourceGroupId(int resourceGroupId) {
		this.resourceGroupId = resourceGroupId;
	}

	/**
	 * @return the group (community) the user group belongs to, as the repository holds it now; null
	 *         if it is no longer there
	 */
	public ResourceGroup getResourceGroup() {
		try {
			// Asks the repository on each call, so the answer reflects the repository, not this
			// object. Only ResourceGroupNotFoundException gives null; any other failure reaches
			// the caller.
			return IRepositoryAccess.FACTORY.getInstance().getResourceGroup(resourceGroupId).getResourceGroups().get(0);
		} catch (IRepositoryAccess.ResourceGroupNotFoundException e) {
			return null;
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public BindingType getBindingType() {
		return bindingType;
	}

	public void setBindingType(BindingType bindingType) {
		this.bindingType = bindingType;
	}

	/**
	 * @return the value of {@link #getBindingType()}
	 */
	public int getBindingTypeId() {
		// Throws NullPointerException if setBindingType was given null.
		return bindingType.getValue();
	}

	/**
	 * @return the id of the user directory's group the members come from, or null
	 */
	public String getBindingId() {
		return bindingId;
	}

	public void setBindingId(String bindingId) {
		this.bindingId = bindingId;
	}

	/**
	 * @return the roles the user group holds
	 */
	public List<UserGroup_Role> getUsergroupRoles() {
		return usergroupRoles;
	}

	/**
	 * @return the members, when the repository was asked for them
	 */
	public List<UserGroup_User> getUsergroupUsers() {
		return usergroupUsers;
	}
}
