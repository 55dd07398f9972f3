package com.ibm.ram.common.emf;

/**
 * A relationship an asset type asks its assets to have: how many related assets of a type, by a
 * relationship.
 */
public class RelationshipConstraint {

	private final String relationship;
	private final String requiredAssetType;
	private final ConstraintMatch countType;
	private final int count;

	/**
	 * @param relationship the relationship's name
	 * @param requiredAssetType the URI of the type the related assets must have, or "" for any
	 */
	public RelationshipConstraint(String relationship, String requiredAssetType, ConstraintMatch countType, int count) {
		this.relationship = relationship;
		this.requiredAssetType = requiredAssetType;
		this.countType = countType;
		this.count = count;
	}

	public String getRelationship() {
		return relationship;
	}

	public String getRequiredAssetType() {
		return requiredAssetType;
	}

	public ConstraintMatch getCountType() {
		return countType;
	}

	public int getCount() {
		return count;
	}
}
