package com.ibm.ram.client;

/**
 * A reviewer's vote on the current state of an asset, with an optional comment.
 */
public class RAMVote {

	public static final String APPROVE = "approve"; //$NON-NLS-1$
	public static final String REJECT = "reject"; //$NON-NLS-1$

	private String voteChoice;
	private String comment;

	/**
	 * @return APPROVE or REJECT
	 */
	public String getVoteChoice() {
		return voteChoice;
	}

	/**
	 * The value is not checked against APPROVE or REJECT; any string, or null, is stored as given.
	 */
	public void setVoteChoice(String voteChoice) {
		this.voteChoice = voteChoice;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
