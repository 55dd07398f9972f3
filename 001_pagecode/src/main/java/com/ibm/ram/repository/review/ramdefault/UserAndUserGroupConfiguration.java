package com.ibm.ram.repository.review.ramdefault;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The configuration of a process whose reviewers are users and user groups: the repository's own
 * review, and the processes without reviewers (as is, policy processes) that keep none.
 */
public class UserAndUserGroupConfiguration extends ReviewConfiguration {

	private static final String KEY_REVIEWERS = "reviewers"; //$NON-NLS-1$
	private static final String KEY_REVIEWERS_THRESHOLD = "reviewersThreshold"; //$NON-NLS-1$
	/** the user group reviewers, as pairs of user group number and threshold */
	private static final String KEY_USER_GROUP_REVIEWERS = "userGroupReviewers"; //$NON-NLS-1$

	private final UsersReviewGroup usersReviewerGroup;
	private UserGroupReviewGroup[] userGroupReviewerGroups;

	/**
	 * A new configuration, without reviewers.
	 * 
	 * @param processType one of the {@link com.ibm.ram.repository.review.ReviewConstants}
	 */
	public UserAndUserGroupConfiguration(int processType) {
		super(processType);
		// A threshold of -1 means all of the individual reviewers must approve.
		usersReviewerGroup = new UsersReviewGroup(null, -1);
	}

	/**
	 * A configuration as {@link #serialize()} recorded it.
	 */
	public UserAndUserGroupConfiguration(Map map) {
		super(map);
		List uids = (List) map.get(KEY_REVIEWERS);
		Integer threshold = (Integer) map.get(KEY_REVIEWERS_THRESHOLD);
		usersReviewerGroup = new UsersReviewGroup(uids == null ? null : (String[]) uids.toArray(new String[uids.size()]),
				threshold == null ? -1 : threshold.intValue());
		// Entries at even indexes are user group numbers, each followed by its threshold. For
		// example, {12, 2, 15, -1} gives group 12 needing 2 approvals and group 15 needing all of
		// its members. An odd last entry is dropped by the division.
		int[] pairs = (int[]) map.get(KEY_USER_GROUP_REVIEWERS);
		if (pairs != null) {
			userGroupReviewerGroups = new UserGroupReviewGroup[pairs.length / 2];
			for (int i = 0; i < userGroupReviewerGroups.length; i++) {
				userGroupReviewerGroups[i] = new UserGroupReviewGroup(pairs[2 * i], pairs[2 * i + 1]);
			}
		}
	}

	protected void write(Map map) {
		super.write(map);
		List uids = new ArrayList();
		for (String uid : usersReviewerGroup.getReviewerUids()) {
			uids.add(uid);
		}
		map.put(KEY_REVIEWERS, uids);
		map.put(KEY_REVIEWERS_THRESHOLD, Integer.valueOf(usersReviewerGroup.getThreshold()));
		// With no user groups the key is left out, and reading it back gives null again.
		if (userGroupReviewerGroups != null) {
			int[] pairs = new int[2 * userGroupReviewerGroups.length];
			for (int i = 0; i < userGroupReviewerGroups.length; i++) {
				pairs[2 * i] = userGroupReviewerGroups[i].getUserGroupID();
				pairs[2 * i + 1] = userGroupReviewerGroups[i].getThreshold();
			}
			map.put(KEY_USER_GROUP_REVIEWERS, pairs);
		}
	}

	/**
	 * @return the individual reviewers
	 */
	public UsersReviewGroup getUsersReviewerGroup() {
		return usersReviewerGroup;
	}

	/**
	 * @return the user groups that review, or null for none
	 */
	public UserGroupReviewGroup[] getUserGroupReviewerGroups() {
		return userGroupReviewerGroups;
	}

	public void setUserGroupReviewerGroups(UserGroupReviewGroup[] userGroupReviewerGroups) {
		this.userGroupReviewerGroups = userGroupReviewerGroups;
	}

	/**
	 * @return the groups of reviewers that have any: the individual reviewers, then the user groups
	 */
	public List<AbstractReviewGroup> getReviewGroups() {
		List<AbstractReviewGroup> groups = new ArrayList<AbstractReviewGroup>();
		// The individual reviewers are left out when there are none. A user group is kept even
		// when it has no members now.
		if (usersReviewerGroup.getReviewerUids().length > 0) {
			groups.add(usersReviewerGroup);
		}
		if (userGroupReviewerGroups != null) {
			for (UserGroupReviewGroup group : userGroupReviewerGroups) {
				groups.add(group);
			}
		}
		return groups;
	}
}
