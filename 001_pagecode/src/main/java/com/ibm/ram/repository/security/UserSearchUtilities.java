package com.ibm.ram.repository.security;

/**
 * Turning users into the rows of a user search.
 */
public class UserSearchUtilities {

	private UserSearchUtilities() {
	}

	/**
	 * @return one selected row for the user with the id, as if a search had found and picked him or
	 *         her; the repository is made to know the user
	 */
	public static SearchUserResultEntry[] createResultsForUser(String uid) {
		// Called for its effect of making the repository know the user, before the user's details
		// are read.
		SecurityManager.getManager().getUser(uid);
		SearchUserResultEntry entry = new SearchUserResultEntry(SecurityManager.getManager().getUserInfo(uid));
		entry.setSelected(true);
		return new SearchUserResultEntry[] { entry };
	}

	/**
	 * @return one selected row for the user group with the number, as if a search had found and
	 *         picked it; none if no user group has the number
	 */
	public static SearchUserResultEntry[] createResultsForUserGroup(int userGroupId) {
		try {
			SearchUserResultEntry entry = new UserGroupResultEntry(SecurityManager.getManager().getUserGroupInfo(userGroupId));
			entry.setSelected(true);
			return new SearchUserResultEntry[] { entry };
		} catch (com.ibm.ram.repository.core.IRepositoryAccess.UserGroupNotFoundException e) {
			// An unknown number gives an empty array rather than an exception, so callers can show
			// an empty selection.
			return new SearchUserResultEntry[0];
		}
	}
}
