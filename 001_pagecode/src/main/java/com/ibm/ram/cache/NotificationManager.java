package com.ibm.ram.cache;

import org.apache.log4j.Logger;

/**
 * Passes cache invalidations between the servers that share a repository. Here the web program runs
 * on one server only, so there is no other server to tell: an invalidation is only delivered on this
 * server, by the entry itself. The manager keeps which context it serves.
 */
public class NotificationManager {

	private static final Logger LOGGER = Logger.getLogger(NotificationManager.class);

	/**
	 * There is one manager per class loader, serving one context at a time; a second
	 * initializeForContext replaces the id.
	 */
	private static final NotificationManager manager = new NotificationManager();

	private String contextId;

	public static NotificationManager getManager() {
		return manager;
	}

	/**
	 * Starts serving the given context.
	 */
	public synchronized void initializeForContext(String id) {
		contextId = id;
		LOGGER.debug("Cache notifications started for context " + id); //$NON-NLS-1$
	}

	/**
	 * Stops serving the current context.
	 */
	public synchronized void releaseForContext() {
		LOGGER.debug("Cache notifications stopped for context " + contextId); //$NON-NLS-1$
		// The message is logged before the id is cleared, so it names the context being released.
		contextId = null;
	}
}
