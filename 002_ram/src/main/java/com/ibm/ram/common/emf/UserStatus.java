package com.ibm.ram.common.emf;

import org.eclipse.emf.common.util.Enumerator;

/**
 * Whether a user has set up his or her details in the repository yet. A user who has not is sent to
 * the registration page after signing in.
 */
public enum UserStatus implements Enumerator {

	/**
	 * The user has not set up his or her details yet.
	 */
	NOT_CUSTOMIZED_LITERAL(0, "NOT_CUSTOMIZED", "NOT_CUSTOMIZED"), //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * The user has set up his or her details.
	 */
	CUSTOMIZED_LITERAL(1, "CUSTOMIZED", "CUSTOMIZED"); //$NON-NLS-1$ //$NON-NLS-2$

	private final int value;
	private final String name;
	private final String literal;

	/**
	 * toString gives the literal, e.g. "CUSTOMIZED", not the constant name CUSTOMIZED_LITERAL, so
	 * valueOf of that text would throw.
	 */
	private UserStatus(int value, String name, String literal) {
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
