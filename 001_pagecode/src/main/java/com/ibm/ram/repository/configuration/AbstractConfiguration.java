package com.ibm.ram.repository.configuration;

import com.ibm.ram.cache.Cache;

/**
 * A setting, as an entry that can be read and invalidated.
 */
public abstract class AbstractConfiguration implements Cache.ICacheEntry {

	/**
	 * @return the current value of the setting, or null if it is not set.
	 */
	public abstract String getProperty();

	/**
	 * @return true if the setting has a value
	 */
	public boolean isPropertySet() {
		// An empty string counts as set; only null means unset.
		return getProperty() != null;
	}

	/**
	 * Marks the entry as changed, so that those who watch it read it again.
	 */
	public abstract void invalidate();
}
