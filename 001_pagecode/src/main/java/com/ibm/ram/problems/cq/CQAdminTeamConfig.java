package com.ibm.ram.problems.cq;

import com.ibm.ram.problems.admin.ProblemTrackingRepoConfig;

/**
 * A connection to a ClearQuest server: its URL, the user database whose queries are used, and the
 * user to sign in as.
 */
public class CQAdminTeamConfig extends ProblemTrackingRepoConfig {

	private static final long serialVersionUID = 1L;

	/**
	 * getType answers this, which tells ClearQuest connections from other kinds.
	 */
	public static final String TYPE = "ClearQuest"; //$NON-NLS-1$

	/**
	 * The database is the first path segment of every request made for the connection.
	 */
	private String database;

	private String schema;

	private int ownerId;

	public String getType() {
		return TYPE;
	}

	/**
	 * @return the name of the ClearQuest user database
	 */
	public String getDatabase() {
		return database;
	}

	public void setDatabase(String database) {
		this.database = database;
	}

	/**
	 * @param schema the name of the ClearQuest schema repository the database belongs to
	 */
	public void setSchema(String schema) {
		this.schema = schema;
	}

	/**
	 * @param ownerId the number of the user who made the connection
	 */
	public void setOwnerId(int ownerId) {
		this.ownerId = ownerId;
	}
}
