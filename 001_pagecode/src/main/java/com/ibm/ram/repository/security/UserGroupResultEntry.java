package com.ibm.ram.repository.security;

import com.ibm.ram.repository.sdo.BindingType;

import java.util.Locale;

/**
 * A user group found by a user search, shown as a row that can be selected. It has no user id and
 * no e-mail address.
 */
public class UserGroupResultEntry extends SearchUserResultEntry implements IUserGroupInformation {

	private final IUserGroupInformation group;

	public UserGroupResultEntry(final IUserGroupInformation group) {
		// The row carries no user id and no e-mail; its name is read from the group on every call.
		super(new IUserInformation() {
			public String getUid() {
				return null;
			}

			public String getName() {
				return group.getName();
			}

			public String getName(Locale locale) {
				return group.getName();
			}

			public String getEmail() {
				return null;
			}
		});
		this.group = group;
	}

	/**
	 * Lets rows of a result table be told apart from rows for users.
	 */
	public boolean isUser() {
		return false;
	}

	public boolean isUserGroup() {
		return true;
	}

	public int getUserGroupId() {
		return group.getUserGroupId();
	}

	public int getCommunityId() {
		return group.getCommunityId();
	}

	public BindingType getBindingType() {
		return group.getBindingType();
	}
}
