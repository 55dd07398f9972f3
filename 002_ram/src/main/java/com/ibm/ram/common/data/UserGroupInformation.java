package com.ibm.ram.common.data;

/**
 * Basic information about a user group of a community.
 */
public class UserGroupInformation {

	/**
	 * A plain bean with no checks: the id starts at 0 and the name and community at null until
	 * set.
	 */
	private int id;
	private String name;
	private CommunityInformation community;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the community the group belongs to
	 */
	public CommunityInformation getCommunity() {
		return community;
	}

	public void setCommunity(CommunityInformation community) {
		this.community = community;
	}
}
