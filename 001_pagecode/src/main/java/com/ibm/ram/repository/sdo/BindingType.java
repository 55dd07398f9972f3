package com.ibm.ram.repository.sdo;

import org.eclipse.emf.common.util.Enumerator;

/**
 * Where the members of a user group come from.
 */
public enum BindingType implements Enumerator {

	/**
	 * The group's administrators name its members.
	 */
	LOCAL_LITERAL(0, "LOCAL", "LOCAL"), //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * The members are those of a group of the user directory.
	 */
	REGISTRY_LITERAL(1, "REGISTRY", "REGISTRY"); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * UserGroup.getBindingTypeId hands out this value, not the ordinal. A new binding type needs a
	 * value not yet used.
	 */
	private final int value;
	private final String name;
	private final String literal;

	private BindingType(int value, String name, String literal) {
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

	public String toString() {
		return literal;
	}
}
