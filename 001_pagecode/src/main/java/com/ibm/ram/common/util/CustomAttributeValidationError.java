package com.ibm.ram.common.util;

/**
 * An error in a custom attribute of the asset.
 */
public class CustomAttributeValidationError extends ValidationError {

	private final String uriString;

	/**
	 * @param uriString the URI of the attribute
	 */
	public CustomAttributeValidationError(String uriString, String errorMessage) {
		super(errorMessage, false);
		// Never a blocker; the URI ties the message to the attribute it concerns.
		this.uriString = uriString;
	}

	public String getURIString() {
		return uriString;
	}
}
