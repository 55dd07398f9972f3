/*
 * Stand-in for the Jazz Foundation OAuth request token (com.ibm.team.jfs.app.oauth): the request
 * token's key and secret.
 */
package com.ibm.team.jfs.app.oauth;

public class OAuthRequestToken {

	private final String key;

	private final String secret;

	public OAuthRequestToken(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}

	public String getKey() {
		return key;
	}

	public String getSecret() {
		return secret;
	}
}
