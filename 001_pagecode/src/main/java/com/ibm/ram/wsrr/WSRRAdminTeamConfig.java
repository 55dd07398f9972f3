package com.ibm.ram.wsrr;

import com.ibm.ram.problems.admin.ProblemTrackingRepoConfig;

/**
 * A connection to a service registry (WSRR). A connection of the publish type is one the
 * community's assets may be published to.
 */
public class WSRRAdminTeamConfig extends ProblemTrackingRepoConfig {

	private static final long serialVersionUID = 1L;

	public static final String TYPE = "WSRR"; //$NON-NLS-1$

	/**
	 * False until set, so a new connection is not one to publish to.
	 */
	private boolean publishType;

	public String getType() {
		return TYPE;
	}

	public boolean isPublishType() {
		return publishType;
	}

	public void setPublishType(boolean publishType) {
		this.publishType = publishType;
	}
}
