package com.ibm.ram.internal.common.data;

/**
 * An owner of an asset returned by a search.
 */
public class SearchOwnerInformationSO {

	/**
	 * The owner's user id.
	 */
	private String id;

	public String getId() {
		return id;
	}

	/**
	 * The id stays null until it is set.
	 */
	public void setId(String id) {
		this.id = id;
	}
}
