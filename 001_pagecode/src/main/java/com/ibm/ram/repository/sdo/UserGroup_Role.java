/*
 * Pairs a user group with one repository role it holds; the constructor sets both references once,
 * and they are never reassigned.
 */
package com.ibm.ram.repository.sdo;

/**
 * A role held by a user group.
 */
public class UserGroup_Role {

	private final UserGroup userGroup;
	private final RepositoryRole repositoryrole;

	public UserGroup_Role(UserGroup userGroup, RepositoryRole repositoryrole) {
		this.userGroup = userGroup;
		this.repositoryrole = repositoryrole;
	}

	public UserGroup getUserGroup() {
		return userGroup;
	}

	public RepositoryRole getRepositoryrole() {
		return repositoryrole;
	}
}
