package com.ibm.ram.problems.admin;

/**
 * The problems configuration of a community's problem-tracking connection: the connection and the
 * queries the community keeps for it. It has the connection's id.
 */
public class ProblemsConfig {

	/**
	 * As fetchProblemsConfigById builds it, this equals the connection's id.
	 */
	private final int id;

	private final ProblemTrackingRepoConfig defectRepoConfig;

	private final ProblemTrackingQueryConfig[] queryConfigs;

	public ProblemsConfig(int id, ProblemTrackingRepoConfig defectRepoConfig, ProblemTrackingQueryConfig[] queryConfigs) {
		this.id = id;
		this.defectRepoConfig = defectRepoConfig;
		this.queryConfigs = queryConfigs;
	}

	public int getId() {
		return id;
	}

	/**
	 * @return the connection to the problem tracker
	 */
	public ProblemTrackingRepoConfig getDefectRepoConfig() {
		return defectRepoConfig;
	}

	/**
	 * @return the queries kept, in the order they were first stored
	 */
	public ProblemTrackingQueryConfig[] getQueryConfigs() {
		// The array itself is returned, so changes to it are seen by every holder of this object.
		return queryConfigs;
	}
}
