package com.ibm.ram.repository.audit;

/**
 * The activities an audit found, at most {@link ActivityManager#MAX_AUDIT_RESULTS} of them.
 */
public class ActivityAuditResult {

	private final IActivity[] activities;
	private final int count;

	/**
	 * @param count how many activities matched, which may be more than those held
	 */
	ActivityAuditResult(IActivity[] activities, int count) {
		// count is the number matched: 1500 matches with 1000 held makes a truncated result.
		this.activities = activities;
		this.count = count;
	}

	/**
	 * @return the activities held, newest first
	 */
	public IActivity[] getActivities() {
		return activities;
	}

	/**
	 * @return how many activities matched
	 */
	public int getCount() {
		return count;
	}

	/**
	 * @return true if fewer activities are held than matched
	 */
	public boolean isTruncated() {
		return activities.length < count;
	}
}
