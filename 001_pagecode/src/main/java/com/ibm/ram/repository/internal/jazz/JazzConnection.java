package com.ibm.ram.repository.internal.jazz;

import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.PreferenceManager;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;

import java.util.Map;

import net.oauth.OAuth;

/**
 * A user's connection to a Jazz friend server: the friend and the OAuth access token the user holds
 * there, as his or her preferences keep it ({@link PreferenceManager#getOAuthTokens(IUser)}).
 */
public class JazzConnection {

	private final IRepositoryAccess.OAuthFriendServerInfo friend;

	private final OAuthAccessToken accessToken;

	/**
	 * @throws IllegalStateException if the friend server has no URL to reach it at
	 */
	public JazzConnection(IRepositoryAccess.OAuthFriendServerInfo friend, IUser user) {
		if (friend.getFriendURL() == null) {
			throw new IllegalStateException("The friend server " + friend.getName() + " has no URL"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		this.friend = friend;
		Map<String, String> token = PreferenceManager.getOAuthTokens(user).get(friend.getFriendURL());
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
