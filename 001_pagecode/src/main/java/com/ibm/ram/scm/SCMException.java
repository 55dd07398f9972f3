package com.ibm.ram.scm;

/**
 * Thrown when a reference to a file in a source control system cannot be read.
 */
public class SCMException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The message is the only detail carried; no cause is kept.
	 */
	public SCMException(String message) {
		super(message);
	}
}
