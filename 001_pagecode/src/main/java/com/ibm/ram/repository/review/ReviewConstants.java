package com.ibm.ram.repository.review;

/**
 * The kinds of review processes a community may have, as their configurations record them (see
 * {@link com.ibm.ram.repository.review.ramdefault.ReviewConfiguration#getProcessType()}).
 */
public interface ReviewConstants {

	/**
	 * The repository's own review: reviewers vote, and the asset is approved once enough of them
	 * approve it.
	 */
	int PROCESS_TYPE_BUILTIN = 0;

	/**
	 * A review run by a ClearQuest record.
	 */
	int PROCESS_TYPE_CLEARQUEST = 1;

	/**
	 * No review: the asset is taken as it is.
	 */
	int PROCESS_TYPE_ASIS = 2;

	/**
	 * A review run by a custom review process (an uploaded extension).
	 */
	int PROCESS_TYPE_CUSTOM = 3;

	/**
	 * A policy process: no review, its policies are run on the events it names.
	 */
	int PROCESS_TYPE_POLICY = 4;
}
