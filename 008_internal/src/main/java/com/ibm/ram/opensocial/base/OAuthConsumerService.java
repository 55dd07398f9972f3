package com.ibm.ram.opensocial.base;

import com.ibm.ram.opensocial.internal.ServletUtil;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;

/**
 * Holds, in memory, the OAuth access that gadget viewers have been given by friend servers, per
 * viewer and consumer.
 */
public class OAuthConsumerService {

	/** the page the friend server sends the user back to once the access is authorized */
	static final String CALLBACK_PATH = "/social/oauthcallback.html"; //$NON-NLS-1$

	/**
	 * There is one shared instance, and accesses last only as long as the process.
	 */
	private static final OAuthConsumerService INSTANCE = new OAuthConsumerService();

	/**
	 * Entries are keyed by key() and guarded by the synchronized methods.
	 */
	private final Map<String, OAuthAccessor> accesses = new HashMap<String, OAuthAccessor>();

	public static OAuthConsumerService instance() {
		return INSTANCE;
	}

	/**
	 * @return the access the token's viewer has with the consumer, or null
	 */
	public synchronized OAuthAccessor getAccess(SecureToken token, OAuthConsumer consumer) {
		String key = key(token, consumer);
		return key == null ? null : accesses.get(key);
	}

	/**
	 * Keeps the access for the token's viewer; without a token, or for the anonymous viewer (whom all
	 * visitors share), it is not kept.
	 */
	public synchronized void storeAccess(SecureToken token, OAuthAccessor accessor) {
		String key = key(token, accessor.consumer);
		if (key != null) {
			accesses.put(key, accessor);
		}
	}

	public synchronized void removeAccess(SecureToken token, OAuthConsumer consumer) {
		String key = key(token, consumer);
		if (key != null) {
			accesses.remove(key);
		}
	}

	/**
	 * @return the URL of the page that passes the friend server's answer back to the gadget
	 */
	public String callbackURL(HttpServletRequest req) {
		// The callback is absolute, under the external domain, followed by this web program's
		// context path.
		return ServletUtil.externalDomain(req) + req.getContextPath() + CALLBACK_PATH;
	}

	/**
	 * Returns null when anything is missing or the viewer is anonymous. Callers then neither keep
	 * nor find an access.
	 */
	static String key(SecureToken token, OAuthConsumer consumer) {
		if (token == null || consumer == null || token.getViewer() == null || "anonymous".equals(token.getViewer())) { //$NON-NLS-1$
			return null;
		}
		// A newline separates the parts: viewer "v1" with consumer key "k" gives "v1\nk".
		return token.getViewer() + "\n" + consumer.consumerKey; //$NON-NLS-1$
	}
}
