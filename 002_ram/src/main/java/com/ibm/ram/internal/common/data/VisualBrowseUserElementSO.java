package com.ibm.ram.internal.common.data;

import com.ibm.ram.common.data.UserInformation;

/**
 * A user of a saved visual browse canvas.
 */
public class VisualBrowseUserElementSO extends VisualBrowseAbstractElement {

	private UserInformation user;

	public VisualBrowseUserElementSO() {
		// 6 is the user sprite type that getType reports; assets use 4.
		super(6);
	}

	public UserInformation getUser() {
		return user;
	}

	public void setUser(UserInformation user) {
		this.user = user;
	}
}
