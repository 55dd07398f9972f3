package com.ibm.ram.repository.web;

import java.util.logging.Level;

/**
 * An error whose message is shown to the user as it is: the page code throws it to stop an action with a
 * message. The flag and level that some callers pass say whether and how the error is worth logging.
 */
public class RAMmessageException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public RAMmessageException(String message) {
		super(message);
	}

	public RAMmessageException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Holds the same state as the one-argument constructor, so severity stays null.
	 */
	public RAMmessageException(String message, boolean logged) {
		super(message);
	}

	public RAMmessageException(String message, boolean logged, Level level) {
		super(message);
		this.severity = level;
	}

	public RAMmessageException(String message, Throwable cause, boolean logged, Level level) {
		super(message, cause);
		this.severity = level;
	}

	/**
	 * Set only by the constructors that take a Level; the others leave it null.
	 */
	private Level severity;

	/**
	 * @return how grave the error is, or null if it was not given (an error)
	 */
	public Level getSeverity() {
		return severity;
	}
}
