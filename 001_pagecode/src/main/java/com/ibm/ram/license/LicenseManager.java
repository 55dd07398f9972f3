package com.ibm.ram.license;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The licences of the repository. No licence key is installed, so no feature is licensed. The
 * manager keeps the seats in use: which user each web session holds a seat for.
 */
public class LicenseManager {

	private static final Logger LOGGER = Logger.getLogger(LicenseManager.class);

	private static LicenseManager manager;

	/**
	 * Session id (qualified by the web program) to the user id holding the seat.
	 */
	private final Map<String, String> seats = new HashMap<String, String>();

	private LicenseManager() {
	}

	/**
	 * @return the licence manager, made on the first call.
	 */
	public static synchronized LicenseManager getManager() {
		if (manager == null) {
			manager = new LicenseManager();
		}
		return manager;
	}

	/**
	 * Starts the manager with no seat in use.
	 */
	public synchronized void initialize() {
		seats.clear();
		LOGGER.info("No licence key is installed, so no feature is licensed"); //$NON-NLS-1$
	}

	/**
	 * Stops the manager, freeing all seats.
	 */
	public synchronized void release() {
		seats.clear();
	}

	/**
	 * Sets the user who holds the seat of a session.
	 * 
	 * @param sessionId the session id qualified by the web program; null changes nothing
	 * @param uid the user id, or null to free the session's seat
	 * @return the user id that held the session's seat before, or null
	 */
	public synchronized String setUseridForSession(String sessionId, String uid) {
		if (sessionId == null) {
			return null;
		}
		if (uid == null) {
			return seats.remove(sessionId);
		}
		return seats.put(sessionId, uid);
	}
}
