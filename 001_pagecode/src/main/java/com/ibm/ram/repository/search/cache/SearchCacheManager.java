package com.ibm.ram.repository.search.cache;

import org.apache.log4j.Logger;

/**
 * The caches of search. Search makes its results from the stored assets for each query, so it
 * keeps no cache.
 */
public class SearchCacheManager {

	private static final Logger LOGGER = Logger.getLogger(SearchCacheManager.class);

	private static final SearchCacheManager instance = new SearchCacheManager();

	public static SearchCacheManager getInstance() {
		return instance;
	}

	/**
	 * Empties the caches of search: there are none to empty.
	 */
	public void clearCaches() {
		// This only logs. Nothing is held that could go stale, so it may be called at any time.
		LOGGER.info("The search caches were cleared"); //$NON-NLS-1$
	}
}
