package com.ibm.ram.common.emf;

import org.eclipse.emf.common.util.Enumerator;

/**
 * How an {@link ArtifactMatch} pattern is matched against an artifact.
 */
public enum ArtifactConstraintType implements Enumerator {

	/**
	 * The pattern is a file extension: the artifact's file name must end with it.
	 */
	FILE_EXTENSION_LITERAL(0, "FILE_EXTENSION", "FILE_EXTENSION"); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * EMFPackage copies value, name and literal into its EEnum literals at class load, so a change
	 * here changes the EEnum too.
	 */
	private final int value;
	private final String name;
	private final String literal;

	private ArtifactConstraintType(int value, String name, String literal) {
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
