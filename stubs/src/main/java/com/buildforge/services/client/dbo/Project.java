/*
 * Stand-in for the Build Forge Services Layer Java client (com.buildforge.services.*), which has no
 * served package. A single Build Forge server is kept in memory, whatever host and port are named.
 * Project is a project of that server, found by name. A test or host adds the server's projects
 * with add. Before the first look-up, the server also gets the projects listed in the file named by
 * the setting com.ibm.ram.buildforge.projects (a system property, else the entry of ram.properties
 * on the class path); each line of that file, <project name>=<entry>,<entry>..., makes a project
 * with an environment that holds those entries, without values.
 */
package com.buildforge.services.client.dbo;

import com.buildforge.services.client.api.APIClientConnection;
import com.buildforge.services.common.ServiceException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class Project {

	private static final Map<String, Project> PROJECTS = new HashMap<String, Project>();

	/**
	 * The setting that names the file of the projects the server starts with.
	 */
	private static final String PROJECTS_SETTING = "com.ibm.ram.buildforge.projects"; //$NON-NLS-1$

	private static boolean configuredLoaded;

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
		loadConfigured();
		return PROJECTS.get(name);
	}

	/**
	 * Adds the projects of the file the setting names, once; a project added before keeps its place.
	 */
	private static void loadConfigured() throws IOException {
		if (configuredLoaded) {
			return;
		}
		configuredLoaded = true;
		String file = System.getProperty(PROJECTS_SETTING);
		if (file == null) {
			InputStream in = Project.class.getResourceAsStream("/ram.properties"); //$NON-NLS-1$
			if (in != null) {
				Properties settings = new Properties();
				try {
					settings.load(in);
				} finally {
					in.close();
				}
				file = settings.getProperty(PROJECTS_SETTING);
			}
		}
		if (file == null || file.trim().length() == 0) {
			return;
		}
		Properties projects = new Properties();
		InputStream in = new FileInputStream(file.trim());
		try {
			projects.load(in);
		} finally {
			in.close();
		}
		for (String projectName : projects.stringPropertyNames()) {
			if (!PROJECTS.containsKey(projectName)) {
				Environment environment = new Environment(projectName);
				for (String entry : projects.getProperty(projectName).split(",")) { //$NON-NLS-1$
					if (entry.trim().length() > 0) {
						environment.addEntry(entry.trim(), ""); //$NON-NLS-1$
					}
				}
				Environment.add(environment);
				add(new Project(projectName, false, environment.getUuid()));
			}
		}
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
