/*
 * Stand-in for the Build Forge Services Layer Java client (com.buildforge.services.*), which has no
 * served package. A single Build Forge server is kept in memory, whatever host and port are named.
 * Build is a run of a project. The builds fired are recorded, in order, in getFired.
 */
package com.buildforge.services.client.dbo;

import com.buildforge.services.client.api.APIClientConnection;
import com.buildforge.services.common.ServiceException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Build {

	private static final List<Build> FIRED = new ArrayList<Build>();

	/**
	 * A request to run a project.
	 */
	public static class Request {

		private APIClientConnection conn;
		private String projectUuid;
		private int level;

		public Request(APIClientConnection conn, String projectUuid) {
			this.conn = conn;
			this.projectUuid = projectUuid;
		}

		/**
		 * @param level the level of detail the build logs at
		 */
		public void setLevel(int level) {
			this.level = level;
		}
	}

	private String uuid = UUID.randomUUID().toString();
	private String tag;
	private String projectUuid;
	private int level;

	private Build(String tag, String projectUuid, int level) {
		this.tag = tag;
		this.projectUuid = projectUuid;
		this.level = level;
	}

	/**
	 * Starts a build of the requested project.
	 */
	public static Build fire(Request request) throws IOException, ServiceException {
		request.conn.checkAuthenticated();
		if (!Project.exists(request.projectUuid)) {
			throw new ServiceException("no such project: " + request.projectUuid); //$NON-NLS-1$
		}
		synchronized (FIRED) {
			Build build = new Build("BUILD_" + (FIRED.size() + 1), request.projectUuid, request.level); //$NON-NLS-1$
			FIRED.add(build);
			return build;
		}
	}

	/**
	 * @return a copy of the list of builds fired so far, oldest first
	 */
	public static List<Build> getFired() {
		synchronized (FIRED) {
			return new ArrayList<Build>(FIRED);
		}
	}

	public String getUuid() {
		return uuid;
	}

	public String getTag() {
		return tag;
	}

	public String getProjectUuid() {
		return projectUuid;
	}

	public int getLevel() {
		return level;
	}
}
