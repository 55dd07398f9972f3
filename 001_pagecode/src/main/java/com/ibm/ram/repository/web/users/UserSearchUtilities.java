package com.ibm.ram.repository.web.users;

import com.ibm.ram.common.util.ClosableIterator;
import com.ibm.ram.repository.security.IUserInformation;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.SearchUserResultEntry;
import com.ibm.ram.repository.security.SecurityManager;
import com.ibm.ram.repository.security.UserResultEntry;
import com.ibm.ram.repository.security.UserSynchronizeWarningException;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Searching for users and turning the rows a page selected into users.
 */
public class UserSearchUtilities {

	private UserSearchUtilities() {
	}

	/**
	 * Searches the users the repository knows (each user who has signed in) by id or name.
	 * 
	 * @param text what the id or name holds, in any case
	 * @param searchDirectory true to search an outside user directory too; there is none, so it
	 *            changes nothing
	 * @return the users found, as {@link SearchUserResultEntry} rows
	 */
	public static ClosableIterator<UserResultEntry> searchSpecificUsers(String text, boolean searchDirectory) {
		List<UserResultEntry> found = new ArrayList<UserResultEntry>();
		for (IUserInformation info : SecurityManager.getManager().findUsers(text)) {
			found.add(new SearchUserResultEntry(info));
		}
		return new ClosableIterator.OfCollection<UserResultEntry>(found);
	}

	/**
	 * Sorts rows by the users' names, as the locale orders them.
	 */
	public static void sortResults(SearchUserResultEntry[] results, Locale locale) {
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
		if (results != null) {
			for (SearchUserResultEntry result : results) {
				if (result.isSelected()) {
					users.add(SecurityManager.getManager().getUser(result.getUid()));
				}
			}
		}
		return users.toArray(new IUser[users.size()]);
	}

	/**
	 * Makes sure the repository knows a user.
	 * 
	 * @return the user as the repository knows him or her
	 * @throws UserSynchronizeWarningException if a detail of the user could not be matched with the
	 *             user directory; there is none, so it is not thrown
	 */
	public static IUser registerUser(IUser user) throws UserSynchronizeWarningException {
		return SecurityManager.getManager().getUser(user.getUid());
	}
}
