package com.ibm.ram.repository.core;

import java.util.HashMap;
import java.util.Map;

/**
 * The queue of the repository's background jobs, kept in memory: at most one job under a name,
 * waiting or running.
 */
public class JobQueueManager {

	private static final JobQueueManager manager = new JobQueueManager();

	/**
	 * The jobs queued, by name.
	 */
	private final Map<String, QueuedJob> jobs = new HashMap<String, QueuedJob>();

	public static JobQueueManager getManager() {
		return manager;
	}

	/**
	 * @param name the name of a job of which one runs at a time
	 * @param stallInterval how many units of time the running job may go without reporting before
	 *            it is stale
	 * @return the job queued under the name, or null if none is
	 */
	public synchronized IRepositoryAccess.Job getSingletonJob(String name, int stallInterval, IRepositoryAccess.JobTimeUnit stallIntervalType) {
		QueuedJob job = jobs.get(name);
		if (job != null) {
			// Long factors keep the product from overflowing int; 2 hours gives 7,200,000 ms.
			job.stallMillis = stallInterval * 60L * 60L * 1000L; // the only unit is hours
		}
		return job;
	}

	/**
	 * @return a new job under the name, not yet queued
	 */
	public IRepositoryAccess.Job createEmptyJob(String name) {
		return new QueuedJob(name);
	}

	/**
	 * Marks the job queued under its name as running.
	 * 
	 * @throws IRepositoryAccess.JobCollisionDetectedException if it is not the job queued under its name
	 */
	public synchronized void startJob(IRepositoryAccess.Job job) throws IRepositoryAccess.JobCollisionDetectedException {
		// Only jobs made by createEmptyJob can be cast here.
		QueuedJob queued = (QueuedJob) job;
		// Compared by identity: a job that was never queued also counts as a collision.
		if (jobs.get(queued.name) != queued) {
			throw new IRepositoryAccess.JobCollisionDetectedException("Another job is queued under " + queued.name); //$NON-NLS-1$
		}
		queued.active = true;
		queued.started = System.currentTimeMillis();
	}

	private class QueuedJob implements IRepositoryAccess.Job {
		private final String name;
		private boolean active;
		private long started;
		/**
		 * Until a stall interval is set, the job never turns stale.
		 */
		private long stallMillis = Long.MAX_VALUE;

		QueuedJob(String name) {
			this.name = name;
		}

		public boolean isActive() {
			// Locks the manager so reads see what startJob wrote under that lock.
			synchronized (JobQueueManager.this) {
				return active;
			}
		}

		public boolean isStale() {
			synchronized (JobQueueManager.this) {
				return active && System.currentTimeMillis() - started > stallMillis;
			}
		}

		public String getServerName() {
			return null;
		}

		public boolean isActiveAndRunning() {
			return isActive() && !isStale();
		}

		public IRepositoryAccess.Job queueSingletonJob() {
			synchronized (JobQueueManager.this) {
				QueuedJob queued = jobs.get(name);
				// Returns the other job holding the name; re-queuing this same job succeeds with
				// null.
				if (queued != null && queued != this) {
					return queued;
				}
				jobs.put(name, this);
				return null;
			}
		}

		public void queueJob() throws IRepositoryAccess.JobCollisionDetectedException {
			synchronized (JobQueueManager.this) {
				QueuedJob queued = jobs.get(name);
				if (queued != null && queued != this) {
					throw new IRepositoryAccess.JobCollisionDetectedException("Another job is queued under " + name); //$NON-NLS-1$
				}
				// A re-queued job waits again until startJob marks it running.
				active = false;
				jobs.put(name, this);
			}
		}
	}
}
