package com.ibm.ram.repository.internal.jazz;

import com.ibm.team.jfs.app.oauth.OAuthRequestException;

/**
 * Thrown when a server refused a request because of its OAuth timestamp (oauth_problem
 * timestamp_refused); {@link OAuthHelper#getAcceptableTimestamp(org.apache.http.HttpResponse)} gives a
 * timestamp the server accepts, to sign the request again with.
 */
public class OAuthTimestampRefusedException extends OAuthRequestException {

	/**
	 * The message is all this exception holds; the timestamp to sign again with comes from the
	 * server's response, through OAuthHelper.
	 */
	private static final long serialVersionUID = 1L;

	public OAuthTimestampRefusedException(String message) {
		super(message);
	}
}
