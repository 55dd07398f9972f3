package com.ibm.ram.repository.oauth;

import net.oauth.OAuthConsumer;

/**
 * The repository's friend servers as parts that do not have the web program's classes look them up:
 * the gadget container (part 008) signs a gadget's requests to a friend server with OAuth. The web
 * program's OAuthProvider is this lookup and registers itself ({@link #register(FriendServers)}) when it
 * is made; before that no friend server exists, and the lookup finds none.
 */
public abstract class FriendServers {

	/**
	 * A friend server: another server this one calls over OAuth, as its consumer.
	 */
	public static class FriendServer {
		/** the consumer key and secret this server uses there, with the friend's OAuth URLs (if known) */
		public OAuthConsumer consumer;

		private String jazzRootServicesURL;

		/**
		 * @return the URL of a Jazz friend's root services document, or null
		 */
		public String getJazzRootServicesURL() {
			return jazzRootServicesURL;
		}

		public void setJazzRootServicesURL(String jazzRootServicesURL) {
			this.jazzRootServicesURL = jazzRootServicesURL;
		}

		public String getConsumerKey() {
			// consumer must be set before this getter or getConsumerSecret is called. These
			// getters do no null check.
			return consumer.consumerKey;
		}

		public String getConsumerSecret() {
			return consumer.consumerSecret;
		}
	}

	/**
	 * Thrown when no friend server (or OAuth consumer) matches.
	 */
	public static class NotFoundException extends Exception {
		private static final long serialVersionUID = 1L;

		public NotFoundException(String message) {
			super(message);
		}
	}

	/** the lookup used until one is registered: there is no friend server */
	private static FriendServers registered = new FriendServers() {
		// Every URL misses until a real lookup is registered.
		public FriendServer getFriendByURL(String url) throws NotFoundException {
			throw new NotFoundException("No friend server for " + url); //$NON-NLS-1$
		}
	};

	/**
	 * @return the registered lookup
	 */
	public static synchronized FriendServers registered() {
		return registered;
	}

	/**
	 * Replaces any earlier lookup; the last one registered wins.
	 */
	public static synchronized void register(FriendServers friendServers) {
		registered = friendServers;
	}

	/**
	 * @return the friend server whose URL the given URL starts with
	 * @throws NotFoundException if there is none
	 */
	public abstract FriendServer getFriendByURL(String url) throws NotFoundException;
}
