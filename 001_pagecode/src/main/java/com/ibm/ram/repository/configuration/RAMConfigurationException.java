package com.ibm.ram.repository.configuration;

/**
 * Thrown when a setting cannot be saved, or a value given for it is not valid.
 */
public class RAMConfigurationException extends Exception {
	private static final long serialVersionUID = 1L;

	public RAMConfigurationException(String message) {
		super(message);
	}

	/**
	 * The cause keeps the underlying error, such as the storage failure, with the message.
	 */
	public RAMConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
