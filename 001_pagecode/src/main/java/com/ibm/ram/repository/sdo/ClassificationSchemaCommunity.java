package com.ibm.ram.repository.sdo;

/**
 * A community that offers a category schema to its assets.
 */
public class ClassificationSchemaCommunity {

	/**
	 * Final, so an object names one community for good; another community needs a new object.
	 */
	private final int communityId;

	public ClassificationSchemaCommunity(int communityId) {
		this.communityId = communityId;
	}

	public int getCommunityId() {
		return communityId;
	}
}
