package com.ibm.ram.repository.sdo;

import java.util.ArrayList;
import java.util.List;

/**
 * A role of a group of the repository: the entitlements it gives to the users and user groups that
 * hold it in the group. Its number is given by the repository when the role is added.
 */
public class RepositoryRole {

	private int id = -1;
	private int resourceGroupId = -1;
	private String name;
	private boolean admin;
	private boolean hidden;
	private boolean assetRelationship;
	private final List<Entitlement> entitlements = new ArrayList<Entitlement>();

	/**
	 * @return the number the repository knows the role by, or -1 before it is added
	 */
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return the number of the group the role belongs to
	 */
	public int getResourceGroupId() {
		return resourceGroupId;
	}

	public void setResourceGroupId(int resourceGroupId) {
		this.resourceGroupId = resourceGroupId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return true if the role administers its group: it gives every entitlement there
	 */
	public boolean isAdmin() {
		return admin;
	}

	public void setAdmin(boolean admin) {
		this.admin = admin;
	}

	/**
	 * @return true if the role is kept for the repository's own use and not offered to users
	 */
	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	/**
	 * @return true if the role is held towards single assets (such as their owners), not towards the
	 *         whole group
	 */
	public boolean isAssetRelationship() {
		return assetRelationship;
	}

	public void setAssetRelationship(boolean assetRelationship) {
		this.assetRelationship = assetRelationship;
	}

	/**
	 * @return the entitlements the role gives; changes to the list change them
	 */
	public List<Entitlement> getEntitlements() {
		return entitlements;
	}

	/**
	 * @return true if the role gives the entitlement
	 */
	public boolean isEntitled(Entitlement entitlement) {
		// Admin wins over the list: an admin role with no entitlements listed still answers true
		// for each entitlement.
		return admin || entitlements.contains(entitlement);
	}

	/**
	 * @return true for a role with the same number (a copy of this one, as the repository answers
	 *         with copies)
	 */
	public boolean equals(Object other) {
		// Only the number counts. Two roles not yet added both have id -1, so they are equal, and
		// a HashSet keeps only one of them.
		return other instanceof RepositoryRole && ((RepositoryRole) other).getId() == id;
	}

	public int hashCode() {
		// The id serves as the hash, in step with equals. Calling setId on a role already in a
		// hash set or map leaves it under its old hash.
		return id;
	}
}
