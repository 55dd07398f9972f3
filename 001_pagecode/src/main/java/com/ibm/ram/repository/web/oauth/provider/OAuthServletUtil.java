package com.ibm.ram.repository.web.oauth.provider;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers for requests signed with OAuth by a friend server.
 */
public class OAuthServletUtil {

	/**
	 * The request attribute that holds the id of the user an OAuth-signed request acts for. It is set
	 * only by the OAuth provider side, after it has checked the request's signature.
	 */
	static final String OAUTH_UID_ATTRIBUTE = "com.ibm.ram.oauth.uid"; //$NON-NLS-1$

	/**
	 * @return the id of the user the request acts for if it was OAuth-signed and its signature was
	 *         checked, else null.
	 */
	public static String getUid(HttpServletRequest request) {
		Object uid = request.getAttribute(OAUTH_UID_ATTRIBUTE);
		// Anything but a String under the attribute, null included, means the request acts for no
		// OAuth user.
		return (uid instanceof String) ? (String) uid : null;
	}
}
