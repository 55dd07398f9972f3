package com.ibm.ram.repository.jobs;

import com.ibm.ram.repository.core.IRepositoryAccess;

/**
 * The long running job that migrates the stored assets to the format of this version, queued as
 * the singleton job <code>com.ibm.ram.migrate.assets.longrunning.job</code>. The repository, held
 * in memory, holds only assets of this version, so it is never queued.
 */
public class MigrateAssetsLongRunningJob {

	/**
	 * The unit of the time after which the running job is stale if it has not reported.
	 */
	public static final IRepositoryAccess.JobTimeUnit STALL_INTERVAL_TYPE = IRepositoryAccess.JobTimeUnit.hours;
}
