package com.ibm.ram.repository.review.ramdefault;

import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.sdo.UserGroup;
import com.ibm.ram.repository.sdo.UserGroup_User;

import java.util.ArrayList;
import java.util.List;

/**
 * A user group of a community whose members review.
 */
public class UserGroupReviewGroup extends AbstractReviewGroup {

	private final int userGroupID;

	/**
	 * @param threshold how many members must approve; negative: all of them
	 */
	public UserGroupReviewGroup(int userGroupID, int threshold) {
		super(threshold);
		this.userGroupID = userGroupID;
	}

	public int getUserGroupID() {
		return userGroupID;
	}

	/**
	 * @return the user group, with its members; null if it is no longer there
	 */
	public UserGroup getUserGroup() {
		try {
			// Only the first user group of the result is taken. A group that is not found gives
			// null.
			return IRepositoryAccess.FACTORY.getInstance().getUserGroup(userGroupID).getUsergroups().get(0);
		} catch (IRepositoryAccess.UserGroupNotFoundException e) {
			return null;
		}
	}

	/**
	 * @return the user ids of the members now; none if the user group is no longer there
	 */
	public String[] getReviewerUids() {
		// The members are read on each call, so this count, and with it getRequiredApprovals(),
		// follows the group as it is now.
		List<String> uids = new ArrayList<String>();
		UserGroup group = getUserGroup();
		if (group != null) {
			for (UserGroup_User member : group.getUsergroupUsers()) {
				uids.add(member.getUser().getUserid());
			}
		}
		return uids.toArray(new String[uids.size()]);
	}
}
