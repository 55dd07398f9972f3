package com.ibm.ram.license;

import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.security.IInternalUser;
import com.ibm.ram.repository.security.SecurityManager;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * The licences of the repository. No licence key is installed, so the server is of the standard
 * edition and no feature is licensed: every licence count is 0. The manager keeps the seats in use
 * (which user each web session holds a seat for) and, for the licence report, the peak use of each
 * day.
 */
public class LicenseManager {

	private static final Logger LOGGER = Logger.getLogger(LicenseManager.class);

	/**
	 * The editions of the server and the licences they offer.
	 */
	public enum Feature {
		/** the standard edition */
		standard,
		/** the enterprise edition */
		enterprise,
		/** a consumer licence assigned to a user (enterprise) */
		eeConsumerCAL,
		/** a licence assigned to a user that also lets the user publish */
		authorizedPublisherCAL,
		/** a consumer licence taken from a shared pool while signed in (enterprise) */
		eeConsumerFloatingCAL,
		/** a publisher licence taken from a shared pool while signed in (enterprise) */
		eePublisherFloatingCAL
	}

	/**
	 * A licence as an edition offers it.
	 */
	public static class FeatureId {
		private final Feature feature;
		private final String featureDisplayName;

		public FeatureId(Feature feature, String featureDisplayName) {
			this.feature = feature;
			this.featureDisplayName = featureDisplayName;
		}

		public Feature getFeature() {
			return feature;
		}

		/**
		 * @return the name to show for the licence.
		 */
		public String getFeatureDisplayName() {
			return featureDisplayName;
		}
	}

	/**
	 * For each edition, the licences it offers.
	 */
	public static final Map<Feature, Map<Feature, FeatureId>> FEATURE_IDS;
	static {
		// EnumMaps keyed by the edition, each inner map wrapped as unmodifiable, so the offers
		// cannot be changed after class loading.
		Map<Feature, Map<Feature, FeatureId>> ids = new EnumMap<Feature, Map<Feature, FeatureId>>(Feature.class);
		Map<Feature, FeatureId> standard = new EnumMap<Feature, FeatureId>(Feature.class);
		// The standard edition offers only authorizedPublisherCAL, so checkFeature refuses every
		// other feature with FeatureNotFoundException.
		standard.put(Feature.authorizedPublisherCAL, new FeatureId(Feature.authorizedPublisherCAL, "Authorized user license")); //$NON-NLS-1$
		ids.put(Feature.standard, Collections.unmodifiableMap(standard));
		Map<Feature, FeatureId> enterprise = new EnumMap<Feature, FeatureId>(Feature.class);
		enterprise.put(Feature.eeConsumerCAL, new FeatureId(Feature.eeConsumerCAL, "Authorized consumer license")); //$NON-NLS-1$
		enterprise.put(Feature.authorizedPublisherCAL, new FeatureId(Feature.authorizedPublisherCAL, "Authorized publisher license")); //$NON-NLS-1$
		enterprise.put(Feature.eeConsumerFloatingCAL, new FeatureId(Feature.eeConsumerFloatingCAL, "Floating consumer license")); //$NON-NLS-1$
		enterprise.put(Feature.eePublisherFloatingCAL, new FeatureId(Feature.eePublisherFloatingCAL, "Floating publisher license")); //$NON-NLS-1$
		ids.put(Feature.enterprise, Collections.unmodifiableMap(enterprise));
		FEATURE_IDS = Collections.unmodifiableMap(ids);
	}

	/**
	 * Thrown when the licence manager cannot answer, because it is not started.
	 */
	public static class LicenseManagerException extends Exception {
		private static final long serialVersionUID = 1L;

		public LicenseManagerException(String message) {
			super(message);
		}
	}

	/**
	 * The peak use of the server on one day: the most sessions holding a seat at once, and the most
	 * users holding them.
	 */
	public static class ServerSnapshot {
		private final String day;
		private int sessions;
		private int users;

		ServerSnapshot(String day) {
			this.day = day;
		}

		/**
		 * @return the day, as yyyy-MM-dd in the server's time zone.
		 */
		public String getDay() {
			return day;
		}

		public int getSessions() {
			return sessions;
		}

		public int getUsers() {
			return users;
		}

		/**
		 * Writes the snapshots as comma separated values, with a heading line.
		 */
		public static void toCSV(PrintWriter writer, Collection<ServerSnapshot> snapshots) {
			// One heading line, then one line per day. Day strings hold no comma, so no value is
			// quoted.
			writer.println("Day,Sessions,Users"); //$NON-NLS-1$
			for (ServerSnapshot snapshot : snapshots) {
				writer.println(snapshot.day + ',' + snapshot.sessions + ',' + snapshot.users);
			}
		}
	}

	private static LicenseManager manager;

	/**
	 * Session id (qualified by the web program) to the user id holding the seat.
	 */
	private final Map<String, String> seats = new HashMap<String, String>();

	/**
	 * The peak use by day, in order of the day.
	 */
	private final Map<String, ServerSnapshot> snapshots = new TreeMap<String, ServerSnapshot>();

	/**
	 * Volatile so that getAvailableLicenses, which reads it without the lock, sees initialize and
	 * release.
	 */
	private volatile boolean started;

	private LicenseManager() {
	}

	/**
	 * @return the licence manager, made on the first call.
	 */
	public static synchronized LicenseManager getManager() {
		// Synchronized on the class, so two first callers still get the same instance.
		if (manager == null) {
			manager = new LicenseManager();
		}
		return manager;
	}

	/**
	 * Starts the manager with no seat in use.
	 */
	public synchronized void initialize() {
		// Seats are cleared, but snapshots are kept, so the report still covers days before a
		// restart.
		seats.clear();
		started = true;
		LOGGER.info("No licence key is installed, so no feature is licensed"); //$NON-NLS-1$
	}

	/**
	 * Stops the manager, freeing all seats.
	 */
	public synchronized void release() {
		// Snapshots are not cleared, so the recorded peaks survive a stop.
		seats.clear();
		started = false;
	}

	/**
	 * @return the edition of the server: the standard edition, as no licence key is installed.
	 */
	public Feature getServerEdition() {
		// Fixed, so every feature check is against the standard edition's offers.
		return Feature.standard;
	}

	/**
	 * @return how many licences of the feature the server has: 0, as no licence key is installed.
	 * @throws LicenseKey.FeatureNotFoundException if the server's edition does not offer the feature
	 * @throws LicenseManagerException if the manager is not started
	 */
	public int getAvailableLicenses(Feature feature) throws LicenseKey.FeatureNotFoundException,
			LicenseManagerException {
		// Checked first, so an unstarted manager or an unoffered feature throws even though the
		// answer would be 0.
		checkFeature(feature);
		return 0;
	}

	/**
	 * @return how many users holding a seat now are assigned the feature.
	 * @throws LicenseKey.FeatureNotFoundException if the server's edition does not offer the feature
	 * @throws LicenseManagerException if the manager is not started
	 */
	public synchronized int getInuseLicenses(Feature feature) throws LicenseKey.FeatureNotFoundException,
			LicenseManagerException {
		checkFeature(feature);
		int inUse = 0;
		// Each user is counted once however many sessions hold a seat for them. One user in three
		// sessions counts 1.
		for (String uid : new HashSet<String>(seats.values())) {
			// The user must be an IInternalUser, or the cast throws ClassCastException.
			int dbUserId = ((IInternalUser) SecurityManager.getManager().getUser(uid)).getDBUserId();
			if (IRepositoryAccess.FACTORY.getInstance().isLicenseAssigned(dbUserId, feature)) {
				inUse++;
			}
		}
		return inUse;
	}

	private void checkFeature(Feature feature) throws LicenseKey.FeatureNotFoundException, LicenseManagerException {
		if (!started) {
			throw new LicenseManagerException("The license manager is not started"); //$NON-NLS-1$
		}
		// Looks up the offers of the server's edition, which is always standard here.
		if (!FEATURE_IDS.get(getServerEdition()).containsKey(feature)) {
			throw new LicenseKey.FeatureNotFoundException("The server's edition offers no license " + feature); //$NON-NLS-1$
		}
	}

	/**
	 * @return the peak use of each day a seat was taken or freed, oldest first.
	 */
	public synchronized Collection<ServerSnapshot> getServerSnapshots() {
		// A new list, but it holds the same snapshot objects, whose counts can still rise later
		// today.
		return new ArrayList<ServerSnapshot>(snapshots.values());
	}

	/**
	 * Sets the user who holds the seat of a session.
	 * 
	 * @param sessionId the session id qualified by the web program; null changes nothing
	 * @param uid the user id, or null to free the session's seat
	 * @return the user id that held the session's seat before, or null
	 */
	public synchronized String setUseridForSession(String sessionId, String uid) {
		// A null session id records no use either.
		if (sessionId == null) {
			return null;
		}
		// Freeing returns the user that held the seat, and setting returns the user replaced.
		// Freeing an unknown session returns null but still records use.
		String previous = (uid == null) ? seats.remove(sessionId) : seats.put(sessionId, uid);
		// Recorded on every change, freeing too, so a day with only frees still gets a snapshot.
		recordUse();
		return previous;
	}

	/**
	 * Raises today's peaks to the seats in use now.
	 */
	private void recordUse() {
		// The day in the server's default time zone. yyyy-MM-dd sorts as text in day order, so the
		// TreeMap keeps days oldest first.
		String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date()); //$NON-NLS-1$
		ServerSnapshot snapshot = snapshots.get(day);
		if (snapshot == null) {
			snapshot = new ServerSnapshot(day);
			snapshots.put(day, snapshot);
		}
		Set<String> users = new HashSet<String>(seats.values());
		// Peaks only rise, and the two are kept apart. Three sessions of one user, then two
		// sessions of two users, give 3 sessions and 2 users for the day.
		snapshot.sessions = Math.max(snapshot.sessions, seats.size());
		snapshot.users = Math.max(snapshot.users, users.size());
	}
}
