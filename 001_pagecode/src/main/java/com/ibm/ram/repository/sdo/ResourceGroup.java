package com.ibm.ram.repository.sdo;

/**
 * A group of the repository (a community), whose members are entitled to act in it. Its number is
 * given by the repository when the group is added.
 */
public class ResourceGroup {

	private int id = -1;
	private String name;
	private String description;

	/**
	 * @return the number the repository knows the group by, or -1 before it is added
	 */
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return the name of the group.
	 */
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

	/**
	 * @return true for a group with the same number (a copy of this one, as the repository answers
	 *         with copies)
	 */
	public boolean equals(Object other) {
		// Name and description are ignored. Two groups not yet added both have id -1, so they are
		// equal.
		return other instanceof ResourceGroup && ((ResourceGroup) other).getId() == id;
	}

	public int hashCode() {
		// Matches equals. Calling setId on a group already in a HashSet leaves it under its old
		// hash.
		return id;
	}
}
