package com.ibm.ram.repository.security;

import java.util.Locale;

/**
 * A user found by a user search.
 */
public class UserResultEntry implements IUserInformation {

	private final String uid;
	private final String name;
	private final String email;

	/**
	 * The details are copied once; later changes to the given information are not seen.
	 */
	public UserResultEntry(IUserInformation info) {
		this.uid = info.getUid();
		this.name = info.getName();
		this.email = info.getEmail();
	}

	public String getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}

	/**
	 * The locale is not used: every locale gets the same name.
	 */
	public String getName(Locale locale) {
		return name;
	}

	/**
	 * @return the name to show for the user, as user search result tables show it.
	 */
	public String getUserName() {
		return name;
	}

	public String getEmail() {
		return email;
	}
}
