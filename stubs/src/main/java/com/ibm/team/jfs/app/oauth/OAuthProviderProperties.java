/*
 * Stand-in for the Jazz Foundation OAuth provider description (com.ibm.team.jfs.app.oauth): the
 * provider's request token, user authorization and access token URLs.
 */
package com.ibm.team.jfs.app.oauth;

public class OAuthProviderProperties {

	private final String requestTokenURL;

	private final String userAuthorizationURL;

	private final String accessTokenURL;

	public OAuthProviderProperties(String requestTokenURL, String userAuthorizationURL, String accessTokenURL) {
		this.requestTokenURL = requestTokenURL;
		this.userAuthorizationURL = userAuthorizationURL;
		this.accessTokenURL = accessTokenURL;
	}

	public String getRequestTokenURL() {
		return requestTokenURL;
	}

	public String getUserAuthorizationURL() {
		return userAuthorizationURL;
	}

	public String getAccessTokenURL() {
		return accessTokenURL;
	}
}
