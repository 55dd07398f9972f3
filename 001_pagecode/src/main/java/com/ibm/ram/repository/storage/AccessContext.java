package com.ibm.ram.repository.storage;

import com.ibm.ram.repository.security.IUser;

/**
 * Who a change to the repository's data is made for.
 */
public class AccessContext {

	/**
	 * Null until setUser is called; nothing here requires a user.
	 */
	private IUser user;

	public IUser getUser() {
		return user;
	}

	public void setUser(IUser user) {
		this.user = user;
	}
}
