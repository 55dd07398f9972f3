package com.ibm.ram.repository.oauth;

import com.ibm.ram.common.util.ClosableIterator;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.security.IUser;

import java.util.ArrayList;
import java.util.List;

import net.oauth.OAuthConsumer;
import net.oauth.OAuthServiceProvider;

import org.apache.log4j.Logger;

/**
 * The OAuth side of the repository: the OAuth consumers (servers that call this one) and the friend
 * servers this server calls as an OAuth consumer. Both are known by their consumer key and held in
 * memory; one that is pending is not used until an administrator approves it. It is the friend server
 * lookup of the gadget container ({@link FriendServers}), registered when it is made.
 */
public class OAuthProvider extends FriendServers {

	private static final Logger logger = Logger.getLogger(OAuthProvider.class);

	/**
	 * This field must come before the static block. Static initializers run in the order they are
	 * written, so otherwise register would be handed null.
	 */
	private static final OAuthProvider INSTANCE = new OAuthProvider();

	static {
		register(INSTANCE);
	}

	/**
	 * Held in memory only and guarded by this object's lock. A consumer key is unique across this
	 * list and the consumer list together (see assertNewKey).
	 */
	private final List<IRepositoryAccess.OAuthFriendServerInfo> friends = new ArrayList<IRepositoryAccess.OAuthFriendServerInfo>();

	private final List<IRepositoryAccess.OAuthConsumerInfo> consumers = new ArrayList<IRepositoryAccess.OAuthConsumerInfo>();

	public static OAuthProvider getInstance() {
		return INSTANCE;
	}

	/**
	 * @param approved true for the consumers approved only, false for the pending ones too
	 * @return the consumers, to be closed after use
	 */
	public synchronized ClosableIterator<IRepositoryAccess.OAuthConsumerInfo> getConsumers(boolean approved) {
		// The iterator runs over a snapshot taken under the lock. A later store or delete cannot
		// disturb it, but the entries in it are the stored objects.
		List<IRepositoryAccess.OAuthConsumerInfo> result = new ArrayList<IRepositoryAccess.OAuthConsumerInfo>();
		for (IRepositoryAccess.OAuthConsumerInfo consumer : consumers) {
			// With approved false every consumer is returned; with true the pending ones are
			// skipped.
			if (!approved || !consumer.pending) {
				result.add(consumer);
			}
		}
		return new ClosableIterator.OfCollection<IRepositoryAccess.OAuthConsumerInfo>(result);
	}

	/**
	 * @param approved true for the friends this server may call now, false for the pending ones too
	 * @return the friend servers, to be closed after use
	 */
	public synchronized ClosableIterator<IRepositoryAccess.OAuthFriendServerInfo> getFriends(boolean approved) {
		List<IRepositoryAccess.OAuthFriendServerInfo> result = new ArrayList<IRepositoryAccess.OAuthFriendServerInfo>();
		for (IRepositoryAccess.OAuthFriendServerInfo friend : friends) {
			if (!approved || !friend.pending) {
				result.add(friend);
			}
		}
		return new ClosableIterator.OfCollection<IRepositoryAccess.OAuthFriendServerInfo>(result);
	}

	/**
	 * @return a copy of the friend server with the consumer key, to change and hand to
	 *         {@link #updateConsumer(IRepositoryAccess.OAuthFriendServerInfo)}
	 * @throws IRepositoryAccess.OAuthNotFoundException if there is none
	 */
	public synchronized IRepositoryAccess.OAuthFriendServerInfo getFriend(String consumerKey)
			throws IRepositoryAccess.OAuthNotFoundException {
		IRepositoryAccess.OAuthFriendServerInfo friend = findFriend(consumerKey);
		// A new object is built from the stored one, so the caller's changes reach the list only
		// through updateConsumer.
		return new IRepositoryAccess.OAuthFriendServerInfo(friend.getConsumerSecret(), friend);
	}

	/**
	 * @return the approved friend server whose URL the given URL starts with (the longest such, if
	 *         several)
	 * @throws IRepositoryAccess.OAuthNotFoundException if no approved friend server's URL is a prefix
	 *             of it
	 */
	public synchronized IRepositoryAccess.OAuthFriendServerInfo getFriendByURL(String url)
			throws IRepositoryAccess.OAuthNotFoundException {
		IRepositoryAccess.OAuthFriendServerInfo result = null;
		for (IRepositoryAccess.OAuthFriendServerInfo friend : friends) {
			String friendURL = friend.getFriendURL();
			if (!friend.pending && url != null && friendURL != null && url.startsWith(friendURL)
					&& (result == null || friendURL.length() > result.getFriendURL().length())) {
				result = friend;
			}
		}
		if (result == null) {
			throw new IRepositoryAccess.OAuthNotFoundException("No friend server for " + url); //$NON-NLS-1$
		}
		return result;
	}

	/**
	 * @param pending true if an administrator must approve the friend server before it is used
	 * @param friendURL the friend's URL; requests to URLs under it go to the friend
	 * @param serviceProvider the friend's OAuth URLs
	 * @return a friend server, not stored yet
	 */
	public IRepositoryAccess.OAuthFriendServerInfo generateFriendInfo(String consumerKey, String name,
			String description, String consumerSecret, boolean pending, String friendURL,
			OAuthServiceProvider serviceProvider) {
		IRepositoryAccess.OAuthFriendServerInfo friend = new IRepositoryAccess.OAuthFriendServerInfo();
		// The first argument of the OAuthConsumer constructor is the callback URL, which is left
		// null.
		friend.consumer = new OAuthConsumer(null, consumerKey, consumerSecret, serviceProvider);
		friend.setName(name);
		friend.setDescription(description);
		friend.pending = pending;
		friend.setFriendURL(friendURL);
		return friend;
	}

	/**
	 * Stores a new friend server.
	 * 
	 * @param user the user who stores it
	 * @throws IRepositoryAccess.EntryAlreadyExistsException if a consumer or friend server has its
	 *             consumer key already
	 */
	public synchronized void storeConsumer(IUser user, IRepositoryAccess.OAuthFriendServerInfo friend)
			throws IRepositoryAccess.EntryAlreadyExistsException {
		assertNewKey(friend.getConsumerKey());
		// The list gets its own object, so later changes to the caller's object do not reach it.
		IRepositoryAccess.OAuthFriendServerInfo stored = new IRepositoryAccess.OAuthFriendServerInfo(
				friend.getConsumerSecret(), friend);
		// The change count starts at 0, so the first update must carry 0.
		stored.cc = 0;
		friends.add(stored);
		logger.info("Friend server " + friend.getName() + " (" + friend.getConsumerKey() + ") stored by " + user.getUid()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Stores a new consumer.
	 * 
	 * @param user the user who stores it
	 * @throws IRepositoryAccess.EntryAlreadyExistsException if a consumer or friend server has its
	 *             consumer key already
	 */
	public synchronized void storeConsumer(IUser user, IRepositoryAccess.OAuthConsumerInfo consumer)
			throws IRepositoryAccess.EntryAlreadyExistsException {
		assertNewKey(consumer.getConsumerKey());
		// Unlike a friend server, the consumer is stored as the caller's own object.
		consumers.add(consumer);
		logger.info("OAuth consumer " + consumer.getName() + " (" + consumer.getConsumerKey() + ") stored by " + user.getUid()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Replaces the stored friend server with the same consumer key by the given one.
	 * 
	 * @throws IRepositoryAccess.CollisionDetectedException if the stored one was changed since the given
	 *             one was read (its change count differs)
	 * @throws IRepositoryAccess.OAuthNotFoundException if none is stored with the consumer key
	 */
	public synchronized void updateConsumer(IRepositoryAccess.OAuthFriendServerInfo friend)
			throws IRepositoryAccess.CollisionDetectedException, IRepositoryAccess.OAuthNotFoundException {
		IRepositoryAccess.OAuthFriendServerInfo stored = findFriend(friend.getConsumerKey());
		// This is an optimistic check. If the stored entry and the given one both have count 3,
		// the stored one is replaced by one with count 4, and another caller still holding 3 then
		// collides.
		if (stored.cc != friend.cc) {
			throw new IRepositoryAccess.CollisionDetectedException("The friend server " + stored.getName() //$NON-NLS-1$
					+ " was changed by another user"); //$NON-NLS-1$
		}
		IRepositoryAccess.OAuthFriendServerInfo updated = new IRepositoryAccess.OAuthFriendServerInfo(
				friend.getConsumerSecret(), friend);
		// The count is taken from the stored entry, not from the given one, so a caller cannot set
		// it.
		updated.cc = stored.cc + 1;
		// The entry keeps its place in the list.
		friends.set(friends.indexOf(stored), updated);
	}

	/**
	 * Deletes the consumer or friend server with the consumer key, if there is one.
	 */
	public synchronized void deleteConsumer(String consumerKey) {
		// Consumers are searched before friend servers; since keys are unique, at most one entry
		// matches. Removing inside the loop is allowed only because the loop returns at once. An
		// unknown key changes nothing.
		for (IRepositoryAccess.OAuthConsumerInfo consumer : consumers) {
			if (consumer.getConsumerKey().equals(consumerKey)) {
				consumers.remove(consumer);
				return;
			}
		}
		for (IRepositoryAccess.OAuthFriendServerInfo friend : friends) {
			if (friend.getConsumerKey().equals(consumerKey)) {
				friends.remove(friend);
				return;
			}
		}
	}

	/**
	 * Approves the consumer or friend server with the consumer key: it is no longer pending.
	 * 
	 * @param user the administrator who approves it
	 * @throws IRepositoryAccess.OAuthNotFoundException if there is none
	 */
	public synchronized void approveConsumer(IUser user, String consumerKey) throws IRepositoryAccess.OAuthNotFoundException {
		// If no consumer has the key, findFriend throws when no friend server has it either.
		for (IRepositoryAccess.OAuthConsumerInfo consumer : consumers) {
			if (consumer.getConsumerKey().equals(consumerKey)) {
				consumer.pending = false;
				logger.info("OAuth consumer " + consumerKey + " approved by " + user.getUid()); //$NON-NLS-1$ //$NON-NLS-2$
				return;
			}
		}
		IRepositoryAccess.OAuthFriendServerInfo friend = findFriend(consumerKey);
		friend.pending = false;
		logger.info("Friend server " + consumerKey + " approved by " + user.getUid()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private IRepositoryAccess.OAuthFriendServerInfo findFriend(String consumerKey)
			throws IRepositoryAccess.OAuthNotFoundException {
		for (IRepositoryAccess.OAuthFriendServerInfo friend : friends) {
			if (friend.getConsumerKey().equals(consumerKey)) {
				return friend;
			}
		}
		throw new IRepositoryAccess.OAuthNotFoundException("No friend server with the consumer key " + consumerKey); //$NON-NLS-1$
	}

	/**
	 * Runs under the caller's lock, so the check and the add that follows cannot be split by
	 * another store.
	 */
	private void assertNewKey(String consumerKey) throws IRepositoryAccess.EntryAlreadyExistsException {
		for (IRepositoryAccess.OAuthConsumerInfo consumer : consumers) {
			if (consumer.getConsumerKey().equals(consumerKey)) {
				throw new IRepositoryAccess.EntryAlreadyExistsException("An OAuth consumer has the key " + consumerKey); //$NON-NLS-1$
			}
		}
		for (IRepositoryAccess.OAuthFriendServerInfo friend : friends) {
			if (friend.getConsumerKey().equals(consumerKey)) {
				throw new IRepositoryAccess.EntryAlreadyExistsException("A friend server has the key " + consumerKey); //$NON-NLS-1$
			}
		}
	}
}
