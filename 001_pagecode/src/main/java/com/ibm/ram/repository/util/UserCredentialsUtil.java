package com.ibm.ram.repository.util;

import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.UserSynchronizeWarningException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The credentials users keep for reading the URLs of the artifacts the repository caches, each
 * under an id the user's pages name it by; kept while the server runs.
 */
public class UserCredentialsUtil {

	/**
	 * Created when the class loads. The map is guarded by the synchronized methods.
	 */
	public static final UserCredentialsUtil INSTANCE = new UserCredentialsUtil();

	/**
	 * A user name and password for reading URLs.
	 */
	public static class UserCredential {
		/**
		 * All fields are final, so a credential never changes once it is made.
		 */
		private final String id;
		private final String credentialName;
		private final String username;
		private final String password;

		UserCredential(String id, String credentialName, String username, String password) {
			this.id = id;
			this.credentialName = credentialName;
			this.username = username;
			this.password = password;
		}

		public String getId() {
			return id;
		}

		/**
		 * @return the name the user gave the credentials
		 */
		public String getCredentialName() {
			return credentialName;
		}

		public String getUsername() {
			return username;
		}

		public String getPassword() {
			return password;
		}
	}

	/** the credentials, by user id */
	private final Map<String, List<UserCredential>> credentials = new HashMap<String, List<UserCredential>>();

	private UserCredentialsUtil() {
	}

	/**
	 * Stores an empty list for any user asked about, even by a read. Callers must hold the lock.
	 */
	private List<UserCredential> list(IUser user) {
		List<UserCredential> list = credentials.get(user.getUid());
		if (list == null) {
			list = new ArrayList<UserCredential>();
			credentials.put(user.getUid(), list);
		}
		return list;
	}

	/**
	 * @return the user's credentials, in the order they were saved
	 */
	public synchronized List<UserCredential> getCredentials(IUser user) {
		// A copy, so callers cannot change the stored list. The credentials in it are shared.
		return new ArrayList<UserCredential>(list(user));
	}

	/**
	 * @return the user's credentials with the id, or null
	 */
	public synchronized UserCredential getCredential(IUser user, String id) {
		for (UserCredential credential : list(user)) {
			// The first credential with an equal id wins. saveCredentials keeps ids unique per
			// user.
			if (credential.getId().equals(id)) {
				return credential;
			}
		}
		return null;
	}

	/**
	 * Saves credentials in place of the user's credentials with the same id, or as new ones.
	 * 
	 * @throws IRepositoryAccess.CollisionDetectedException never: the credentials are kept in memory
	 * @throws UserSynchronizeWarningException never: the credentials are kept in memory
	 * @return the credentials saved
	 */
	public synchronized UserCredential saveCredentials(IUser user, String id, String name, String username,
			String password) throws IRepositoryAccess.CollisionDetectedException, UserSynchronizeWarningException {
		// An existing id is replaced in place, so the credential keeps its position in the order.
		UserCredential saved = new UserCredential(id, name, username, password);
		List<UserCredential> list = list(user);
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getId().equals(id)) {
				list.set(i, saved);
				return saved;
			}
		}
		list.add(saved);
		return saved;
	}

	/**
	 * Removes the user's credentials with the id, if any.
	 * 
	 * @see #saveCredentials(IUser, String, String, String, String)
	 */
	public synchronized void removeCredentials(IUser user, String id) throws IRepositoryAccess.CollisionDetectedException,
			UserSynchronizeWarningException {
		// An unknown id gives remove(null), which changes nothing. The lock is reentrant, so the
		// nested call is allowed.
		list(user).remove(getCredential(user, id));
	}
}
