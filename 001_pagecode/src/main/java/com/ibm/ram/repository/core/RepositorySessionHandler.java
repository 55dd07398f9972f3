package com.ibm.ram.repository.core;

import com.ibm.ram.cache.Cache;
import com.ibm.ram.internal.common.util.SessionHandler;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.storage.StorageAccess;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The session data of the thread for a web program (WAR): besides the locale and time zone, the web
 * session the thread serves, its current user and extensions that code on the thread can look up by
 * class. The data of a session request is set by {@link #startSessionRequest(String)} and put back as it
 * was by {@link #endSessionRequest(SessionState)}.
 */
public class RepositorySessionHandler extends SessionHandler {

	/**
	 * The data of the thread before a session request started, given back to
	 * {@link RepositorySessionHandler#endSessionRequest(SessionState)}.
	 */
	public static class SessionState {
		private final String sessionId;
		private final IUser currentUser;
		private final Map<Class<?>, Object> extensions;

		SessionState(String sessionId, IUser currentUser, Map<Class<?>, Object> extensions) {
			this.sessionId = sessionId;
			this.currentUser = currentUser;
			this.extensions = extensions;
		}
	}

	private final String warId;
	private String sessionId;
	private IUser currentUser;
	private Map<Class<?>, Object> extensions = new HashMap<Class<?>, Object>();

	private RepositorySessionHandler(String warId) {
		this.warId = warId;
	}

	private RepositorySessionHandler(String warId, SessionHandler from) {
		super(from);
		this.warId = warId;
	}

	/**
	 * Returns the thread's handler for the given web program, making and setting it on the thread if
	 * the thread has none for it (the locale of a plain handler on the thread is kept).
	 */
	public static RepositorySessionHandler getRepositorySessionHandler(String warId) {
		SessionHandler current = primGetSessionHandler();
		// An existing handler is reused only for the same web program. A handler of another web
		// program on this thread is replaced.
		if (current instanceof RepositorySessionHandler && ((RepositorySessionHandler) current).warId.equals(warId)) {
			return (RepositorySessionHandler) current;
		}
		// The copy constructor carries over the data of the handler already on the thread. Session
		// id, user and extensions start empty.
		RepositorySessionHandler s = (current == null) ? new RepositorySessionHandler(warId) : new RepositorySessionHandler(warId, current);
		setSessionHandler(s);
		return s;
	}

	/**
	 * @return the thread's handler, or null if the thread serves no web program.
	 */
	public static RepositorySessionHandler getRepositorySessionHandler() {
		SessionHandler current = primGetSessionHandler();
		return (current instanceof RepositorySessionHandler) ? (RepositorySessionHandler) current : null;
	}

	/**
	 * Starts serving a request of the given web session: the session id is set, with no current user
	 * and no extensions yet.
	 * 
	 * @param id the session id, or null for a request without a session
	 * @return the data before, to hand to {@link #endSessionRequest(SessionState)}
	 */
	public SessionState startSessionRequest(String id) {
		// The state holds the old extension map itself. A fresh map is set below, so extensions
		// set during this request do not reach the outer one, and nested requests are put back in
		// order.
		SessionState state = new SessionState(sessionId, currentUser, extensions);
		sessionId = id;
		currentUser = null;
		extensions = new HashMap<Class<?>, Object>();
		return state;
	}

	/**
	 * Ends serving a session request, putting back the data from before it.
	 * 
	 * @param state what {@link #startSessionRequest(String)} returned; null (no request was started)
	 *            changes nothing
	 */
	public void endSessionRequest(SessionState state) {
		// Given a null state, the data of the current request is left as it is.
		if (state != null) {
			sessionId = state.sessionId;
			currentUser = state.currentUser;
			extensions = state.extensions;
		}
	}

	/**
	 * @return the id of the web session served, or null.
	 */
	public String getSessionId() {
		return sessionId;
	}

	/**
	 * @return the id of the web session served qualified by the web program's id, so that it is unique
	 *         across web programs; null if there is no session.
	 */
	public String getSessionWARId() {
		// For example, web program "ram" and session "abc" give "ram:abc".
		return (sessionId == null) ? null : warId + ':' + sessionId;
	}

	/**
	 * @return the cache of the web program served
	 */
	public Cache getCache() {
		return Cache.getCache(warId);
	}

	public IUser getCurrentUser() {
		return currentUser;
	}

	public void setCurrentUser(IUser user) {
		currentUser = user;
	}

	/**
	 * @return the extension set for the class during this request, or null.
	 */
	public Object getExtension(Class<?> key) {
		return extensions.get(key);
	}

	/**
	 * Sets an extension for the rest of this request.
	 */
	public void setExtension(Class<?> key, Object extension) {
		extensions.put(key, extension);
	}

	/**
	 * Deletes the data kept for the web session served: its temporary folder.
	 */
	public void deleteSessionData() {
		// Without a session nothing is deleted, so no folder of another request is touched.
		if (sessionId != null) {
			File folder = sessionTempFolder();
			if (folder.exists()) {
				StorageAccess.deleteTempDirectory(folder, false);
			}
		}
	}

	/**
	 * @return the folder of the temporary files of the session served, made if it is not there;
	 *         {@link #deleteSessionData()} deletes it
	 */
	public File getSessionTempFolder() {
		File folder = sessionTempFolder();
		// mkdirs does nothing when the folder already exists, so repeated calls are fine.
		folder.mkdirs();
		return folder;
	}

	/**
	 * @return the folder of the temporary files of the session served, named after the web program
	 *         and the session.
	 */
	private File sessionTempFolder() {
		// For example, web program "ram" and session "abc" give the folder "ram-abc" under the
		// temporary directory.
		return new File(StorageAccess.getTempDirectory(), warId + '-' + sessionId);
	}
}
