package com.ibm.ram.client;

/**
 * A comment added to a state history of an asset.
 */
public class RAMComment {

	private String body;

	public String getBody() {
		return body;
	}

	/**
	 * Sent as the comment's text when the asset is put.
	 */
	public void setBody(String body) {
		this.body = body;
	}
}
