/*
 * Keeps the connections and their query configurations in two static maps for as long as the
 * server runs, so every instance of the service shares them. Every method locks the class object,
 * either as a static synchronized method or with a synchronized block on it, so stores, reads and
 * deletes never interleave. Objects go in and come out only as copies, so a caller's later edits
 * reach the store only by storing again. A query configuration belongs to a connection through its
 * problems-configuration id, which equals the connection's id, and deleting a connection drops its
 * queries too.
 */
package com.ibm.ram.problems.admin;

import com.ibm.ram.problems.ProblemException;
import com.ibm.ram.repository.sdo.ResourceGroup;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The connections and query configurations, kept while the server runs. They are stored and handed
 * out as copies.
 */
public class ProblemsAdminServiceImpl implements ProblemTrackingAdminService {

	/** the connections, by id */
	private static final Map<Integer, ProblemTrackingRepoConfig> repoConfigs = new LinkedHashMap<Integer, ProblemTrackingRepoConfig>();

	/** the query configurations, by id */
	private static final Map<Integer, ProblemTrackingQueryConfig> queryConfigs = new LinkedHashMap<Integer, ProblemTrackingQueryConfig>();

	/**
	 * Last id given to a connection: it starts at 0, so the first connection gets 1, and it only
	 * grows, so a deleted connection's id is never given out again.
	 */
	private static int lastRepoId;

	/**
	 * Last id given to a query configuration, counted apart from the connection ids.
	 */
	private static int lastQueryId;

	/**
	 * Stores a connection: a new one (id -1) gets an id, an existing one is replaced.
	 * 
	 * @param checkOCC true to refuse replacing a connection changed since the config was read
	 * @return a copy of the connection as stored
	 * @throws ProblemException if the connection to replace is not there, or was changed since
	 */
	public static synchronized ProblemTrackingRepoConfig storeDefectRepoConfig(ProblemTrackingRepoConfig config,
			boolean checkOCC) throws ProblemException {
		// The copy, not the caller's object, gets the id and version and goes into the map, so a
		// new config passed in keeps id -1.
		ProblemTrackingRepoConfig stored = copy(config);
		if (config.getId() == -1) {
			stored.setId(++lastRepoId);
			stored.version = 1;
		} else {
			ProblemTrackingRepoConfig old = repoConfigs.get(Integer.valueOf(config.getId()));
			if (old == null) {
				throw new ProblemException("There is no connection " + config.getId()); //$NON-NLS-1$
			}
			// Optimistic check. A config read at version 3, when another store has since made the
			// stored one 4, is refused; with checkOCC false it is stored anyway, as version 5.
			if (checkOCC && old.version != config.version) {
				throw new ProblemException("The connection " + old.getName() + " was changed since it was read"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			stored.version = old.version + 1;
		}
		// Putting an existing key keeps its place in the LinkedHashMap, so listings stay in the
		// order connections were first stored.
		repoConfigs.put(Integer.valueOf(stored.getId()), stored);
		return copy(stored);
	}

	public ProblemTrackingRepoConfig[] fetchAllProblemTrackingRepoConfigs(ResourceGroup group) {
		synchronized (ProblemsAdminServiceImpl.class) {
			List<ProblemTrackingRepoConfig> list = new ArrayList<ProblemTrackingRepoConfig>();
			for (ProblemTrackingRepoConfig config : repoConfigs.values()) {
				// Only connections of the given community are listed, each as its own copy.
				if (config.getTeamId() == group.getId()) {
					list.add(copy(config));
				}
			}
			return list.toArray(new ProblemTrackingRepoConfig[list.size()]);
		}
	}

	public ProblemTrackingRepoConfig fetchProblemTrackingRepoConfigById(int id) throws ProblemException {
		synchronized (ProblemsAdminServiceImpl.class) {
			ProblemTrackingRepoConfig config = repoConfigs.get(Integer.valueOf(id));
			if (config == null) {
				throw new ProblemException("There is no connection " + id); //$NON-NLS-1$
			}
			return copy(config);
		}
	}

	public void deleteRepo(ResourceGroup group, ProblemTrackingRepoConfig config) {
		synchronized (ProblemsAdminServiceImpl.class) {
			ProblemTrackingRepoConfig stored = repoConfigs.get(Integer.valueOf(config.getId()));
			// A connection that is not stored, or that belongs to another community, is left alone
			// and no error is raised.
			if (stored == null || stored.getTeamId() != group.getId()) {
				return;
			}
			repoConfigs.remove(Integer.valueOf(config.getId()));
			// Removing through the iterator is the way to drop entries while walking the map's
			// values; each query pointing at the removed connection goes.
			for (Iterator<ProblemTrackingQueryConfig> i = queryConfigs.values().iterator(); i.hasNext();) {
				if (i.next().getProblemsConfigId() == config.getId()) {
					i.remove();
				}
			}
		}
	}

	public ProblemsConfig fetchProblemsConfigById(int id) throws IOException, ClassNotFoundException {
		synchronized (ProblemsAdminServiceImpl.class) {
			ProblemTrackingRepoConfig config = repoConfigs.get(Integer.valueOf(id));
			if (config == null) {
				return null;
			}
			List<ProblemTrackingQueryConfig> queries = new ArrayList<ProblemTrackingQueryConfig>();
			for (ProblemTrackingQueryConfig query : queryConfigs.values()) {
				if (query.getProblemsConfigId() == id) {
					queries.add(query.createWorkingCopy());
				}
			}
			// The problems configuration takes the connection's id, and its queries keep the map's
			// order.
			return new ProblemsConfig(id, copy(config), queries.toArray(new ProblemTrackingQueryConfig[queries.size()]));
		}
	}

	public ProblemTrackingQueryConfig fetchProblemTrackingQueryConfigById(ProblemsConfig config, int id)
			throws IOException, ClassNotFoundException {
		synchronized (ProblemsAdminServiceImpl.class) {
			ProblemTrackingQueryConfig query = queryConfigs.get(Integer.valueOf(id));
			// A query of another problems configuration gives null, the same as a missing one.
			if (query == null || query.getProblemsConfigId() != config.getId()) {
				return null;
			}
			return query.createWorkingCopy();
		}
	}

	public void storeProblemQueryConfigChanges(ProblemTrackingQueryConfig config) throws ProblemException {
		synchronized (ProblemsAdminServiceImpl.class) {
			// The query's connection must be stored before the query can be.
			if (!repoConfigs.containsKey(Integer.valueOf(config.getProblemsConfigId()))) {
				throw new ProblemException("There is no problems configuration " + config.getProblemsConfigId()); //$NON-NLS-1$
			}
			// Id -1 means a new query; any other id must already be stored.
			if (config.getId() != -1 && !queryConfigs.containsKey(Integer.valueOf(config.getId()))) {
				throw new ProblemException("There is no query configuration " + config.getId()); //$NON-NLS-1$
			}
			ProblemTrackingQueryConfig stored;
			try {
				stored = config.createWorkingCopy();
			} catch (Exception e) {
				throw new ProblemException("The query configuration could not be stored", e); //$NON-NLS-1$
			}
			if (stored.getId() == -1) {
				// The new id is set on both the stored copy and the caller's config, so the caller
				// can refer to the query afterwards; nothing is returned.
				stored.setId(++lastQueryId);
				config.setId(stored.getId());
			}
			queryConfigs.put(Integer.valueOf(stored.getId()), stored);
		}
	}

	/**
	 * @return a deep copy of the connection
	 */
	private static ProblemTrackingRepoConfig copy(ProblemTrackingRepoConfig config) {
		// The copy's checked IOException and ClassNotFoundException become IllegalStateException,
		// so callers declare neither.
		try {
			return (ProblemTrackingRepoConfig) ProblemTrackingQueryConfig.copy((Serializable) config);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
