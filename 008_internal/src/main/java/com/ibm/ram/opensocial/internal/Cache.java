package com.ibm.ram.opensocial.internal;

import com.ibm.ram.opensocial.container.internal.HttpGetOperation;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the results of fetches for a few minutes, so that a gadget's spec is not fetched again for
 * each of its requests. Only fetches that gave a result are kept, at most the last 100.
 */
public class Cache {

	static final long TIME_TO_LIVE = 5 * 60 * 1000L;

	static final int SIZE = 100;

	/* the fetch with the time it ran, by kind of fetch, URL and variant */
	private static final Map<List<Object>, Object[]> ENTRIES = new LinkedHashMap<List<Object>, Object[]>(16, 0.75f, true) {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<List<Object>, Object[]> eldest) {
			return size() > SIZE;
		}
	};

	/**
	 * Runs the fetch, unless the same kind of fetch of the same URL and variant ran a short time ago.
	 * 
	 * @param variant what else the result depends on (such as a locale), or null
	 * @return the fetch that ran, whose result is to be used
	 */
	@SuppressWarnings("unchecked")
	public static <T extends HttpGetOperation<?>> T execute(T operation, Object variant) {
		List<Object> key = Arrays.asList(operation.getClass(), operation.getUrl(), variant);
		long now = System.currentTimeMillis();
		synchronized (ENTRIES) {
			Object[] entry = ENTRIES.get(key);
			// An entry five minutes old is a miss; it stays until a successful run replaces it.
			if (entry != null && now - (Long) entry[1] < TIME_TO_LIVE) {
				return (T) entry[0];
			}
		}
		// Runs outside the lock so a slow fetch blocks no other lookups. Two threads that miss
		// together both fetch, and the later put wins.
		operation.run();
		// Failed fetches are not kept, so the next request tries again.
		if (operation.getResult() != null) {
			synchronized (ENTRIES) {
				// now is taken before the fetch, so the five minutes count from its start.
				ENTRIES.put(key, new Object[] { operation, Long.valueOf(now) });
			}
		}
		return operation;
	}
}
