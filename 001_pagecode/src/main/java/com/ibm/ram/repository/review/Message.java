package com.ibm.ram.repository.review;

/**
 * A message of a review, such as a reason an asset cannot be approved.
 */
public class Message {

	/**
	 * Kept as given. The text must already be in the session's language when made.
	 */
	private final String message;

	public Message(String message) {
		this.message = message;
	}

	/**
	 * @return the message's text, in the session's language
	 */
	public String getMessage() {
		return message;
	}
}
