package com.ibm.ram.client;

/**
 * One reason why an asset cannot be put as it is.
 */
public class RAMAssetValidation {

	private String message;

	public RAMAssetValidation(String message) {
		// A plain English message, as set by RAMAsset.validate.
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
