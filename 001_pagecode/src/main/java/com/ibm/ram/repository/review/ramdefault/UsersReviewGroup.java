package com.ibm.ram.repository.review.ramdefault;

/**
 * The individual reviewers of a review, named by their user ids.
 */
public class UsersReviewGroup extends AbstractReviewGroup {

	private String[] uids;

	/**
	 * @param uids the reviewers' user ids, or null for none
	 * @param threshold how many must approve; negative: all of them
	 */
	public UsersReviewGroup(String[] uids, int threshold) {
		super(threshold);
		this.uids = uids;
	}

	/**
	 * @return the reviewers' user ids, or null for none
	 */
	public String[] getUids() {
		return uids;
	}

	public void setUids(String[] uids) {
		this.uids = uids;
	}

	/**
	 * Never null: an empty array stands for no reviewers. Otherwise this returns the group's own
	 * array, so changing its elements changes the reviewers.
	 */
	public String[] getReviewerUids() {
		return uids == null ? new String[0] : uids;
	}
}
