package com.ibm.ram.repository.security;

import com.ibm.ram.common.util.ClosableIterator;
import com.ibm.ram.repository.configuration.ConfigurationManager;
import com.ibm.ram.repository.core.CoreMessages;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.sdo.BindingType;
import com.ibm.ram.repository.sdo.Entitlement;
import com.ibm.ram.repository.sdo.ResourceGroup;
import com.ibm.ram.repository.sdo.UserGroup;
import com.ibm.ram.repository.security.CustomUserInformationFactory.CustomGroupInformation;
import com.ibm.ram.repository.security.CustomUserInformationFactory.CustomUserInformation;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The user directory beside the container's sign-in: the container's realm file, named by the
 * setting <code>com.ibm.ram.user.realm</code> (a relative name is taken from the folder the server
 * runs in). Without the setting, or when the file is not there, there is none and the users and
 * their details are the users the repository knows ({@link SecurityManager}).
 */
public class CustomUserInformationManager {

	private static final Logger LOGGER = Logger.getLogger(CustomUserInformationManager.class);

	/**
	 * The setting that names the realm file.
	 */
	private static final String REALM_SETTING = "com.ibm.ram.user.realm"; //$NON-NLS-1$

	/**
	 * The directory of the realm file last named, and that file.
	 */
	private static CustomUserInformationFactory factory;
	/**
	 * Kept beside factory so that a directory is made anew only when the configured file changes.
	 */
	private static File factoryRealm;

	/**
	 * @return true if a user directory is configured.
	 */
	public static boolean isValidCustomUserInformation() {
		// Reads the setting and checks the file on each call, like every other method here.
		return getCustomUserFactory() != null;
	}

	/**
	 * @return the user directory, or null if none is configured
	 */
	public static synchronized CustomUserInformationFactory getCustomUserFactory() {
		// The setting is read on every call, so a change to it takes effect without a restart.
		String name = ConfigurationManager.getInstance().getProperty(REALM_SETTING);
		if (name == null || name.trim().length() == 0) {
			return null;
		}
		// Made absolute so that a relative name is fixed to the folder the server runs in before
		// it is compared.
		File realm = new File(name.trim()).getAbsoluteFile();
		// A missing file gives null but keeps the last directory made. If the same file comes
		// back, that directory is used again.
		if (!realm.isFile()) {
			return null;
		}
		// The method is synchronized, so two callers never make two directories for one change of
		// file.
		if (!realm.equals(factoryRealm)) {
			factory = new RealmUserInformationFactory(realm);
			factoryRealm = realm;
			LOGGER.info("The user directory is the realm file " + realm); //$NON-NLS-1$
		}
		return factory;
	}

	/**
	 * @return the directory's user with the id, or null if there is no directory or it has no such user
	 */
	public static CustomUserInformation getUserInfoByUID(String uid) {
		CustomUserInformationFactory directory = getCustomUserFactory();
		return directory == null ? null : directory.getUserInfoByUID(uid);
	}

	/**
	 * Takes a user's details from the directory. The directory holds none beyond the user's id, so
	 * nothing changes; it is checked that the directory still has the user.
	 * 
	 * @param info the directory's user, or null if the directory has none with the user's id
	 * @throws UserSynchronizeWarningException if the directory does not have the user
	 */
	public static void updateUser(IUser user, CustomUserInformation info) throws UserSynchronizeWarningException {
		// Only the directory's having the user is checked; nothing is taken from info.
		if (info == null) {
			throw new UserSynchronizeWarningException(MessageFormat.format(
					CoreMessages.getString("user_not_in_directory"), new Object[] { user.getUid() })); //$NON-NLS-1$
		}
	}

	/**
	 * Checks each user the repository knows against the directory (see
	 * {@link #updateUser(IUser, CustomUserInformation)}); nothing is checked without a directory.
	 * 
	 * @param job the running job the update is done under
	 * @throws IRepositoryAccess.JobCollisionDetectedException if the job no longer runs
	 * @throws UserSynchronizeWarningException for the first user the directory does not have, once
	 *             all users are checked
	 */
	public static void updateAllRAMUserInformation(IUser updater, IRepositoryAccess.Job job)
			throws IRepositoryAccess.JobCollisionDetectedException, UserSynchronizeWarningException {
		// Only administrators of the console group may run this, and the check comes before
		// anything is read.
		updater.assertEntitled(SecurityManager.getManager().getConsoleGroup(), Entitlement.ADMIN_LITERAL);
		CustomUserInformationFactory directory = getCustomUserFactory();
		if (directory == null) {
			return;
		}
		// The loop keeps going past missing users so that every user is checked and logged; only
		// the first warning is thrown.
		UserSynchronizeWarningException first = null;
		// The empty text is used here to reach every user the repository knows.
		for (IUserInformation info : SecurityManager.getManager().findUsers("")) { //$NON-NLS-1$
			// Checked before each user, so a stopped job ends the run at once and any warning
			// collected so far is not thrown.
			assertRunning(job);
			try {
				updateUser(SecurityManager.getManager().getUser(info.getUid()), directory.getUserInfoByUID(info.getUid()));
			} catch (UserSynchronizeWarningException e) {
				LOGGER.warn(e.getMessage());
				if (first == null) {
					first = e;
				}
			}
		}
		if (first != null) {
			throw first;
		}
	}

	/**
	 * Takes anew the members of each user group bound to a group of the directory (see
	 * {@link #updateRAMGroup(IUser, UserGroupInstance, CustomGroupInformation, Collection)}) and
	 * stores them; nothing is taken without a directory.
	 * 
	 * @param job the running job the update is done under
	 * @return what could not be matched
	 * @throws IRepositoryAccess.JobCollisionDetectedException if the job no longer runs
	 */
	public static Collection<UserSynchronizeWarningException> updateAllRAMUserGroups(IUser updater, IRepositoryAccess.Job job)
			throws IRepositoryAccess.JobCollisionDetectedException {
		updater.assertEntitled(SecurityManager.getManager().getConsoleGroup(), Entitlement.ADMIN_LITERAL);
		Collection<UserSynchronizeWarningException> warnings = new ArrayList<UserSynchronizeWarningException>();
		CustomUserInformationFactory directory = getCustomUserFactory();
		if (directory == null) {
			return warnings;
		}
		IRepositoryAccess access = IRepositoryAccess.FACTORY.getInstance();
		for (ResourceGroup community : access.getResourceGroups()) {
			List<UserGroup> stored;
			try {
				stored = access.getResourceGroup(community.getId(), true).getUsergroups();
			} catch (IRepositoryAccess.ResourceGroupNotFoundException e) {
				continue; // deleted meanwhile
			}
			for (UserGroup userGroup : stored) {
				// Only user groups bound to the registry and holding a binding id are taken from
				// the directory; the others are left alone.
				if (userGroup.getBindingType() != BindingType.REGISTRY_LITERAL || userGroup.getBindingId() == null) {
					continue;
				}
				assertRunning(job);
				try {
					UserGroupInstance group = SecurityManager.getManager().getUserGroup(userGroup.getId());
					// A group the directory no longer has adds a warning and keeps its members.
					// The group is still stored.
					updateRAMGroup(updater, group, directory.getGroupInfoByID(group.getBindingId()), warnings);
					// Stores the members that updateRAMGroup set. A collision becomes a warning,
					// and the other groups go on.
					group.update(updater);
				} catch (IRepositoryAccess.UserGroupNotFoundException e) {
					// deleted meanwhile
				} catch (IRepositoryAccess.CollisionDetectedException e) {
					warnings.add(new UserSynchronizeWarningException(e.getMessage()));
				}
			}
		}
		return warnings;
	}

	private static void assertRunning(IRepositoryAccess.Job job) throws IRepositoryAccess.JobCollisionDetectedException {
		if (!job.isActiveAndRunning()) {
			throw new IRepositoryAccess.JobCollisionDetectedException("The job is no longer running"); //$NON-NLS-1$
		}
	}

	/**
	 * @param max the most groups handed out: reading one more throws
	 *            {@link CustomUserInformationFactory.MaximumResultsHitException}
	 * @return the directory's groups whose name holds the text (none without a directory)
	 */
	public static ClosableIterator<CustomGroupInformation> searchGroups(String text, final int max) {
		CustomUserInformationFactory directory = getCustomUserFactory();
		// Without a directory, the empty list gives an iterator that ends at once.
		final List<CustomGroupInformation> found = directory == null ? new ArrayList<CustomGroupInformation>()
				: directory.searchGroups(text);
		return new ClosableIterator<CustomGroupInformation>() {
			private final Iterator<CustomGroupInformation> iterator = found.iterator();
			private int read;

			public boolean hasNext() {
				return iterator.hasNext();
			}

			public CustomGroupInformation next() {
				// read counts the calls to next(), so with max 2 the third call throws even though
				// hasNext() is still true; with max 0 the first call throws.
				if (read++ >= max) {
					throw new CustomUserInformationFactory.MaximumResultsHitException();
				}
				return iterator.next();
			}

			public void remove() {
				throw new UnsupportedOperationException();
			}

			// Returns itself, so the groups can be gone through only once.
			public Iterator<CustomGroupInformation> iterator() {
				return this;
			}

			public void close() {
				// nothing to free
			}
		};
	}

	/**
	 * Makes a user group's members those of a group of the directory; the repository is made to know
	 * each of them.
	 * 
	 * @param ramUser the user who changes the user group
	 * @param info the directory's group, or null if the directory no longer has it: the members then
	 *            stay as they are
	 * @param warnings where to add what could not be matched, or null for a new collection
	 * @return the warnings
	 */
	public static Collection<UserSynchronizeWarningException> updateRAMGroup(IUser ramUser, UserGroupInstance group,
			CustomGroupInformation info, Collection<UserSynchronizeWarningException> warnings) {
		// A null collection is replaced by a new one, and that one is returned.
		if (warnings == null) {
			warnings = new ArrayList<UserSynchronizeWarningException>();
		}
		if (info == null) {
			warnings.add(new UserSynchronizeWarningException(MessageFormat.format(
					CoreMessages.getString("group_not_in_directory"), new Object[] { group.getBindingId() }))); //$NON-NLS-1$
			return warnings;
		}
		// Each member is looked up before the members are set, so the repository knows every one
		// of them first.
		for (String uid : info.getUserIds()) {
			SecurityManager.getManager().getUser(uid);
		}
		// This only sets the members on the instance. The caller stores them, as
		// updateAllRAMUserGroups does with update.
		group.setUsers(info.getUserIds());
		LOGGER.info("User " + ramUser.getUid() + " took the members of the user group " + group.getName() //$NON-NLS-1$ //$NON-NLS-2$
				+ " from the directory group " + info.getGroupName()); //$NON-NLS-1$
		return warnings;
	}
}
