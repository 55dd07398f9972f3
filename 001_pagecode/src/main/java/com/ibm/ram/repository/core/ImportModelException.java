package com.ibm.ram.repository.core;

/**
 * Thrown when a library's files cannot be read as a library, or a library cannot be loaded.
 */
public class ImportModelException extends Exception {
	private static final long serialVersionUID = 1L;

	public ImportModelException(String message) {
		super(message);
	}

	/**
	 * Keeps the cause so the underlying read or load failure stays visible.
	 */
	public ImportModelException(String message, Throwable cause) {
		super(message, cause);
	}
}
