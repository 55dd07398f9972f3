package com.ibm.ram.repository.security;

import com.ibm.ram.internal.common.util.ActivityTypes;
import com.ibm.ram.repository.audit.ActivityManager;
import com.ibm.ram.common.emf.UserStatus;
import com.ibm.ram.license.LicenseManager;
import com.ibm.ram.repository.configuration.ConfigurationManager;
import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.core.CoreMessages;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.sdo.Entitlement;
import com.ibm.ram.repository.sdo.RAMDataRoot;
import com.ibm.ram.repository.sdo.RepositoryRole;
import com.ibm.ram.repository.sdo.ResourceGroup;
import com.ibm.ram.repository.sdo.SDOFactory;
import com.ibm.ram.repository.sdo.UserGroup;
import com.ibm.ram.repository.sdo.UserGroup_Role;
import com.ibm.ram.repository.sdo.UserGroup_User;
import com.ibm.ram.repository.sdo.util.SDOUtility;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Signs users in and out of the repository. The user id comes from the servlet container's sign-in,
 * which checks the password: each id it signs in is a registered user of the repository. The user is
 * made on the first sign-in and kept while the server runs. Without an id the user is the anonymous
 * user. The repository administrator, who administers the console group and every community, is the
 * user named by the setting <code>com.ibm.ram.repository.administrator</code>.
 * <p>
 * The communities (groups of the repository), their roles and user groups, and the roles users hold
 * are kept by the repository ({@link IRepositoryAccess}). A user has an entitlement in a community if
 * a role he or she holds there gives it: a role held himself or herself, through one of his or her
 * user groups, or held by the pseudo-users {@link #ANY_USER_UID} (anyone) and, for a signed-in user,
 * {@link #REGISTERED_USER_UID} (every registered user).
 */
public class SecurityManager {

	private static final Logger LOGGER = Logger.getLogger(SecurityManager.class);

	/**
	 * The one instance; getManager returns it.
	 */
	private static final SecurityManager manager = new SecurityManager();

	/**
	 * The setting that names the repository administrator's user id.
	 */
	private static final String ADMINISTRATOR_SETTING = "com.ibm.ram.repository.administrator"; //$NON-NLS-1$

	/**
	 * The setting that names the domain of the users' e-mail addresses.
	 */
	private static final String EMAIL_DOMAIN_SETTING = "com.ibm.ram.user.email.domain"; //$NON-NLS-1$

	/**
	 * The number of the group of the repository's administration (the console). The repository's
	 * communities are numbered from 1.
	 */
	private static final int CONSOLE_GROUP_ID = 0;

	/**
	 * The group of the repository's administration (the console).
	 */
	private static final ResourceGroup consoleGroup = SDOFactory.eINSTANCE.createResourceGroup();

	static {
		// The console group is made in memory and never stored in the repository, so repository
		// look-ups of number 0 find nothing.
		consoleGroup.setId(CONSOLE_GROUP_ID);
		consoleGroup.setName("Repository administration"); //$NON-NLS-1$
	}

	/**
	 * The user id of the pseudo-user that stands for anyone, signed in or not: the roles it holds are
	 * held by every user.
	 */
	public static final String ANY_USER_UID = "ram.anyuser"; //$NON-NLS-1$

	/**
	 * The user id of the pseudo-user that stands for every signed-in user: the roles it holds are
	 * held by each of them.
	 */
	public static final String REGISTERED_USER_UID = "ram.registereduser"; //$NON-NLS-1$

	/**
	 * The names of the roles each community is made with: its administrators, the administrators of
	 * its forums, and its users.
	 */
	private static final String ROLE_ADMINISTRATOR = "Administrator"; //$NON-NLS-1$
	private static final String ROLE_FORUM_ADMINISTRATOR = "Forum Administrator"; //$NON-NLS-1$
	private static final String ROLE_USER = "User"; //$NON-NLS-1$

	/**
	 * Thrown when a community cannot be created or changed as asked: its message tells why.
	 */
	public static class InvalidCommunityParameters extends Exception {
		private static final long serialVersionUID = 1L;

		public InvalidCommunityParameters(String message) {
			super(message);
		}
	}

	/**
	 * A user of the repository.
	 */
	private static class User implements IInternalUser, IUserInformation {
		/**
		 * For a made user this is his or her place in usersByNumber plus 1; for the anonymous user
		 * it is 0.
		 */
		private final int dbUserId;
		private final String uid;
		private final boolean anonymous;
		private UserStatus userStatus;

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

		public String getName(Locale locale) {
			return SDOUtility.getTranslatedUserName(getDBUser(), locale);
		}

		public String getLoginid() {
			return uid;
		}

		/**
		 * @return the repository's record of the user; the anonymous user has none kept, so his is
		 *         made.
		 */
		public com.ibm.ram.repository.sdo.User getDBUser() {
			// The anonymous user's record is made afresh at each call, with number 0, so changes
			// to it are not kept.
			if (anonymous) {
				com.ibm.ram.repository.sdo.User record = SDOFactory.eINSTANCE.createUser();
				record.setId(dbUserId);
				record.setUserid(uid);
				record.setName(uid);
				return record;
			}
			try {
				// getUser stores each user it makes, so a missing record is an inner error and
				// becomes an IllegalStateException.
				return IRepositoryAccess.FACTORY.getInstance().getUser(dbUserId).getUsers().get(0);
			} catch (IRepositoryAccess.UserNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}

		/**
		 * The container's sign-in holds no e-mail address: a user's address is the user id at the
		 * domain that the setting com.ibm.ram.user.email.domain names.
		 * 
		 * @return null if the setting names no domain
		 */
		public String getEmail() {
			String domain = ConfigurationManager.getInstance().getProperty(EMAIL_DOMAIN_SETTING);
			return (anonymous || domain == null || domain.trim().length() == 0) ? null : uid + '@' + domain.trim();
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

		public void setUserStatus(UserStatus status) {
			this.userStatus = status;
		}

		/**
		 * @return true for the repository administrator
		 */
		private boolean isAdministrator() {
			// The setting is read at each call, so a change takes effect at once. While it is
			// unset, no user is the administrator.
			return !anonymous && uid.equals(ConfigurationManager.getInstance().getProperty(ADMINISTRATOR_SETTING));
		}

		/**
		 * In the console group, only the repository administrator is entitled, to administer it. In a
		 * community, the repository administrator has every entitlement; another user has those that
		 * the roles he or she holds there give.
		 */
		public boolean isEntitled(ResourceGroup group, Entitlement entitlement) {
			// The console test comes before the administrator test, so even the administrator
			// holds only the ADMIN entitlement in the console group.
			if (group.getId() == CONSOLE_GROUP_ID) {
				return entitlement == Entitlement.ADMIN_LITERAL && isAdministrator();
			}
			if (isAdministrator()) {
				return true;
			}
			// These roles include those of the pseudo-users, so a role given to anyone counts
			// here.
			for (RepositoryRole role : getManager().getRolesInGroup(this, group.getId())) {
				if (role.isEntitled(entitlement)) {
					return true;
				}
			}
			return false;
		}

		public void assertEntitled(ResourceGroup group, Entitlement entitlement) {
			if (!isEntitled(group, entitlement)) {
				String message = "User " + uid + " does not have the entitlement " + entitlement + " in " + group.getName(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				// in a community the user may ask for the entitlement; not in the console group
				throw group.getId() == CONSOLE_GROUP_ID ? new RAMEntitlementException(uid, entitlement.getValue(), message)
						: new RAMCommunityEntitlementException(uid, entitlement.getValue(), message, group);
			}
		}

		/**
		 * @return of the console group and the communities, those that give the entitlements
		 */
		public ResourceGroup[] getEntitledGroups(Entitlement[] entitlements, boolean all) {
			// The console group comes first, then the communities in the repository's order; the
			// result keeps that order.
			List<ResourceGroup> candidates = new ArrayList<ResourceGroup>();
			candidates.add(consoleGroup);
			candidates.addAll(IRepositoryAccess.FACTORY.getInstance().getResourceGroups());
			List<ResourceGroup> found = new ArrayList<ResourceGroup>();
			for (ResourceGroup group : candidates) {
				int held = 0;
				for (Entitlement entitlement : entitlements) {
					if (isEntitled(group, entitlement)) {
						held++;
					}
				}
				// With all, an empty array of entitlements gives every group (0 held equals 0
				// asked for); without all, it gives none.
				if (all ? held == entitlements.length : held > 0) {
					found.add(group);
				}
			}
			return found.toArray(new ResourceGroup[found.size()]);
		}

		public ResourceGroup[] getEntitledGroups(Entitlement entitlement) {
			return getEntitledGroups(new Entitlement[] { entitlement }, true);
		}

		/**
		 * Every signed-in user finds assets (the asset's own permissions are checked when it is
		 * read); another entitlement is the one the user has in the asset's community.
		 */
		public boolean isEntitled(IAsset asset, Entitlement entitlement) {
			if (isAdministrator()) {
				return true;
			}
			// Any signed-in user may find assets whatever roles he or she holds in the asset's
			// community.
			if (entitlement == Entitlement.SEARCH_ASSET_LITERAL) {
				return !anonymous;
			}
			// An asset with no community gives no other entitlement to anyone but the
			// administrator.
			return asset.getGroup() != null && isEntitled(asset.getGroup(), entitlement);
		}

		public void assertEntitled(IAsset asset, Entitlement entitlement) {
			if (!isEntitled(asset, entitlement)) {
				throw new RAMAssetEntitlementException(uid, entitlement.getValue(), "User " + uid //$NON-NLS-1$
						+ " does not have the entitlement " + entitlement + " on the asset " + asset.getName(), asset); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}

		/**
		 * @return null: the user may submit assets of every type the community offers
		 */
		public String[] getValidTypesForCreate(ResourceGroup group) {
			return null;
		}

		public boolean isRepositoryUser() {
			return !anonymous;
		}

		public ResourceGroup[] getMemberGroups() {
			// The set drops community numbers found twice and keeps the order: communities of the
			// user's own roles first, then those of the user groups.
			Set<Integer> groupIds = new LinkedHashSet<Integer>();
			for (RepositoryRole role : getExplicitRoles()) {
				groupIds.add(Integer.valueOf(role.getResourceGroupId()));
			}
			for (UserGroup userGroup : getUserGroups()) {
				groupIds.add(Integer.valueOf(userGroup.getResourceGroupId()));
			}
			List<ResourceGroup> groups = new ArrayList<ResourceGroup>();
			for (Integer groupId : groupIds) {
				try {
					groups.add(IRepositoryAccess.FACTORY.getInstance().getResourceGroup(groupId.intValue()).getResourceGroups().get(0));
				} catch (IRepositoryAccess.ResourceGroupNotFoundException e) {
					// deleted meanwhile
				}
			}
			return groups.toArray(new ResourceGroup[groups.size()]);
		}

		public RepositoryRole[] getExplicitRoles() {
			// The anonymous user has no stored record, so he holds no roles himself.
			if (anonymous) {
				return new RepositoryRole[0];
			}
			try {
				List<RepositoryRole> roles = IRepositoryAccess.FACTORY.getInstance().getUser(dbUserId).getRepositoryRoles();
				return roles.toArray(new RepositoryRole[roles.size()]);
			} catch (IRepositoryAccess.UserNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}

		/**
		 * The roles users hold are not secret: any user may ask.
		 */
		public RepositoryRole[] getExplicitRolesInGroup(IUser requester, ResourceGroup group) {
			List<RepositoryRole> found = new ArrayList<RepositoryRole>();
			for (RepositoryRole role : getExplicitRoles()) {
				if (role.getResourceGroupId() == group.getId()) {
					found.add(role);
				}
			}
			return found.toArray(new RepositoryRole[found.size()]);
		}

		public RepositoryRole[] getUserGroupRoles() {
			List<RepositoryRole> found = new ArrayList<RepositoryRole>();
			for (UserGroup userGroup : getUserGroups()) {
				// The roles of every user group of the user, in any community.
				for (UserGroup_Role held : userGroup.getUsergroupRoles()) {
					found.add(held.getRepositoryrole());
				}
			}
			return found.toArray(new RepositoryRole[found.size()]);
		}

		public UserGroup[] getUserGroups() {
			List<UserGroup> found = new ArrayList<UserGroup>();
			for (UserGroup_User membership : getDBUser().getUsergroupUsers()) {
				found.add(membership.getUserGroup());
			}
			return found.toArray(new UserGroup[found.size()]);
		}

		public void updateGroupRoles(IUser updater, ResourceGroup group, RepositoryRole[] roles) {
			// The check comes before the change, so a refusal leaves the roles as they were.
			updater.assertEntitled(group, Entitlement.ADMIN_LITERAL);
			int[] roleIds = new int[roles.length];
			for (int i = 0; i < roles.length; i++) {
				roleIds[i] = roles[i].getId();
			}
			// removeGroupRoles passes the roles to keep, so the list given here is the user's
			// whole set in the community.
			setRoles(group.getId(), roleIds);
			LOGGER.info("User " + updater.getUid() + " set the roles of " + uid + " in the community " + group.getName()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		public void removeGroupRoles(IUser updater, RepositoryRole[] roles) {
			// The roles are sorted by community, so each community is checked and written once.
			// For example, roles 5 and 6 of community 2 and role 9 of community 3 give two writes.
			Map<Integer, List<Integer>> removedByGroup = new LinkedHashMap<Integer, List<Integer>>();
			for (RepositoryRole role : roles) {
				List<Integer> removed = removedByGroup.get(Integer.valueOf(role.getResourceGroupId()));
				if (removed == null) {
					removed = new ArrayList<Integer>();
					removedByGroup.put(Integer.valueOf(role.getResourceGroupId()), removed);
				}
				removed.add(Integer.valueOf(role.getId()));
			}
			for (Map.Entry<Integer, List<Integer>> entry : removedByGroup.entrySet()) {
				ResourceGroup group;
				try {
					group = IRepositoryAccess.FACTORY.getInstance().getResourceGroup(entry.getKey().intValue()).getResourceGroups().get(0);
				} catch (IRepositoryAccess.ResourceGroupNotFoundException e) {
					continue; // deleted with its roles
				}
				// Each community is checked on its own: a refusal in a later one leaves the
				// earlier ones changed.
				updater.assertEntitled(group, Entitlement.ADMIN_LITERAL);
				List<Integer> kept = new ArrayList<Integer>();
				for (RepositoryRole held : getExplicitRolesInGroup(updater, group)) {
					// A role to remove that the user does not hold changes nothing.
					if (!entry.getValue().contains(Integer.valueOf(held.getId()))) {
						kept.add(Integer.valueOf(held.getId()));
					}
				}
				int[] roleIds = new int[kept.size()];
				for (int i = 0; i < roleIds.length; i++) {
					roleIds[i] = kept.get(i).intValue();
				}
				setRoles(group.getId(), roleIds);
				LOGGER.info("User " + updater.getUid() + " removed roles of " + uid + " in the community " + group.getName()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}

		private void setRoles(int groupId, int[] roleIds) {
			if (anonymous) {
				// The anonymous user has no stored record to give roles to.
				throw new IllegalArgumentException("The anonymous user holds no roles himself"); //$NON-NLS-1$
			}
			try {
				IRepositoryAccess.FACTORY.getInstance().setUserRoles(dbUserId, groupId, roleIds);
			} catch (IRepositoryAccess.ResourceGroupNotFoundException e) {
				throw new IllegalArgumentException(e.getMessage(), e);
			}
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
			// The anonymous user is not counted in logins.
			return anonymousUser;
		}
		// getUser comes first, so the user is made and stored before the sign-in is counted and
		// recorded.
		IUser user = getUser(loginId);
		Integer count = logins.get(loginId);
		logins.put(loginId, Integer.valueOf(count == null ? 1 : count.intValue() + 1));
		LOGGER.debug("User " + loginId + " signed in"); //$NON-NLS-1$ //$NON-NLS-2$
		ActivityManager.getInstance().recordActivity(ActivityTypes.METRIC_TYPE_USER_LOGGED_IN, user, null);
		return user;
	}

	/**
	 * @return the group of the repository's administration (the console).
	 */
	public ResourceGroup getConsoleGroup() {
		return consoleGroup;
	}

	/**
	 * @return the users who administer the repository: the repository administrator
	 */
	public IUser[] getConsoleAdminUsers() {
		return new IUser[] { getUser(ConfigurationManager.getInstance().getProperty(ADMINISTRATOR_SETTING)) };
	}

	/**
	 * @return the user with the given id as the repository knows him or her now
	 * @throws IRepositoryAccess.UserNotFoundException if the repository does not know the user
	 */
	public synchronized IUser getUserUpdate(String uid) throws IRepositoryAccess.UserNotFoundException {
		// Only users made since the server started are found; this method never makes one.
		IUser user = users.get(uid);
		if (user == null) {
			throw new IRepositoryAccess.UserNotFoundException("No user has the id " + uid); //$NON-NLS-1$
		}
		return user;
	}

	/**
	 * @return the registered user with the given id, made if the repository does not know him or her
	 *         yet.
	 */
	public synchronized IUser getUser(String uid) {
		IUser user = users.get(uid);
		if (user == null) {
			// The number is the list's size plus 1, so the first user gets 1 and none clashes with
			// the anonymous user's 0.
			User made = new User(usersByNumber.size() + 1, uid, false, UserStatus.CUSTOMIZED_LITERAL);
			usersByNumber.add(made);
			users.put(uid, made);
			// The user is stored at once, so reading the repository by his or her number finds the
			// record.
			IRepositoryAccess.FACTORY.getInstance().addUser(record(made));
			user = made;
		}
		return user;
	}

	/**
	 * @return the repository's record of a user, with his or her details
	 */
	private static com.ibm.ram.repository.sdo.User record(User user) {
		com.ibm.ram.repository.sdo.User record = SDOFactory.eINSTANCE.createUser();
		record.setId(user.getDBUserId());
		record.setUserid(user.getUid());
		record.setName(user.getName());
		record.setEmail(user.getEmail());
		return record;
	}

	/**
	 * @param dbUserId the number the repository knows the user by
	 * @return the user's details
	 * @throws IRepositoryAccess.UserNotFoundException if no user has the number
	 */
	public synchronized IUserInformation getUserInfo(int dbUserId) throws IRepositoryAccess.UserNotFoundException {
		// 0 (the anonymous user) and numbers not yet given throw.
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
		// Every value in users is a User, which is an IUserInformation, so the cast holds.
		return (IUserInformation) users.get(uid);
	}

	/**
	 * @param user the repository's record of a user
	 * @return the user's details
	 */
	public IUserInformation getUserInfo(com.ibm.ram.repository.sdo.User user) {
		return getUserInfo(user.getUserid());
	}

	/**
	 * @return what the repository tells about the user group with the number
	 * @throws IRepositoryAccess.UserGroupNotFoundException if no user group has the number
	 */
	public IUserGroupInformation getUserGroupInfo(int id) throws IRepositoryAccess.UserGroupNotFoundException {
		return getUserGroupInfo(IRepositoryAccess.FACTORY.getInstance().getUserGroup(id).getUsergroups().get(0));
	}

	/**
	 * @param group the repository's record of a user group
	 */
	public IUserGroupInformation getUserGroupInfo(UserGroup group) {
		return new UserGroupInformation(group);
	}

	/**
	 * @return the registered users whose id or name holds the text, in any case.
	 */
	public synchronized List<IUserInformation> findUsers(String text) {
		String term = text.toLowerCase(Locale.ENGLISH);
		List<IUserInformation> found = new ArrayList<IUserInformation>();
		for (User user : usersByNumber) {
			// The pseudo-users stand for groups of people, so they are not offered as users.
			if (isPseudoUser(user.getUid())) {
				continue;
			}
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
			// Each session's sign-out takes one off the count; at the last the entry is removed,
			// so signed-out ids do not stay in the map.
			if (count.intValue() > 1) {
				logins.put(uid, Integer.valueOf(count.intValue() - 1));
			} else {
				logins.remove(uid);
			}
			LOGGER.debug("User " + uid + " signed out"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * @return true for the ids of the pseudo-users, who stand for anyone or every registered user
	 */
	private static boolean isPseudoUser(String uid) {
		return ANY_USER_UID.equals(uid) || REGISTERED_USER_UID.equals(uid);
	}

	/**
	 * @return the roles a user holds in a community: himself or herself, through his or her user
	 *         groups, and as anyone (and as a registered user, when signed in)
	 */
	private List<RepositoryRole> getRolesInGroup(User user, int groupId) {
		// Holders: the user, the registered pseudo-user, and the anyone pseudo-user; the anonymous
		// user counts only as anyone. getUser makes and stores each pseudo-user on first use.
		List<Integer> holders = new ArrayList<Integer>();
		if (!user.isAnonymous()) {
			holders.add(Integer.valueOf(user.getDBUserId()));
			holders.add(Integer.valueOf(((User) getUser(REGISTERED_USER_UID)).getDBUserId()));
		}
		holders.add(Integer.valueOf(((User) getUser(ANY_USER_UID)).getDBUserId()));
		List<RepositoryRole> roles = new ArrayList<RepositoryRole>();
		for (Integer holder : holders) {
			RAMDataRoot root;
			try {
				root = IRepositoryAccess.FACTORY.getInstance().getUser(holder.intValue());
			} catch (IRepositoryAccess.UserNotFoundException e) {
				throw new IllegalStateException(e);
			}
			// A copy, so adding the user-group roles does not change the list the repository
			// returned.
			List<RepositoryRole> held = new ArrayList<RepositoryRole>(root.getRepositoryRoles());
			for (UserGroup_User membership : root.getUsers().get(0).getUsergroupUsers()) {
				for (UserGroup_Role role : membership.getUserGroup().getUsergroupRoles()) {
					held.add(role.getRepositoryrole());
				}
			}
			// A role held two ways is listed twice; isEntitled needs only one.
			for (RepositoryRole role : held) {
				if (role.getResourceGroupId() == groupId) {
					roles.add(role);
				}
			}
		}
		return roles;
	}

	/**
	 * @return true for the group of the repository's administration (the console), which is not one of
	 *         the communities
	 */
	public static boolean isRepositoryCommunity(int groupId) {
		return groupId == CONSOLE_GROUP_ID;
	}

	/**
	 * @return the roles of a community (none for the console group or a community that is gone)
	 */
	public RepositoryRole[] getRoles(ResourceGroup group) {
		try {
			// The console group is not stored, so it lands in the not-found case and has no roles.
			List<RepositoryRole> roles = IRepositoryAccess.FACTORY.getInstance().getResourceGroup(group.getId()).getRepositoryRoles();
			return roles.toArray(new RepositoryRole[roles.size()]);
		} catch (IRepositoryAccess.ResourceGroupNotFoundException e) {
			return new RepositoryRole[0];
		}
	}

	/**
	 * Creates a community with its roles (administrators, forum administrators, users); the given
	 * users are made its administrators.
	 * 
	 * @param creator the user who creates it: the repository administrator
	 * @param adminUids the ids of the users who administer the community
	 * @return the community
	 * @throws InvalidCommunityParameters if the name is empty or another community has it
	 * @throws RAMEntitlementException if the creator is not the repository administrator
	 */
	public synchronized ResourceGroup createGroup(IUser creator, String name, String description, String[] adminUids)
			throws InvalidCommunityParameters {
		// Only the repository administrator holds ADMIN in the console group.
		creator.assertEntitled(consoleGroup, Entitlement.ADMIN_LITERAL);
		ResourceGroup group = SDOFactory.eINSTANCE.createResourceGroup();
		// The name is trimmed before the check, so " A " clashes with a community named "a".
		group.setName(name == null ? null : name.trim());
		group.setDescription(description);
		checkGroup(group);
		RepositoryRole admin = role(ROLE_ADMINISTRATOR, Entitlement.ADMIN_LITERAL, Entitlement.FORUM_ADMIN_LITERAL,
				Entitlement.CREATE_ASSET_LITERAL, Entitlement.SEARCH_ASSET_LITERAL);
		admin.setAdmin(true);
		RepositoryRole forumAdmin = role(ROLE_FORUM_ADMINISTRATOR, Entitlement.FORUM_ADMIN_LITERAL);
		RepositoryRole user = role(ROLE_USER, Entitlement.CREATE_ASSET_LITERAL, Entitlement.SEARCH_ASSET_LITERAL);
		// The community and its roles are stored before the administrators are given the
		// Administrator role.
		IRepositoryAccess.FACTORY.getInstance().addResourceGroup(group, new RepositoryRole[] { admin, forumAdmin, user });
		for (String adminUid : adminUids) {
			// The creator passed the console check as repository administrator, so he or she also
			// passes the ADMIN check in the community. Each listed user's roles there become just
			// the Administrator role.
			getUser(adminUid).updateGroupRoles(creator, group, new RepositoryRole[] { admin });
		}
		LOGGER.info("User " + creator.getUid() + " created the community " + group.getName()); //$NON-NLS-1$ //$NON-NLS-2$
		return group;
	}

	private static RepositoryRole role(String name, Entitlement... entitlements) {
		RepositoryRole role = SDOFactory.eINSTANCE.createRepositoryRole();
		role.setName(name);
		for (Entitlement entitlement : entitlements) {
			role.getEntitlements().add(entitlement);
		}
		return role;
	}

	/**
	 * @throws InvalidCommunityParameters if the group's name is empty or another community has it (in
	 *             any case)
	 */
	private static void checkGroup(ResourceGroup group) throws InvalidCommunityParameters {
		if (group.getName() == null || group.getName().trim().length() == 0) {
			throw new InvalidCommunityParameters(CoreMessages.getString("community_name_required")); //$NON-NLS-1$
		}
		for (ResourceGroup other : IRepositoryAccess.FACTORY.getInstance().getResourceGroups()) {
			// Skipping a community with the same number lets modifyGroup keep a community's own
			// name.
			if (other.getId() != group.getId() && other.getName().trim().equalsIgnoreCase(group.getName().trim())) {
				throw new InvalidCommunityParameters(MessageFormat.format(
						CoreMessages.getString("community_name_exists"), new Object[] { group.getName() })); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Writes back a community's name and description.
	 * 
	 * @param modifier the user who changes it: he or she must administer it
	 * @throws InvalidCommunityParameters if the name is empty or another community has it
	 * @throws RAMEntitlementException if the modifier does not administer the community
	 */
	public synchronized void modifyGroup(IUser modifier, ResourceGroup group)
			throws IRepositoryAccess.ResourceGroupNotFoundException, InvalidCommunityParameters {
		modifier.assertEntitled(group, Entitlement.ADMIN_LITERAL);
		// checkGroup trims for its own comparison, so the check can come before the name is
		// trimmed.
		checkGroup(group);
		group.setName(group.getName().trim());
		IRepositoryAccess.FACTORY.getInstance().updateResourceGroup(group);
		LOGGER.info("User " + modifier.getUid() + " changed the community " + group.getName()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Deletes communities with their roles and user groups. Their assets are moved to another community
	 * or deleted. A community that is already gone is passed over.
	 * 
	 * @param deleter the user who deletes them: he or she must administer each
	 * @param assetTarget the community that takes their assets, or null to delete the assets
	 * @throws RAMEntitlementException if the deleter does not administer a community
	 */
	public synchronized void deleteGroup(IUser deleter, List<ResourceGroup> groups, ResourceGroup assetTarget) {
		for (ResourceGroup group : groups) {
			// The check comes first, even for a community already gone. A refusal stops the loop,
			// and communities deleted before it stay deleted.
			deleter.assertEntitled(group, Entitlement.ADMIN_LITERAL);
			try {
				// A community already gone is found here and passed over before any assets are
				// touched.
				IRepositoryAccess.FACTORY.getInstance().getResourceGroup(group.getId());
				// The assets are moved or deleted before the community, so none is left pointing
				// at a deleted community.
				AssetManager.getInstance().moveCommunityAssets(deleter, group, assetTarget);
				IRepositoryAccess.FACTORY.getInstance().deleteResourceGroup(group.getId());
			} catch (IRepositoryAccess.ResourceGroupNotFoundException e) {
				continue;
			} catch (Exception e) {
				// A refusal while moving the assets is passed on as it is, so callers see an
				// entitlement failure, not an IllegalStateException.
				if (e instanceof RAMEntitlementException) {
					throw (RAMEntitlementException) e;
				}
				throw new IllegalStateException("The assets of the community " + group.getName() //$NON-NLS-1$
						+ " could not be moved or deleted: " + e.getMessage(), e); //$NON-NLS-1$
			}
			LOGGER.info("User " + deleter.getUid() + " deleted the community " + group.getName()); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * @param creator the user who makes the user group
	 * @return a new user group of the community, not yet stored (see {@link UserGroupInstance#update(IUser)})
	 */
	public UserGroupInstance createUserGroup(IUser creator, ResourceGroup group) {
		return new UserGroupInstance(group.getId());
	}

	/**
	 * @return the user group with its roles and members, to change and store back
	 */
	public UserGroupInstance getUserGroup(int id) throws IRepositoryAccess.UserGroupNotFoundException {
		return new UserGroupInstance(IRepositoryAccess.FACTORY.getInstance().getUserGroup(id).getUsergroups().get(0));
	}

	/**
	 * Stores a user's details (name, e-mail) in the repository's record of the user. The users are held
	 * by this one process, so no one else can have changed the record since it was read: no collision is
	 * found. The anonymous user is not stored.
	 */
	public synchronized void modifyUser(IUser user) throws IRepositoryAccess.CollisionDetectedException,
			UserSynchronizeWarningException {
		if (!user.isAnonymous()) {
			// The record is made from the kept User, so the name and the address follow the user
			// id and the domain setting.
			IRepositoryAccess.FACTORY.getInstance().addUser(record((User) getUser(user.getUid())));
			LOGGER.debug("User " + user.getUid() + " stored"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
