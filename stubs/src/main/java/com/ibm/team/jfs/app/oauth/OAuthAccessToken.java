/*
 * Stand-in for the Jazz Foundation OAuth access token (com.ibm.team.jfs.app.oauth): the token and
 * its secret as the provider issued them.
 */
package com.ibm.team.jfs.app.oauth;

public class OAuthAccessToken {

	public final String token;

	public final String secret;

	public OAuthAccessToken(String token, String secret) {
		this.token = token;
		this.secret = secret;
	}
}
