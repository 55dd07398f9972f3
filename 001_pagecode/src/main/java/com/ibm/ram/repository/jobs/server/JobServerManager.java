package com.ibm.ram.repository.jobs.server;

import org.apache.log4j.Logger;

/**
 * Runs the repository's background job servers (index builders, subscriptions). The manager is made
 * on first use; the web program's start-up makes none, so until some code asks for it there are no
 * job servers to stop.
 */
public class JobServerManager {

	private static final Logger LOGGER = Logger.getLogger(JobServerManager.class);

	private static JobServerManager instance;

	/**
	 * This is read and written only under the instance's lock.
	 */
	private boolean stopped = false;

	private JobServerManager() {
	}

	/**
	 * @return true if the manager was made.
	 */
	public static synchronized boolean isInstanceCreated() {
		// This lets shutdown check without making a manager.
		return instance != null;
	}

	/**
	 * @return the manager, made on the first call.
	 */
	public static synchronized JobServerManager getInstance() {
		if (instance == null) {
			instance = new JobServerManager();
		}
		return instance;
	}

	/**
	 * Stops the job servers.
	 */
	public synchronized void stopServers() {
		// Only the first call logs. The flag is never reset, so a stopped manager stays stopped.
		if (!stopped) {
			stopped = true;
			LOGGER.info("Job servers stopped"); //$NON-NLS-1$
		}
	}
}
