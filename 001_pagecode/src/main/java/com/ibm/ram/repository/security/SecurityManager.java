package com.ibm.ram.repository.security;

import com.ibm.ram.common.emf.UserStatus;
import com.ibm.ram.license.LicenseManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Signs users in and out of the repository. The user id comes from the servlet container's sign-in,
 * which checks the password: each id it signs in is a registered user of the repository. The user is
 * made on the first sign-in and kept while the server runs. Without an id the user is the anonymous
 * user.
 */
public class SecurityManager {

	private static final Logger LOGGER = Logger.getLogger(SecurityManager.class);

	private static final SecurityManager manager = new SecurityManager();

	/**
	 * A user of the repository.
	 */
	private static class User implements IUser {
		private final String uid;
		private final boolean anonymous;
		private final UserStatus userStatus;

		User(String uid, boolean anonymous, UserStatus userStatus) {
			this.uid = uid;
			this.anonymous = anonymous;
			this.userStatus = userStatus;
		}

		public String getUid() {
			return uid;
		}

		public String getName() {
			return uid;
		}

		public boolean isAnonymous() {
			return anonymous;
		}

		public boolean isRegistered() {
			return !anonymous;
		}

		public UserStatus getUserStatus() {
			return userStatus;
		}

		public String toString() {
			return uid;
		}
	}

	/**
	 * The user id of the anonymous user.
	 */
	private static final String ANONYMOUS_UID = "anonymous"; //$NON-NLS-1$

	/**
	 * The anonymous user: there is nothing for him to set up.
	 */
	private final IUser anonymousUser = new User(ANONYMOUS_UID, true, UserStatus.CUSTOMIZED_LITERAL);

	/**
	 * The users made so far, by user id.
	 */
	private final Map<String, IUser> users = new HashMap<String, IUser>();

	/**
	 * How many sign-ins each signed-in user has (one per session that holds the user).
	 */
	private final Map<String, Integer> logins = new HashMap<String, Integer>();

	public static SecurityManager getManager() {
		return manager;
	}

	/**
	 * Starts the licence manager.
	 */
	public static void initializeLicenseManager() {
		LicenseManager.getManager().initialize();
	}

	/**
	 * Stops the licence manager.
	 */
	public static void releaseLicenseManager() {
		LicenseManager.getManager().release();
	}

	/**
	 * Signs a user in.
	 * 
	 * @param loginId the id the container signed in, or null for the anonymous user
	 * @return the user; the container's login holds the user's details.
	 */
	public synchronized IUser loginUser(String loginId) {
		if (loginId == null) {
			return anonymousUser;
		}
		IUser user = users.get(loginId);
		if (user == null) {
			user = new User(loginId, false, UserStatus.CUSTOMIZED_LITERAL);
			users.put(loginId, user);
		}
		Integer count = logins.get(loginId);
		logins.put(loginId, Integer.valueOf(count == null ? 1 : count.intValue() + 1));
		LOGGER.debug("User " + loginId + " signed in"); //$NON-NLS-1$ //$NON-NLS-2$
		return user;
	}

	/**
	 * Signs one sign-in of the user out; the anonymous user is never signed in.
	 */
	public void logoutUser(IUser user) {
		if (!user.isAnonymous()) {
			logoutUser(user.getUid());
		}
	}

	/**
	 * Signs one sign-in of the user with the given id out. An id that is not signed in is ignored.
	 */
	public synchronized void logoutUser(String uid) {
		Integer count = logins.get(uid);
		if (count != null) {
			if (count.intValue() > 1) {
				logins.put(uid, Integer.valueOf(count.intValue() - 1));
			} else {
				logins.remove(uid);
			}
			LOGGER.debug("User " + uid + " signed out"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
