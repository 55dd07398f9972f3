/*
 * Pairs a user group with one member; the constructor fixes both references, which the getters
 * return unchanged.
 */
package com.ibm.ram.repository.sdo;

/**
 * A user's membership of a user group.
 */
public class UserGroup_User {

	private final UserGroup userGroup;
	private final User user;

	public UserGroup_User(UserGroup userGroup, User user) {
		this.userGroup = userGroup;
		this.user = user;
	}

	public UserGroup getUserGroup() {
		return userGroup;
	}

	public User getUser() {
		return user;
	}
}
