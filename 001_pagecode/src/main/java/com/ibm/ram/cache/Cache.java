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

	/**
	 * Thrown when a map is registered under a name that already has one.
	 */
	public static class CachedMapAlreadyExistsException extends Exception {
		private static final long serialVersionUID = 1L;

		public CachedMapAlreadyExistsException(String name) {
			super("A map is already cached under " + name); //$NON-NLS-1$
		}
	}

	/**
	 * Thrown when an entry is added under a key that already has one.
	 */
	public static class KeyAlreadyExistsException extends Exception {
		private static final long serialVersionUID = 1L;

		public KeyAlreadyExistsException(String key) {
			super("An entry is already cached under " + key); //$NON-NLS-1$
		}
	}

	/**
	 * A value of a cached map. Once invalidated, the value is stale: it stays invalid until the
	 * entry is made anew (when the web program starts again).
	 */
	public static class CacheEntry<T> implements ICacheEntry {
		private final String key;
		private final T value;
		private final Long expires;
		private boolean invalid;

		CacheEntry(String key, T value, Long expires) {
			this.key = key;
			this.value = value;
			this.expires = expires;
		}

		public String getKey() {
			return key;
		}

		public T getValue() {
			return value;
		}

		/**
		 * @return true if the entry was invalidated or its time has run out
		 */
		public synchronized boolean isInvalid() {
			// Expiry is checked on every call, so an entry that was valid when fetched can turn
			// invalid later. The comparison is strict, so the entry is still valid during its
			// expiry millisecond.
			return invalid || (expires != null && System.currentTimeMillis() > expires.longValue());
		}

		/**
		 * The flag is never cleared; only an entry made anew under the key (by put) replaces it.
		 */
		public synchronized void invalidateValue() {
			invalid = true;
		}
	}

	/**
	 * A map of entries that the cache holds under a name.
	 */
	public static class CacheMap<T> {
		private final Map<String, CacheEntry<T>> entries = new HashMap<String, CacheEntry<T>>();

		/**
		 * @param timeToLive how many milliseconds the entry stays valid; null for as long as it is
		 *            not invalidated
		 * @throws KeyAlreadyExistsException if the map has an entry under the key; it is kept
		 */
		public synchronized void add(String key, T value, Long timeToLive) throws KeyAlreadyExistsException {
			// A duplicate key leaves the existing entry in place, even one that is invalid or
			// expired.
			if (entries.containsKey(key)) {
				throw new KeyAlreadyExistsException(key);
			}
			// The expiry is fixed when the entry is added: a time to live of 5000 added at time
			// 1000 gives 6000.
			entries.put(key, new CacheEntry<T>(key, value, timeToLive == null ? null : Long.valueOf(System
					.currentTimeMillis()
					+ timeToLive.longValue())));
		}

		/**
		 * Caches the value under the key, in place of any entry the key had, for as long as it is
		 * not invalidated.
		 */
		public synchronized void put(String key, T value) {
			entries.put(key, new CacheEntry<T>(key, value, null));
		}

		/**
		 * @return the entry under the key, or null
		 */
		public synchronized CacheEntry<T> getCacheEntry(String key) {
			return entries.get(key);
		}

		/**
		 * Entries are marked but kept, so getCacheEntry still returns them and callers must check
		 * isInvalid.
		 */
		synchronized void invalidate() {
			for (CacheEntry<T> entry : entries.values()) {
				entry.invalidateValue();
			}
		}
	}

	/**
	 * Shared by every context in the class loader and guarded by locking this map, not a Cache.
	 */
	private static final Map<String, Cache> caches = new HashMap<String, Cache>();

	private final Map<String, CacheMap<?>> maps = new HashMap<String, CacheMap<?>>();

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
	 * @return the cache of a context; one is made and registered if the context has none (as when
	 *         the code runs outside the web program).
	 */
	public static Cache getCache(String id) {
		synchronized (caches) {
			Cache cache = caches.get(id);
			// A missing cache is made and registered here, so this never returns null, and a later
			// setCache for the id fails.
			if (cache == null) {
				cache = new Cache();
				caches.put(id, cache);
			}
			return cache;
		}
	}

	/**
	 * @return a new map, to be registered with {@link #setCachedMap(String, CacheMap, boolean)}
	 */
	public <T> CacheMap<T> createMap() {
		return new CacheMap<T>();
	}

	/**
	 * @return the map registered under the name, or null
	 */
	@SuppressWarnings("unchecked")
	public synchronized <T> CacheMap<T> getCachedMap(String name) {
		// The cast is unchecked: asking for the wrong type compiles, and fails only where a value
		// is used.
		return (CacheMap<T>) maps.get(name);
	}

	/**
	 * Registers a map under a name.
	 * 
	 * @param failIfExists true to refuse the map if one is registered under the name; false to
	 *            replace it
	 */
	public synchronized void setCachedMap(String name, CacheMap<?> map, boolean failIfExists)
			throws CachedMapAlreadyExistsException {
		if (failIfExists && maps.containsKey(name)) {
			throw new CachedMapAlreadyExistsException(name);
		}
		// A replaced map is dropped without being invalidated.
		maps.put(name, map);
	}

	/**
	 * Invalidates every entry of every map: what was cached is stale.
	 */
	public synchronized void invalidateCache() {
		// This takes the cache's lock and then each map's lock; locking a map and then its cache
		// elsewhere would invert that order.
		for (CacheMap<?> map : maps.values()) {
			map.invalidate();
		}
	}

	/**
	 * Drops the cache of a context, if it has one.
	 */
	public static void removeCache(String id) {
		synchronized (caches) {
			// The maps are not invalidated, so anyone still holding the Cache keeps using it.
			caches.remove(id);
		}
	}
}
