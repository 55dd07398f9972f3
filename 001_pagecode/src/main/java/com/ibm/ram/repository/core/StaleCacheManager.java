package com.ibm.ram.repository.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the records that tell the repository's servers that data changed or that work is asked for
 * (such as the synchronization of a connection, "com.ibm.wsrr.synchronize"), each under its name;
 * kept while the server runs.
 */
public class StaleCacheManager {

	/**
	 * The one instance for the server. Records live only as long as it does.
	 */
	private static final StaleCacheManager manager = new StaleCacheManager();

	/** the records as last marked, by name */
	private final Map<String, IRepositoryAccess.StaleData> records = new HashMap<String, IRepositoryAccess.StaleData>();

	private StaleCacheManager() {
	}

	public static StaleCacheManager getManager() {
		return manager;
	}

	/**
	 * @return a copy of the record under the name, to be changed and marked with
	 *         {@link #markStale(IRepositoryAccess.StaleData)}; a record never marked has version 0 and
	 *         no short data
	 */
	public synchronized IRepositoryAccess.StaleData getCurrentStaleData(String name) {
		IRepositoryAccess.StaleData stored = records.get(name);
		if (stored == null) {
			// An unknown name is given version 0, which markStale takes as never marked.
			return new IRepositoryAccess.StaleData(name, 0, null);
		}
		// A new object is returned, so changing it leaves the stored record as it is until
		// markStale.
		return new IRepositoryAccess.StaleData(name, stored.getVersion(), stored.getShortData());
	}

	/**
	 * Marks the record: its short data is kept and its version goes up by one.
	 * 
	 * @throws IRepositoryAccess.CollisionDetectedException if the record was marked since it was read;
	 *             it is kept as it is
	 */
	public synchronized void markStale(IRepositoryAccess.StaleData data) throws IRepositoryAccess.CollisionDetectedException {
		IRepositoryAccess.StaleData stored = records.get(data.getName());
		long version = stored == null ? 0 : stored.getVersion();
		// This is an optimistic check. For example, two callers both read version 3. The first
		// mark stores 4, and the second, still holding 3, gets the collision.
		if (data.getVersion() != version) {
			throw new IRepositoryAccess.CollisionDetectedException("The record " + data.getName() + " was marked since it was read"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// A new object is stored, so the caller's object is never the stored one.
		records.put(data.getName(), new IRepositoryAccess.StaleData(data.getName(), version + 1, data.getShortData()));
	}
}
