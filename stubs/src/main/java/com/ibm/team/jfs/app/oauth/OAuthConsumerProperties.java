/*
 * Stand-in for the Jazz Foundation OAuth consumer description (com.ibm.team.jfs.app.oauth): the
 * consumer key and secret.
 */
package com.ibm.team.jfs.app.oauth;

public class OAuthConsumerProperties {

	private final String key;

	private final String secret;

	public OAuthConsumerProperties(String key, String secret) {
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
