package com.ibm.ram.repository.sdo;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.common.util.Enumerator;

/**
 * The form of the mail the repository sends a user.
 */
public enum EmailFormat implements Enumerator {

	/**
	 * Plain text.
	 */
	TEXT_LITERAL(0, "Text", "TEXT"), //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * HTML.
	 */
	HTML_LITERAL(1, "HTML", "HTML"); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Every form, in the order of their values.
	 */
	public static final List<EmailFormat> VALUES = Collections.unmodifiableList(Arrays.asList(values()));

	/**
	 * VALUES follows declaration order, which matches value order only while the constants stay
	 * declared by value.
	 */
	private final int value;
	private final String name;
	private final String literal;

	private EmailFormat(int value, String name, String literal) {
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
	 * Returns the literal, so TEXT_LITERAL prints as "TEXT" while getName gives "Text".
	 */
	public String toString() {
		return literal;
	}
}
