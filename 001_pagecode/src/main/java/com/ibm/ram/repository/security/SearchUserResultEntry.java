package com.ibm.ram.repository.security;

/**
 * A user found by a user search, shown as a row that can be selected.
 */
public class SearchUserResultEntry extends UserResultEntry {

	private boolean selected;

	public SearchUserResultEntry(IUserInformation info) {
		super(info);
	}

	/**
	 * @return true if the row is selected.
	 */
	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * @return true if the row is a user (see {@link UserGroupResultEntry})
	 */
	public boolean isUser() {
		// Fixed values, so a page that shows users and user groups in one list can tell the rows
		// apart.
		return true;
	}

	/**
	 * @return true if the row is a user group (see {@link UserGroupResultEntry})
	 */
	public boolean isUserGroup() {
		return false;
	}
}
