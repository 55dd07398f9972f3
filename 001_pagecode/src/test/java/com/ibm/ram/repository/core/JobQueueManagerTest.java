/*
 * Checks that only one job at a time runs under a singleton job name. While the first job runs, a
 * second job with that name is handed the first one and cannot be started.
 */
package com.ibm.ram.repository.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JobQueueManagerTest {

	@Test
	public void singletonJobIsRefusedWhileItRuns() throws Exception {
		JobQueueManager mgr = JobQueueManager.getManager();
		// The name ends in System.nanoTime(), so each run gets a name that no earlier job has
		// used.
		String name = "test.singleton." + System.nanoTime(); //$NON-NLS-1$
		IRepositoryAccess.Job first = mgr.createEmptyJob(name);
		assertNull(first.queueSingletonJob());
		mgr.startJob(first);
		assertTrue(first.isActiveAndRunning());

		IRepositoryAccess.Job second = mgr.createEmptyJob(name);
		assertSame(first, second.queueSingletonJob());
		// Passes 3 hours as the time span and expects the running first job back.
		IRepositoryAccess.Job found = mgr.getSingletonJob(name, 3, IRepositoryAccess.JobTimeUnit.hours);
		assertSame(first, found);
		assertTrue(found.isActiveAndRunning());
		try {
			mgr.startJob(second);
			throw new AssertionError("a job not queued was started"); //$NON-NLS-1$
		} catch (IRepositoryAccess.JobCollisionDetectedException expected) {
		}

		// After queueJob the first job no longer runs, but getSingletonJob still returns it for
		// the name.
		first.queueJob();
		assertFalse(first.isActiveAndRunning());
		assertSame(first, mgr.getSingletonJob(name, 3, IRepositoryAccess.JobTimeUnit.hours));
	}
}
