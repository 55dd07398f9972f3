package com.ibm.ram.problems.admin;

import java.io.Serializable;

/**
 * A connection of a community to another server: a problem tracker (ClearQuest, a custom one), a
 * service registry (WSRR) or a configuration database (CCMDB). It is reached at its URL, signing in
 * with its login and password.
 */
public abstract class ProblemTrackingRepoConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * -1 marks a connection not stored yet; storing it is what gives it an id.
	 */
	private int id = -1;

	private int teamId;

	private String name;

	private String url;

	private String login;

	private String password;

	/** how many times the stored connection was changed, when this copy was read */
	int version;

	/**
	 * @return the kind of server: "ClearQuest", "WSRR", "CCMDB", ...
	 */
	public abstract String getType();

	/**
	 * @return the connection's id; -1 for a connection not stored yet
	 */
	public int getId() {
		return id;
	}

	public void setId(int id) {
		// Setting an id other than -1 makes storeDefectRepoConfig replace the connection of that
		// id. It throws if no connection has that id.
		this.id = id;
	}

	/**
	 * @return the id of the community the connection belongs to
	 */
	public int getTeamId() {
		return teamId;
	}

	public void setTeamId(int teamId) {
		this.teamId = teamId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the address of the server
	 */
	public String getURL() {
		return url;
	}

	public void setURL(String url) {
		this.url = url;
	}

	/**
	 * @return the user the connection signs in as, or null to sign in as nobody
	 */
	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @return a copy to edit; the connection is changed only when the copy is stored
	 */
	public ProblemTrackingRepoConfig createWorkingCopy() throws java.io.IOException, ClassNotFoundException {
		// Subclasses may hold only serializable fields. The copy is made from this Serializable
		// object and can fail with IOException or ClassNotFoundException.
		return (ProblemTrackingRepoConfig) ProblemTrackingQueryConfig.copy(this);
	}
}
