/*
 * Stand-in for the Build Forge Services Layer Java client (com.buildforge.services.*), which has no
 * served package. A single Build Forge server is kept in memory, whatever host and port are named.
 * Project is a project of that server, found by name. A test or host adds the server's projects
 * with add.
 */
package com.buildforge.services.client.dbo;

import com.buildforge.services.client.api.APIClientConnection;
import com.buildforge.services.common.ServiceException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Project {

	private static final Map<String, Project> PROJECTS = new HashMap<String, Project>();

	private String uuid = UUID.randomUUID().toString();
	private String name;
	private boolean library;
	private String environmentUuid;

	/**
	 * @param library a library project holds steps for other projects and cannot be fired
	 * @param environmentUuid the project's environment, or null
	 */
	public Project(String name, boolean library, String environmentUuid) {
		this.name = name;
		this.library = library;
		this.environmentUuid = environmentUuid;
	}

	/**
	 * Adds the project to the server, replacing one of the same name.
	 */
	public static synchronized void add(Project project) {
		PROJECTS.put(project.name, project);
	}

	/**
	 * @return the project of that name, or null
	 */
	public static synchronized Project findByName(APIClientConnection conn, String name) throws IOException, ServiceException {
		conn.checkAuthenticated();
		return PROJECTS.get(name);
	}

	static synchronized boolean exists(String uuid) {
		for (Project project : PROJECTS.values()) {
			if (project.uuid.equals(uuid)) {
				return true;
			}
		}
		return false;
	}

	public boolean isLibrary() {
		return library;
	}

	public String getUuid() {
		return uuid;
	}

	public String getEnvironmentUuid() {
		return environmentUuid;
	}
}
