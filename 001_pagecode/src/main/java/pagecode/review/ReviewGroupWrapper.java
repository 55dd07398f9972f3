package pagecode.review;

import com.ibm.ram.repository.review.ramdefault.UserGroupReviewGroup;
import com.ibm.ram.repository.review.ramdefault.UsersReviewGroup;
import com.ibm.ram.repository.sdo.UserGroup;

/**
 * A group of reviewers as the review pages show it: either the individual reviewers or one
 * reviewing user group.
 */
public class ReviewGroupWrapper {

	/**
	 * The id of the individual reviewers among the groups.
	 */
	public static final String USERS_GROUP_ID = "usersGroup"; //$NON-NLS-1$

	/**
	 * Each constructor sets only one of these two. isUserGroupGroup and the getters below tell the
	 * kinds apart by which one is non-null.
	 */
	private UserGroupReviewGroup userGroupReviewGroup;
	private UsersReviewGroup usersReviewGroup;

	public ReviewGroupWrapper(UserGroupReviewGroup userGroupReviewGroup) {
		setUserGroupReviewGroup(userGroupReviewGroup);
	}

	public ReviewGroupWrapper(UsersReviewGroup usersReviewGroup) {
		setUsersReviewGroup(usersReviewGroup);
	}

	/**
	 * @return the reviewing user group, or null for the individual reviewers
	 */
	public UserGroupReviewGroup getUserGroupReviewGroup() {
		return userGroupReviewGroup;
	}

	protected void setUserGroupReviewGroup(UserGroupReviewGroup userGroupReviewGroup) {
		this.userGroupReviewGroup = userGroupReviewGroup;
	}

	/**
	 * @return the individual reviewers, or null for a reviewing user group
	 */
	public UsersReviewGroup getUsersReviewGroup() {
		return usersReviewGroup;
	}

	protected void setUsersReviewGroup(UsersReviewGroup usersReviewGroup) {
		this.usersReviewGroup = usersReviewGroup;
	}

	/**
	 * @return true for a reviewing user group
	 */
	public boolean isUserGroupGroup() {
		return userGroupReviewGroup != null;
	}

	/**
	 * @return the reviewing user group with its members; null for the individual reviewers, or if
	 *         the user group is no longer there
	 */
	public UserGroup getUserGroup() {
		return userGroupReviewGroup == null ? null : userGroupReviewGroup.getUserGroup();
	}

	/**
	 * @return how many reviewers the group has now
	 */
	public int getActualUsersCount() {
		// Needs the group given to the constructor to be non-null; the count is read from the
		// group on each call, so it follows changes to its members.
		return isUserGroupGroup() ? userGroupReviewGroup.getReviewerUids().length : usersReviewGroup.getReviewerUids().length;
	}

	/**
	 * @return what names the group among a review's groups: "ug" and the user group's number, or
	 *         {@link #USERS_GROUP_ID} for the individual reviewers
	 */
	public String getDisplayID() {
		// Example: user group 42 gives "ug42". The prefix keeps user group ids apart from
		// USERS_GROUP_ID.
		return isUserGroupGroup() ? "ug" + userGroupReviewGroup.getUserGroupID() : USERS_GROUP_ID; //$NON-NLS-1$
	}
}
