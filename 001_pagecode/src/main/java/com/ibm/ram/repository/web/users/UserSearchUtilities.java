package com.ibm.ram.repository.web.users;

import com.ibm.ram.common.util.ClosableIterator;
import com.ibm.ram.repository.security.CustomUserInformationFactory;
import com.ibm.ram.repository.security.CustomUserInformationManager;
import com.ibm.ram.repository.security.IUserInformation;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.IUserGroupInformation;
import com.ibm.ram.repository.security.SearchUserResultEntry;
import com.ibm.ram.repository.security.SecurityManager;
import com.ibm.ram.repository.security.UserGroupResultEntry;
import com.ibm.ram.repository.security.UserResultEntry;
import com.ibm.ram.repository.security.UserSynchronizeWarningException;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Searching for users and turning the rows a page selected into users.
 */
public class UserSearchUtilities {

	private UserSearchUtilities() {
	}

	/**
	 * Searches the users the repository knows (each user who has signed in or was registered) by id or
	 * name.
	 * 
	 * @param text what the id or name holds, in any case
	 * @param searchDirectory true to search the user directory too (if there is one, see
	 *            {@link CustomUserInformationManager})
	 * @return the users found, each once, as {@link SearchUserResultEntry} rows
	 */
	public static ClosableIterator<UserResultEntry> searchSpecificUsers(String text, boolean searchDirectory) {
		// Keyed by uid in insertion order: repository users come first, then directory users not
		// already found. A uid found in both keeps the repository's entry.
		Map<String, UserResultEntry> found = new LinkedHashMap<String, UserResultEntry>();
		for (IUserInformation info : SecurityManager.getManager().findUsers(text)) {
			found.put(info.getUid(), new SearchUserResultEntry(info));
		}
		CustomUserInformationFactory directory = CustomUserInformationManager.getCustomUserFactory();
		// Without a directory, searchDirectory has no effect.
		if (searchDirectory && directory != null) {
			for (IUserInformation info : directory.searchUsers(text)) {
				if (!found.containsKey(info.getUid())) {
					found.put(info.getUid(), new SearchUserResultEntry(info));
				}
			}
		}
		return new ClosableIterator.OfCollection<UserResultEntry>(found.values());
	}

	/**
	 * Sorts rows by the users' names, as the locale orders them.
	 */
	public static void sortResults(SearchUserResultEntry[] results, Locale locale) {
		// Collator.compare throws on null, so every row must have a name.
		final Collator collator = Collator.getInstance(locale);
		Arrays.sort(results, new Comparator<SearchUserResultEntry>() {
			public int compare(SearchUserResultEntry o1, SearchUserResultEntry o2) {
				return collator.compare(o1.getName(), o2.getName());
			}
		});
	}

	/**
	 * @return the users of the selected rows, in the rows' order.
	 */
	public static IUser[] getTargetUsers(SearchUserResultEntry[] results) {
		List<IUser> users = new ArrayList<IUser>();
		// Null rows give an empty array.
		if (results != null) {
			for (SearchUserResultEntry result : results) {
				if (result.isSelected()) {
					// Each selected uid is looked up again in the security manager.
					users.add(SecurityManager.getManager().getUser(result.getUid()));
				}
			}
		}
		return users.toArray(new IUser[users.size()]);
	}

	/**
	 * @return the user groups of the selected rows that are user groups, in the rows' order
	 */
	public static IUserGroupInformation[] getTargetUserGroups(SearchUserResultEntry[] results) {
		List<IUserGroupInformation> groups = new ArrayList<IUserGroupInformation>();
		if (results != null) {
			for (SearchUserResultEntry result : results) {
				if (result.isSelected() && result.isUserGroup()) {
					// A row that says it is a user group must be a UserGroupResultEntry, or this
					// cast throws.
					groups.add((UserGroupResultEntry) result);
				}
			}
		}
		return groups.toArray(new IUserGroupInformation[groups.size()]);
	}

	/**
	 * Makes sure the repository knows a user.
	 * 
	 * @return the user as the repository knows him or her
	 * @throws UserSynchronizeWarningException if there is a user directory and it does not have the
	 *             user (the pseudo-users, who stand for anyone or every registered user, are not in it);
	 *             the user is then not registered
	 */
	public static IUser registerUser(IUser user) throws UserSynchronizeWarningException {
		// Without valid custom user information the user is only looked up, not synchronized.
		if (CustomUserInformationManager.isValidCustomUserInformation()
				&& !SecurityManager.ANY_USER_UID.equals(user.getUid())
				&& !SecurityManager.REGISTERED_USER_UID.equals(user.getUid())) {
			CustomUserInformationManager.updateUser(user, CustomUserInformationManager.getUserInfoByUID(user.getUid()));
		}
		// Gives the repository's own user for the uid, not the object passed in.
		return SecurityManager.getManager().getUser(user.getUid());
	}
}
