package com.ibm.ram.rtc.access;

/**
 * Thrown when the Jazz (Rational Team Concert) client fails to reach its server or to do what it is asked.
 */
public class JazzClientException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The message is the only detail carried; no cause is kept.
	 */
	public JazzClientException(String message) {
		super(message);
	}
}
