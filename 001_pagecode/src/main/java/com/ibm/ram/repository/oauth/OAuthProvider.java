package com.ibm.ram.repository.oauth;

import com.ibm.ram.common.util.ClosableIterator;
import com.ibm.ram.repository.core.IRepositoryAccess;

import java.util.ArrayList;
import java.util.List;

/**
 * The OAuth side of the repository: the friend servers this server calls as an OAuth consumer.
 * They are held in memory.
 */
public class OAuthProvider {

	private static final OAuthProvider INSTANCE = new OAuthProvider();

	private final List<IRepositoryAccess.OAuthFriendServerInfo> friends = new ArrayList<IRepositoryAccess.OAuthFriendServerInfo>();

	public static OAuthProvider getInstance() {
		return INSTANCE;
	}

	/**
	 * @param approved true for the friends this server may call now; every friend held here may, so
	 *            it makes no difference
	 * @return the friend servers, to be closed after use
	 */
	public synchronized ClosableIterator<IRepositoryAccess.OAuthFriendServerInfo> getFriends(boolean approved) {
		return new ClosableIterator.OfCollection<IRepositoryAccess.OAuthFriendServerInfo>(friends);
	}

	/**
	 * @return the friend server whose URL the given URL starts with (the longest such, if several)
	 * @throws IRepositoryAccess.OAuthNotFoundException if no friend server's URL is a prefix of it
	 */
	public synchronized IRepositoryAccess.OAuthFriendServerInfo getFriendByURL(String url)
			throws IRepositoryAccess.OAuthNotFoundException {
		IRepositoryAccess.OAuthFriendServerInfo result = null;
		for (IRepositoryAccess.OAuthFriendServerInfo friend : friends) {
			String friendURL = friend.getFriendURL();
			if (url != null && friendURL != null && url.startsWith(friendURL)
					&& (result == null || friendURL.length() > result.getFriendURL().length())) {
				result = friend;
			}
		}
		if (result == null) {
			throw new IRepositoryAccess.OAuthNotFoundException("No friend server for " + url); //$NON-NLS-1$
		}
		return result;
	}
}
