package com.ibm.ram.repository.core;

/**
 * The queue of the repository's background jobs. No job is queued in this build.
 */
public class JobQueueManager {

	private static final JobQueueManager manager = new JobQueueManager();

	public static JobQueueManager getManager() {
		return manager;
	}

	/**
	 * @param name the name of a job of which one runs at a time
	 * @param stallInterval how many units of time the running job may go without reporting before
	 *            it is stale
	 * @return the job queued under the name, or null if none is: none is queued here
	 */
	public IRepositoryAccess.Job getSingletonJob(String name, int stallInterval, IRepositoryAccess.JobTimeUnit stallIntervalType) {
		return null;
	}
}
