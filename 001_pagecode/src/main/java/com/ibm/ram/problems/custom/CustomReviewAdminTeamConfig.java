package com.ibm.ram.problems.custom;

import com.ibm.ram.problems.admin.ProblemTrackingRepoConfig;

/**
 * A connection of a community for a custom review process (an uploaded extension): the server the
 * process's reviews are run on, for the process's class.
 */
public class CustomReviewAdminTeamConfig extends ProblemTrackingRepoConfig {

	private static final long serialVersionUID = 1L;

	/**
	 * getType answers this, which tells custom review connections from ClearQuest and other kinds.
	 */
	public static final String TYPE = "CUSTOM_REVIEW"; //$NON-NLS-1$

	/**
	 * This is final, set only by the constructor, and has no setter: a connection stays bound to
	 * one process class.
	 */
	private final String clazz;

	/**
	 * @param clazz the class of the custom review process the connection is for
	 */
	public CustomReviewAdminTeamConfig(String clazz) {
		this.clazz = clazz;
	}

	public String getType() {
		return TYPE;
	}

	/**
	 * @return the class of the custom review process the connection is for
	 */
	public String getClazz() {
		return clazz;
	}
}
