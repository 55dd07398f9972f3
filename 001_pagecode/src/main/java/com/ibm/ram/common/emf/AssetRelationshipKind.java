package com.ibm.ram.common.emf;

/**
 * What a user who is given a permission on an asset may do with it. Each kind allows what the kinds
 * before it allow.
 */
public enum AssetRelationshipKind {

	/** the user may find the asset */
	SEARCH_LITERAL(4, "search"), //$NON-NLS-1$
	/** the user may also read the asset's details */
	READ_LITERAL(5, "read"), //$NON-NLS-1$
	/** the user may also download the asset's artifacts */
	DOWNLOAD_LITERAL(6, "download"); //$NON-NLS-1$

	/**
	 * The values run from 4 to 6, not the ordinals 0 to 2, so stored or compared kinds must use
	 * getValue or the constant.
	 */
	private final int value;
	private final String literal;

	private AssetRelationshipKind(int value, String literal) {
		this.value = value;
		this.literal = literal;
	}

	public int getValue() {
		return value;
	}

	/**
	 * @return the kind's name, as message keys use it
	 */
	public String getName() {
		return literal;
	}

	public String toString() {
		return literal;
	}
}
