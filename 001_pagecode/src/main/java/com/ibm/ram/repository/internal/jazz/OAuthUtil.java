package com.ibm.ram.repository.internal.jazz;

import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.oauth.OAuthProvider;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.SecurityManager;
import com.ibm.team.jfs.app.oauth.OAuthRequestException;

/**
 * Helpers for the users' OAuth access tokens at Jazz friend servers.
 */
public class OAuthUtil {

	private OAuthUtil() {
	}

	/**
	 * @param url the URL of a resource of a friend server
	 * @param userId the user who reaches the resource
	 * @return the user's connection to the friend server whose URL the resource's starts with
	 * @throws IRepositoryAccess.OAuthNotFoundException if no friend server has such a URL
	 */
	public static JazzConnection getConnection(String url, String userId) throws IRepositoryAccess.OAuthNotFoundException {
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
		return connection.getAccessToken() == null;
	}
}
