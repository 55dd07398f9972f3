package com.ibm.ram.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * A cache of a web program (a context). Each context registers its cache under its id while it runs.
 */
public class Cache {

	/**
	 * An entry of a cache, handed to the listeners that are told when it is invalidated.
	 */
	public interface ICacheEntry {
		/**
		 * @return the key of the entry.
		 */
		String getKey();
	}

	/**
	 * Thrown when a cache is registered under an id that already has one.
	 */
	public static class CacheAlreadyExistsException extends Exception {
		private static final long serialVersionUID = 1L;

		public CacheAlreadyExistsException(String id) {
			super("A cache is already registered for " + id); //$NON-NLS-1$
		}
	}

	private static final Map<String, Cache> caches = new HashMap<String, Cache>();

	/**
	 * Registers the cache of a context.
	 * 
	 * @throws CacheAlreadyExistsException if the context already has one; it is kept.
	 */
	public static void setCache(String id, Cache cache) throws CacheAlreadyExistsException {
		synchronized (caches) {
			if (caches.containsKey(id)) {
				throw new CacheAlreadyExistsException(id);
			}
			caches.put(id, cache);
		}
	}

	/**
	 * Drops the cache of a context, if it has one.
	 */
	public static void removeCache(String id) {
		synchronized (caches) {
			caches.remove(id);
		}
	}
}
