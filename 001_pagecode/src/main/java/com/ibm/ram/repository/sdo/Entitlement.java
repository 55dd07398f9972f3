package com.ibm.ram.repository.sdo;

import org.eclipse.emf.common.util.Enumerator;

/**
 * What a user may do in a group of the repository.
 */
public enum Entitlement implements Enumerator {

	/**
	 * The user administers the group.
	 */
	ADMIN_LITERAL(0, "ADMIN", "ADMIN"), //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * The user administers the discussion forums of the group.
	 */
	FORUM_ADMIN_LITERAL(1, "FORUM_ADMIN", "FORUM_ADMIN"), //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * The user submits assets to the group.
	 */
	CREATE_ASSET_LITERAL(2, "CREATE_ASSET", "CREATE_ASSET"), //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * The user finds the group's assets.
	 */
	SEARCH_ASSET_LITERAL(3, "SEARCH_ASSET", "SEARCH_ASSET"); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Values run 0 to 3 in declaration order; a new entitlement needs a value not yet used.
	 */
	private final int value;
	private final String name;
	private final String literal;

	private Entitlement(int value, String name, String literal) {
		this.value = value;
		this.name = name;
		this.literal = literal;
	}

	public int getValue() {
		return value;
	}

	public String getName() {
		return name;
	}

	public String getLiteral() {
		return literal;
	}

	/**
	 * Returns the literal, which for every entitlement here equals its name.
	 */
	public String toString() {
		return literal;
	}
}
