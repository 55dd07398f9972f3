package com.ibm.ram.ccmdb;

import com.ibm.ram.problems.admin.ProblemTrackingRepoConfig;

/**
 * A connection to a configuration management database (CCMDB).
 */
public class CCMDBTeamConfig extends ProblemTrackingRepoConfig {

	private static final long serialVersionUID = 1L;

	/**
	 * Returned by getType to tell this kind of connection from the others.
	 */
	public static final String TYPE = "CCMDB"; //$NON-NLS-1$

	public String getType() {
		return TYPE;
	}
}
