package com.ibm.ram.repository.sdo;

import java.util.ArrayList;
import java.util.List;

/**
 * A user as the repository stores him or her, with the user groups he or she belongs to.
 */
public class User {

	/**
	 * This stays 0 until setId is called, unlike the -1 that other types here hold before they are
	 * added.
	 */
	private int id;
	private String userid;
	private String name;
	private String email;
	private final List<UserGroup_User> usergroupUsers = new ArrayList<UserGroup_User>();

	/**
	 * @return the number the repository knows the user by
	 */
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return the user id (the sign-in name)
	 */
	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * @return the user's memberships of user groups
	 */
	public List<UserGroup_User> getUsergroupUsers() {
		// This is the user's own list; UserGroup.getUsergroupUsers is a separate list, and nothing
		// here keeps the two in step.
		return usergroupUsers;
	}
}
