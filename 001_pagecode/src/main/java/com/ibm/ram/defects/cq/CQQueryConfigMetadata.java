/*
 * Plain serializable record of a ClearQuest query configuration, whose package-access fields
 * CQQueryConfig reads and writes directly through its getters and setters.
 */
package com.ibm.ram.defects.cq;

import java.io.Serializable;

/**
 * What is kept of a ClearQuest query configuration (see {@link CQQueryConfig}).
 */
public class CQQueryConfigMetadata implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts at -1 until a value is set through CQQueryConfig.setId.
	 */
	int id = -1;

	int problemsConfigId;

	int creatorId;

	int teamspaceId;

	String name;

	String description;

	String type;

	String cqQueryName;

	String cqQueryId;

	public void setProblemsConfigId(int problemsConfigId) {
		this.problemsConfigId = problemsConfigId;
	}

	public void setCreatorId(int creatorId) {
		this.creatorId = creatorId;
	}
}
