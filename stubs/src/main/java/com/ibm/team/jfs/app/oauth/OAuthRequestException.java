/*
 * Stand-in for the Jazz Foundation OAuth failure (com.ibm.team.jfs.app.oauth): a request that the
 * OAuth provider refused or that could not be made.
 */
package com.ibm.team.jfs.app.oauth;

public class OAuthRequestException extends Exception {

	private static final long serialVersionUID = 1L;

	public OAuthRequestException(String message) {
		super(message);
	}

	public OAuthRequestException(String message, Throwable cause) {
		super(message, cause);
	}
}
