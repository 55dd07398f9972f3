package com.ibm.ram.defects.cq;

import com.ibm.ram.problems.admin.ProblemTrackingQueryConfig;

/**
 * A ClearQuest query, chart or report that a community keeps for a ClearQuest connection: its name
 * and description in the repository, the path of the query in the ClearQuest workspace (such as
 * "Public Queries/Defects/All Defects") and its id there.
 */
public class CQQueryConfig extends ProblemTrackingQueryConfig {

	private static final long serialVersionUID = 1L;

	/** the type of a query */
	public static final String QUERY = "query"; //$NON-NLS-1$

	/** the type of a chart */
	public static final String CHART = "chart"; //$NON-NLS-1$

	/** the type of a report */
	public static final String REPORT = "report"; //$NON-NLS-1$

	/**
	 * Every getter and setter works on this object, not a copy, so two configurations made on one
	 * metadata change each other.
	 */
	private final CQQueryConfigMetadata metadata;

	/**
	 * The metadata is not checked for null; with null, the first getter or setter fails.
	 */
	public CQQueryConfig(CQQueryConfigMetadata metadata) {
		this.metadata = metadata;
	}

	public int getId() {
		// This is -1 until the configuration is given an id, as the metadata starts with -1.
		return metadata.id;
	}

	public void setId(int id) {
		metadata.id = id;
	}

	public int getProblemsConfigId() {
		return metadata.problemsConfigId;
	}

	public void setProblemsConfigId(int problemsConfigId) {
		metadata.problemsConfigId = problemsConfigId;
	}

	/**
	 * @param creatorId the id of the user who made the query configuration
	 */
	public void setCreatorId(int creatorId) {
		metadata.creatorId = creatorId;
	}

	/**
	 * @param teamspaceId the id of the community
	 */
	public void setTeampaceId(int teamspaceId) {
		metadata.teamspaceId = teamspaceId;
	}

	public String getName() {
		return metadata.name;
	}

	public void setName(String name) {
		metadata.name = name;
	}

	public String getDescription() {
		return metadata.description;
	}

	public void setDescription(String description) {
		metadata.description = description;
	}

	/**
	 * @return {@link #QUERY}, {@link #CHART} or {@link #REPORT}
	 */
	public String getType() {
		return metadata.type;
	}

	public void setType(String type) {
		// Any string is accepted; nothing here checks that it is one of the three types.
		metadata.type = type;
	}

	/**
	 * @return the path of the query in the ClearQuest workspace
	 */
	public String getCQQueryName() {
		return metadata.cqQueryName;
	}

	public void setCQQueryName(String cqQueryName) {
		metadata.cqQueryName = cqQueryName;
	}

	/**
	 * @return the id ClearQuest knows the query by
	 */
	public String getCQQueryId() {
		return metadata.cqQueryId;
	}

	public void setCQQueryId(String cqQueryId) {
		metadata.cqQueryId = cqQueryId;
	}
}
