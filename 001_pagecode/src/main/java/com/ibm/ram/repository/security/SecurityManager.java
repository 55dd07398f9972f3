package com.ibm.ram.repository.security;

import com.ibm.ram.common.emf.UserStatus;
import com.ibm.ram.license.LicenseManager;
import com.ibm.ram.repository.configuration.ConfigurationManager;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.sdo.Entitlement;
import com.ibm.ram.repository.sdo.ResourceGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Signs users in and out of the repository. The user id comes from the servlet container's sign-in,
 * which checks the password: each id it signs in is a registered user of the repository. The user is
 * made on the first sign-in and kept while the server runs. Without an id the user is the anonymous
 * user. The repository administrator, who administers the console group, is the user named by the
 * setting <code>com.ibm.ram.repository.administrator</code>.
 */
public class SecurityManager {

	private static final Logger LOGGER = Logger.getLogger(SecurityManager.class);

	private static final SecurityManager manager = new SecurityManager();

	/**
	 * The setting that names the repository administrator's user id.
	 */
	private static final String ADMINISTRATOR_SETTING = "com.ibm.ram.repository.administrator"; //$NON-NLS-1$

	/**
	 * The group of the repository's administration (the console).
	 */
	private static final ResourceGroup consoleGroup = new ResourceGroup() {
		public String getName() {
			return "Repository administration"; //$NON-NLS-1$
		}
	};

	/**
	 * A user of the repository.
	 */
	private static class User implements IInternalUser, IUserInformation {
		private final int dbUserId;
		private final String uid;
		private final boolean anonymous;
		private final UserStatus userStatus;

		User(int dbUserId, String uid, boolean anonymous, UserStatus userStatus) {
			this.dbUserId = dbUserId;
			this.uid = uid;
			this.anonymous = anonymous;
			this.userStatus = userStatus;
		}

		public int getDBUserId() {
			return dbUserId;
		}

		public String getUid() {
			return uid;
		}

		public String getName() {
			return uid;
		}

		/**
		 * @return null: the container's sign-in holds no e-mail address.
		 */
		public String getEmail() {
			return null;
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

		/**
		 * The only entitlement there is: the repository administrator administers the console group.
		 */
		private boolean isEntitled(ResourceGroup group, Entitlement entitlement) {
			return !anonymous && group == consoleGroup && entitlement == Entitlement.ADMIN_LITERAL
					&& uid.equals(ConfigurationManager.getInstance().getProperty(ADMINISTRATOR_SETTING));
		}

		public void assertEntitled(ResourceGroup group, Entitlement entitlement) {
			if (!isEntitled(group, entitlement)) {
				throw new RAMEntitlementException(uid, entitlement.getValue(), "User " + uid //$NON-NLS-1$
						+ " does not have the entitlement " + entitlement + " in " + group.getName()); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}

		/**
		 * The console group is the only group there is.
		 */
		public ResourceGroup[] getEntitledGroups(Entitlement[] entitlements, boolean all) {
			int held = 0;
			for (Entitlement entitlement : entitlements) {
				if (isEntitled(consoleGroup, entitlement)) {
					held++;
				}
			}
			boolean entitled = all ? held == entitlements.length : held > 0;
			return entitled ? new ResourceGroup[] { consoleGroup } : new ResourceGroup[0];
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
	private final IUser anonymousUser = new User(0, ANONYMOUS_UID, true, UserStatus.CUSTOMIZED_LITERAL);

	/**
	 * The users made so far, by user id.
	 */
	private final Map<String, IUser> users = new HashMap<String, IUser>();

	/**
	 * The users made so far, in the order they were made: the user with number n is at n - 1.
	 */
	private final List<User> usersByNumber = new ArrayList<User>();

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
		IUser user = getUser(loginId);
		Integer count = logins.get(loginId);
		logins.put(loginId, Integer.valueOf(count == null ? 1 : count.intValue() + 1));
		LOGGER.debug("User " + loginId + " signed in"); //$NON-NLS-1$ //$NON-NLS-2$
		return user;
	}

	/**
	 * @return the group of the repository's administration (the console).
	 */
	public ResourceGroup getConsoleGroup() {
		return consoleGroup;
	}

	/**
	 * @return the registered user with the given id, made if the repository does not know him or her
	 *         yet.
	 */
	public synchronized IUser getUser(String uid) {
		IUser user = users.get(uid);
		if (user == null) {
			User made = new User(usersByNumber.size() + 1, uid, false, UserStatus.CUSTOMIZED_LITERAL);
			usersByNumber.add(made);
			users.put(uid, made);
			user = made;
		}
		return user;
	}

	/**
	 * @param dbUserId the number the repository knows the user by
	 * @return the user's details
	 * @throws IRepositoryAccess.UserNotFoundException if no user has the number
	 */
	public synchronized IUserInformation getUserInfo(int dbUserId) throws IRepositoryAccess.UserNotFoundException {
		if (dbUserId < 1 || dbUserId > usersByNumber.size()) {
			throw new IRepositoryAccess.UserNotFoundException("No user has the number " + dbUserId); //$NON-NLS-1$
		}
		return usersByNumber.get(dbUserId - 1);
	}

	/**
	 * @return the details of the user with the given id, or null if the repository does not know him
	 *         or her.
	 */
	public synchronized IUserInformation getUserInfo(String uid) {
		return (IUserInformation) users.get(uid);
	}

	/**
	 * @return the registered users whose id or name holds the text, in any case.
	 */
	public synchronized List<IUserInformation> findUsers(String text) {
		String term = text.toLowerCase(Locale.ENGLISH);
		List<IUserInformation> found = new ArrayList<IUserInformation>();
		for (User user : usersByNumber) {
			if (user.getUid().toLowerCase(Locale.ENGLISH).contains(term)
					|| user.getName().toLowerCase(Locale.ENGLISH).contains(term)) {
				found.add(user);
			}
		}
		return found;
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
