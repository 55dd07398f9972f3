package com.ibm.ram.rtc.access;

/**
 * Thrown when the Jazz (Rational Team Concert) server has no item that was asked for.
 */
public class NotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The message is the only detail carried; no cause is kept.
	 */
	public NotFoundException(String message) {
		super(message);
	}
}
