/*
 * Stand-in for the Build Forge Services Layer Java client (com.buildforge.services.*), which has no
 * served package. A single Build Forge server is kept in memory, whatever host and port are named.
 * Environment is a named set of variables that builds read. findByUuid hands out a copy; an entry
 * changed on it reaches the server through its update. A test or host adds environments with add.
 */
package com.buildforge.services.client.dbo;

import com.buildforge.services.client.api.APIClientConnection;
import com.buildforge.services.common.ServiceException;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class Environment {

	private static final Map<String, Environment> ENVIRONMENTS = new HashMap<String, Environment>();

	private String uuid;
	private String name;
	private Map<String, EnvironmentEntry> entries = new LinkedHashMap<String, EnvironmentEntry>();

	public Environment(String name) {
		this(UUID.randomUUID().toString(), name);
	}

	private Environment(String uuid, String name) {
		this.uuid = uuid;
		this.name = name;
	}

	/**
	 * Adds a variable with its value to this environment.
	 */
	public void addEntry(String entryName, String value) {
		entries.put(entryName, new EnvironmentEntry(uuid, entryName, value));
	}

	/**
	 * Adds the environment to the server, replacing one of the same uuid.
	 */
	public static synchronized void add(Environment environment) {
		ENVIRONMENTS.put(environment.uuid, environment.copy());
	}

	/**
	 * @return a copy of the server's environment with that uuid, or null
	 */
	public static synchronized Environment findByUuid(APIClientConnection conn, String uuid) throws IOException, ServiceException {
		conn.checkAuthenticated();
		Environment environment = ENVIRONMENTS.get(uuid);
		return environment == null ? null : environment.copy();
	}

	/**
	 * Stores the value of one entry on the server.
	 */
	static synchronized void update(EnvironmentEntry entry) throws ServiceException {
		Environment environment = ENVIRONMENTS.get(entry.getEnvironmentUuid());
		if (environment == null || !environment.entries.containsKey(entry.getName())) {
			throw new ServiceException("no such environment entry: " + entry.getName()); //$NON-NLS-1$
		}
		environment.addEntry(entry.getName(), entry.getParameterValue());
	}

	private Environment copy() {
		Environment copy = new Environment(uuid, name);
		for (EnvironmentEntry entry : entries.values()) {
			copy.addEntry(entry.getName(), entry.getParameterValue());
		}
		return copy;
	}

	public String getUuid() {
		return uuid;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the variable of that name, or null
	 */
	public EnvironmentEntry getEntry(String entryName) {
		return entries.get(entryName);
	}
}
