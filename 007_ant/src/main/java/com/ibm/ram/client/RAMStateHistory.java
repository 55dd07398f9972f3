package com.ibm.ram.client;

import java.util.ArrayList;
import java.util.List;

/**
 * The history of an asset in its current lifecycle state. Votes and comments given here are sent
 * when the asset is put.
 */
public class RAMStateHistory {

	private List<RAMVote> votes = new ArrayList<RAMVote>();
	private List<RAMComment> comments = new ArrayList<RAMComment>();

	public void castVote(RAMVote vote) {
		votes.add(vote);
	}

	public void comment(RAMComment comment) {
		comments.add(comment);
	}

	/**
	 * @return the votes cast since the last put
	 */
	public List<RAMVote> getVotes() {
		// The live list is returned, not a copy, so a caller's changes alter what this history
		// holds.
		return votes;
	}

	/**
	 * @return the comments added since the last put
	 */
	public List<RAMComment> getComments() {
		return comments;
	}
}
