package com.ibm.ram.repository.security;

import java.util.List;
import java.util.Locale;

/**
 * A user directory that gives user details beyond the container's sign-in (see
 * {@link CustomUserInformationManager}).
 */
public abstract class CustomUserInformationFactory {

	/**
	 * A user of the directory.
	 */
	public static class CustomUserInformation implements IUserInformation {
		private final String uid;
		private final String name;
		private final String email;

		/**
		 * Any field may be null; nothing is checked.
		 */
		public CustomUserInformation(String uid, String name, String email) {
			this.uid = uid;
			this.name = name;
			this.email = email;
		}

		public String getUid() {
			return uid;
		}

		public String getName() {
			return name;
		}

		/**
		 * The locale is ignored, because a directory's names are never translated.
		 */
		public String getName(Locale locale) {
			return name;
		}

		public String getEmail() {
			return email;
		}
	}

	/**
	 * A group of the directory, with the ids of its members.
	 */
	public static class CustomGroupInformation {
		private final String groupID;
		private final String groupName;
		private final List<String> userIds;

		public CustomGroupInformation(String groupID, String groupName, List<String> userIds) {
			this.groupID = groupID;
			this.groupName = groupName;
			// The list is kept, not copied, so later changes to it show through getUserIds().
			this.userIds = userIds;
		}

		public String getGroupID() {
			return groupID;
		}

		public String getGroupName() {
			return groupName;
		}

		/**
		 * @return the user ids of the members
		 */
		public List<String> getUserIds() {
			return userIds;
		}
	}

	/**
	 * Starts a run of look-ups that share what the directory was read as, until
	 * {@link #stopSharing()}; runs may nest.
	 */
	public abstract void startSharing();

	/**
	 * Ends a run of look-ups started by {@link #startSharing()}.
	 */
	public abstract void stopSharing();

	/**
	 * @return the user with the id, or null if the directory has none
	 */
	public abstract CustomUserInformation getUserInfoByUID(String uid);

	/**
	 * @return the users whose id or name holds the text, in any case
	 */
	public abstract List<CustomUserInformation> searchUsers(String text);

	/**
	 * @return the group with the id, or null if the directory has none
	 */
	public abstract CustomGroupInformation getGroupInfoByID(String groupID);

	/**
	 * @return the groups whose name holds the text, in any case
	 */
	public abstract List<CustomGroupInformation> searchGroups(String text);

	/**
	 * @return true if the repository may change the users' phone numbers
	 */
	public abstract boolean isPhoneEditable();

	/**
	 * @return true if the repository may change the users' e-mail addresses
	 */
	public abstract boolean isEmailEditable();

	/**
	 * Thrown while the users found are read when the directory has more of them than it hands
	 * out.
	 */
	public static class MaximumResultsHitException extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}
}
