package com.ibm.ram.repository.security;

import com.ibm.ram.repository.configuration.ConfigurationManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps which user each web session belongs to, so that one user cannot hold more sessions at once
 * than the setting <code>com.ibm.ram.session.max.per.user</code> allows (0 or unset: no limit).
 */
public class SessionStatusManager {

	private static final String MAX_SESSIONS_SETTING = "com.ibm.ram.session.max.per.user"; //$NON-NLS-1$

	private static final SessionStatusManager instance = new SessionStatusManager();

	/**
	 * Session id to user id.
	 */
	private final Map<String, String> sessions = new HashMap<String, String>();

	public static SessionStatusManager getInstance() {
		return instance;
	}

	/**
	 * Counts a session for a user.
	 * 
	 * @return false if the user already holds as many sessions as allowed; the session is then not
	 *         counted.
	 */
	public synchronized boolean addSession(String uid, String sessionId) {
		// A session already counted for this user is accepted again without counting it twice or
		// checking the limit, so repeated calls for one session cost nothing.
		if (uid.equals(sessions.get(sessionId))) {
			return true;
		}
		// The limit is read on every call, so a changed setting applies to the next session
		// counted.
		Number max = ConfigurationManager.getInstance().getNumberProperty(MAX_SESSIONS_SETTING);
		if (max != null && max.intValue() > 0) {
			int held = 0;
			for (String holder : sessions.values()) {
				if (uid.equals(holder)) {
					held++;
				}
			}
			// With a limit of 2, a user holding 2 sessions is refused a third.
			if (held >= max.intValue()) {
				return false;
			}
		}
		// A session id counted for another user is moved to this user here.
		sessions.put(sessionId, uid);
		return true;
	}

	/**
	 * Counts a session under the new id the container gave it (it may not be counted).
	 */
	public synchronized void changeSessionId(String oldSessionId, String newSessionId) {
		String uid = sessions.remove(oldSessionId);
		if (uid != null) {
			sessions.put(newSessionId, uid);
		}
	}

	/**
	 * Stops counting a session (it may not be counted).
	 */
	public synchronized void removeSession(String sessionId) {
		sessions.remove(sessionId);
	}
}
