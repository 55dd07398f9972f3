package com.ibm.ram.problems;

/**
 * Thrown when a problem-tracking connection, its configuration or a discussion cannot be used as
 * asked. It is unchecked: the discussion page throws it from actions that declare nothing.
 */
public class ProblemException extends RuntimeException {

	/**
	 * Changing this makes instances serialized under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	public ProblemException(String message) {
		super(message);
	}

	public ProblemException(String message, Throwable cause) {
		super(message, cause);
	}
}
