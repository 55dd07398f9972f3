package com.ibm.ram.repository.internal.jazz;

import com.ibm.ram.common.util.ClosableIterator;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.oauth.OAuthProvider;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.PreferenceManager;
import com.ibm.ram.repository.security.SecurityManager;
import com.ibm.ram.repository.security.UserSynchronizeWarningException;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthRequestException;

import java.util.LinkedHashMap;
import java.util.Map;

import net.oauth.OAuth;

import org.apache.log4j.Logger;

/**
 * Helpers for the users' OAuth access tokens at Jazz friend servers.
 */
public class OAuthUtil {

	private static final Logger logger = Logger.getLogger(OAuthUtil.class);

	private OAuthUtil() {
	}

	/**
	 * @param url the URL of a resource of a friend server
	 * @param userId the user who reaches the resource
	 * @return the user's connection to the friend server whose URL the resource's starts with
	 * @throws IRepositoryAccess.OAuthNotFoundException if no friend server has such a URL
	 */
	public static JazzConnection getConnection(String url, String userId) throws IRepositoryAccess.OAuthNotFoundException {
		// Besides OAuthNotFoundException, the JazzConnection constructor throws
		// IllegalStateException if the friend found has no URL.
		return new JazzConnection(OAuthProvider.getInstance().getFriendByURL(url), SecurityManager.getManager().getUser(userId));
	}

	/**
	 * The friend server is not asked: a token is taken as expired when the user's preferences keep the
	 * friend's entry without an access token.
	 * 
	 * @return true if the user holds no usable access token at the connection's friend
	 * @throws OAuthRequestException if the token cannot be checked
	 */
	public static boolean isTokenExpired(JazzConnection connection, IUser user) throws OAuthRequestException {
		// Only the token held in the connection is looked at; the user is not used and nothing is
		// thrown here.
		return connection.getAccessToken() == null;
	}

	/**
	 * Friend servers are the repository's, not a community's: the friend is found by its name alone.
	 * 
	 * @param name the name of an approved friend server
	 * @param communityId the community whose connection names the friend server
	 * @param userId the user who reaches the friend server
	 * @return the user's connection to the friend server, or null if no approved friend server has
	 *         the name
	 */
	public static JazzConnection getConnection(String name, int communityId, String userId) {
		// Passing true lists only approved friend servers.
		ClosableIterator<IRepositoryAccess.OAuthFriendServerInfo> friends = OAuthProvider.getInstance().getFriends(true);
		try {
			for (IRepositoryAccess.OAuthFriendServerInfo friend : friends) {
				// The match is exact and case-sensitive; the first match wins, and friends without
				// a name are skipped.
				if (friend.getName() != null && friend.getName().equals(name)) {
					return new JazzConnection(friend, SecurityManager.getManager().getUser(userId));
				}
			}
		} finally {
			// The iterator is closed on every path, including the early return and an exception.
			friends.close();
		}
		// communityId is used only in this message.
		logger.warn("No friend server named " + name + " for the community " + communityId); //$NON-NLS-1$ //$NON-NLS-2$
		return null;
	}

	/**
	 * Keeps the access token in the user's preferences, under the friend's URL (see
	 * {@link PreferenceManager#getOAuthTokens(IUser)}), and in the connection; a null token removes the
	 * user's token at the friend.
	 */
	public static void setAccessToken(OAuthAccessToken token, IUser user, JazzConnection connection) {
		// The connection is changed first, so it holds the new token even if saving the user fails
		// below.
		connection.setAccessToken(token);
		String friendURL = connection.getFriend().getFriendURL();
		Map<String, Map<String, String>> tokens = PreferenceManager.getOAuthTokens(user);
		if (token == null) {
			tokens.remove(friendURL);
		} else {
			Map<String, String> properties = new LinkedHashMap<String, String>();
			// "server url" is kept beside the token; JazzConnection reads only the token and
			// secret back.
			properties.put("server url", friendURL); //$NON-NLS-1$
			properties.put(OAuth.OAUTH_TOKEN, token.token);
			properties.put(OAuth.OAUTH_TOKEN_SECRET, token.secret);
			// This replaces any earlier entry for the same friend URL.
			tokens.put(friendURL, properties);
		}
		// The changed map is set back on the user before modifyUser, which the change needs to
		// outlast this call.
		PreferenceManager.setOAuthTokens(user, tokens);
		try {
			SecurityManager.getManager().modifyUser(user);
		} catch (IRepositoryAccess.CollisionDetectedException e) {
			logger.error(e.getMessage(), e);
		} catch (UserSynchronizeWarningException e) {
			logger.error(e.getMessage(), e);
		}
	}
}
