package com.ibm.ram.repository.sdo;

/**
 * A state of an asset.
 */
public class State {

	/**
	 * A draft: the asset is not yet submitted for review.
	 */
	public static final State DRAFT = new State(1);

	/**
	 * Under review: the reviewers of its review process vote on the asset.
	 */
	public static final State REVIEW = new State(3);

	/**
	 * Approved by its review.
	 */
	public static final State APPROVED = new State(5);

	private final int id;

	/**
	 * Public, so states other than the three here can be made by number. State does not override
	 * equals, so compare states by getId, not with equals or ==.
	 */
	public State(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/**
	 * @return the id of the workflow the state belongs to: the states here belong to no Jazz
	 *         workflow, so the legacy one (see Utilities.formStateWorkflowId)
	 */
	public String getJazzWorkflowId() {
		return com.ibm.ram.defaultprofile.util.Utilities.LEGACY_WFID;
	}
}
