package com.ibm.ram.common.util;

/**
 * An error found by a {@link ValidationManager} in an asset manifest.
 */
public class ValidationError {

	private final String errorMessage;

	private final boolean blocker;

	/**
	 * @param errorMessage the message shown to the user
	 * @param blocker true if the error keeps the manifest from being stored at all
	 */
	public ValidationError(String errorMessage, boolean blocker) {
		// Both values are fixed here; the class has no setters.
		this.errorMessage = errorMessage;
		this.blocker = blocker;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Only blocker errors stop storage; other errors still let it go ahead.
	 */
	public boolean isBlocker() {
		return blocker;
	}
}
