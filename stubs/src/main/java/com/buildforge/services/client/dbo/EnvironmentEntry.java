/*
 * Stand-in for the Build Forge Services Layer Java client (com.buildforge.services.*), which has no
 * served package. A single Build Forge server is kept in memory, whatever host and port are named.
 * EnvironmentEntry is one variable of an environment.
 */
package com.buildforge.services.client.dbo;

import com.buildforge.services.common.ServiceException;

import java.io.IOException;

public class EnvironmentEntry {

	private String environmentUuid;
	private String name;
	private String value;

	EnvironmentEntry(String environmentUuid, String name, String value) {
		this.environmentUuid = environmentUuid;
		this.name = name;
		this.value = value;
	}

	String getEnvironmentUuid() {
		return environmentUuid;
	}

	public String getName() {
		return name;
	}

	public String getParameterValue() {
		return value;
	}

	/**
	 * Changes the value here; update stores it on the server.
	 */
	public void setParameterValue(String value) {
		this.value = value;
	}

	public void update() throws IOException, ServiceException {
		Environment.update(this);
	}
}
