package com.ibm.ram.repository.internal.jazz;

import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.PreferenceManager;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthProviderProperties;

import java.net.URI;
import java.util.Map;

import net.oauth.OAuth;
import net.oauth.OAuthServiceProvider;

/**
 * A user's connection to a Jazz friend server: the friend and the OAuth access token the user holds
 * there, as his or her preferences keep it ({@link PreferenceManager#getOAuthTokens(IUser)}).
 */
public class JazzConnection {

	private final IRepositoryAccess.OAuthFriendServerInfo friend;

	private OAuthAccessToken accessToken;

	/**
	 * @throws IllegalStateException if the friend server has no URL to reach it at
	 */
	public JazzConnection(IRepositoryAccess.OAuthFriendServerInfo friend, IUser user) {
		// This is checked first because the token lookup below is keyed by the friend URL, and
		// getHostURL parses it.
		if (friend.getFriendURL() == null) {
			throw new IllegalStateException("The friend server " + friend.getName() + " has no URL"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		this.friend = friend;
		// The user's tokens are keyed by friend URL; a friend the user holds nothing at gives null
		// here.
		Map<String, String> token = PreferenceManager.getOAuthTokens(user).get(friend.getFriendURL());
		// An entry without an oauth_token counts as no token, which isTokenExpired reports as
		// expired; the secret may still be null when a token is present.
		this.accessToken = token == null || token.get(OAuth.OAUTH_TOKEN) == null ? null
				: new OAuthAccessToken(token.get(OAuth.OAUTH_TOKEN), token.get(OAuth.OAUTH_TOKEN_SECRET));
	}

	/**
	 * @return the user's access token at the friend, or null if he or she holds none
	 */
	public OAuthAccessToken getAccessToken() {
		return accessToken;
	}

	/**
	 * @param accessToken the user's new access token at the friend, or null if he or she holds none
	 *            now (see {@link OAuthUtil#setAccessToken(OAuthAccessToken, IUser, JazzConnection)})
	 */
	void setAccessToken(OAuthAccessToken accessToken) {
		this.accessToken = accessToken;
	}

	/**
	 * @return the friend server the connection reaches
	 */
	IRepositoryAccess.OAuthFriendServerInfo getFriend() {
		return friend;
	}

	/**
	 * @return the friend's OAuth URLs (request token, user authorization, access token), as stored
	 *         with it
	 */
	public OAuthProviderProperties getOAuthProvider() {
		// The URLs are read from the friend's consumer each time; nothing is kept here.
		OAuthServiceProvider urls = friend.consumer.serviceProvider;
		return new OAuthProviderProperties(urls.requestTokenURL, urls.userAuthorizationURL, urls.accessTokenURL);
	}

	/**
	 * @return the scheme, host and port of the friend's URL, such as http://jazz.example:9443, to which
	 *         a path on the friend is appended
	 */
	public String getHostURL() {
		URI uri = URI.create(friend.getFriendURL());
		return uri.getScheme() + "://" + uri.getRawAuthority(); //$NON-NLS-1$
	}

	/**
	 * @return the kind of the Jazz friend ({@link IRepositoryAccess.OAuthFriendServerInfo.JazzServerType}'s
	 *         name), or null if it is not known
	 */
	public String getServerType() {
		return friend.getJazzServerType() == null ? null : friend.getJazzServerType().toString();
	}

	/**
	 * @return the consumer key and secret this server signs its requests to the friend with
	 */
	public OAuthConsumerProperties getOAuthConsumer() {
		return new OAuthConsumerProperties(friend.getConsumerKey(), friend.getConsumerSecret());
	}
}
