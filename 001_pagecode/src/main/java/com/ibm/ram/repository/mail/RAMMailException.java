package com.ibm.ram.repository.mail;

/**
 * Thrown when a letter cannot be sent.
 */
public class RAMMailException extends Exception {
	private static final long serialVersionUID = 1L;

	public RAMMailException(String message) {
		super(message);
	}

	/**
	 * The cause is kept when an I/O error stopped the letter.
	 */
	public RAMMailException(String message, Throwable cause) {
		super(message, cause);
	}
}
