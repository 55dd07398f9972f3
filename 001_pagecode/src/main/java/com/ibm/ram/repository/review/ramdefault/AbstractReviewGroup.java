package com.ibm.ram.repository.review.ramdefault;

/**
 * Reviewers of a review, of whom a number (the threshold) must approve an asset.
 */
public abstract class AbstractReviewGroup {

	private int threshold;

	/**
	 * @param threshold how many reviewers must approve; negative: all of them
	 */
	protected AbstractReviewGroup(int threshold) {
		this.threshold = threshold;
	}

	/**
	 * @return how many reviewers must approve; negative: all of them
	 */
	public int getThreshold() {
		return threshold;
	}

	public void setThreshold(int threshold) {
		this.threshold = threshold;
	}

	/**
	 * @return the user ids of the reviewers now
	 */
	public abstract String[] getReviewerUids();

	/**
	 * @return how many of the reviewers must approve: the threshold, at most all of them
	 */
	public int getRequiredApprovals() {
		int reviewers = getReviewerUids().length;
		// With 3 reviewers, a threshold of -1 or 5 gives 3 and a threshold of 2 gives 2. A
		// threshold above the count is cut down to it, so approval can still be reached after
		// reviewers leave.
		return threshold < 0 || threshold > reviewers ? reviewers : threshold;
	}
}
