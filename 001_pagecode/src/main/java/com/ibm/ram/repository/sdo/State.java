package com.ibm.ram.repository.sdo;

/**
 * A state of an asset.
 */
public class State {

	/**
	 * A draft: the asset is not yet submitted for review.
	 */
	public static final State DRAFT = new State(1);

	private final int id;

	public State(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
}
