package com.ibm.ram.repository.configuration;

import com.ibm.ram.cache.Cache;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * One setting, as an entry that other code can watch: listeners added with
 * {@link #addInvalidationListener(ConfigurationInvalidationAdapter)} are told when the entry is
 * invalidated, that is when its value may have changed.
 */
public class SimpleConfiguration extends AbstractConfiguration {

	private static final Logger LOGGER = Logger.getLogger(SimpleConfiguration.class);

	/**
	 * Told when a configuration entry is invalidated. Subclasses override {@link #touched}.
	 */
	public static abstract class ConfigurationInvalidationAdapter {

		/**
		 * Set by addInvalidationListener and null before then. A listener added to two entries
		 * reports only the last.
		 */
		private SimpleConfiguration configuration;

		/**
		 * Called after the entry was invalidated.
		 * 
		 * @param cacheEntry the entry that was invalidated
		 * @param local true if the change was made on this server
		 */
		protected abstract void touched(Cache.ICacheEntry cacheEntry, boolean local);

		/**
		 * @return the configuration this listener was added to.
		 */
		protected SimpleConfiguration getConfiguration() {
			return configuration;
		}
	}

	private final String name;

	/**
	 * Copy-on-write lets invalidate() iterate without a lock while listeners are added. Each add
	 * copies the list.
	 */
	private final List<ConfigurationInvalidationAdapter> listeners = new CopyOnWriteArrayList<ConfigurationInvalidationAdapter>();

	SimpleConfiguration(String name) {
		this.name = name;
	}

	public String getKey() {
		return name;
	}

	/**
	 * @return the current value of the setting, or null if it is not set.
	 */
	public String getProperty() {
		// Read through the manager each time, so it reflects the latest saved value.
		return ConfigurationManager.getInstance().getProperty(name);
	}

	/**
	 * Adds a listener that is told each time this entry is invalidated.
	 */
	public void addInvalidationListener(ConfigurationInvalidationAdapter listener) {
		// Set before the listener is added, so touched() never sees a null configuration.
		listener.configuration = this;
		listeners.add(listener);
	}

	/**
	 * Marks the entry as changed on this server and tells its listeners. A listener that fails is
	 * logged and does not keep the others from being told.
	 */
	public void invalidate() {
		for (ConfigurationInvalidationAdapter listener : listeners) {
			try {
				// Always local: this entry is invalidated only through calls made on this server.
				listener.touched(this, true);
			} catch (RuntimeException e) {
				LOGGER.error("A listener of configuration " + name + " failed", e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
}
