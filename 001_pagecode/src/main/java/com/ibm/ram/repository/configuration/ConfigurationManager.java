package com.ibm.ram.repository.configuration;

import com.ibm.ram.common.util.InputStreamInformation;
import com.ibm.ram.internal.rest.RequestStatus;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.sdo.Entitlement;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.RAMEntitlementException;
import com.ibm.ram.repository.security.SecurityManager;
import com.ibm.ram.repository.storage.StorageAccess;
import com.ibm.ram.rtc.access.JazzClientException;
import com.ibm.ram.rtc.access.NotFoundException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Gives the repository's settings. They are read once from the properties file
 * <code>ram.properties</code> shipped with the web program (WEB-INF/classes). A Java system property of
 * the same name overrides the file's value, so a run or a test can point, for example, at its own
 * storage folder. A value the administrator saves ({@link #setProperty(IUser, String, String)})
 * overrides both; saved values are kept in the storage folder.
 */
public class ConfigurationManager {

	private static final Logger LOGGER = Logger.getLogger(ConfigurationManager.class);

	/**
	 * The settings file, looked up on the class path.
	 */
	private static final String SETTINGS_FILE = "/ram.properties"; //$NON-NLS-1$

	/**
	 * Made on the first getInstance() call, under that method's lock.
	 */
	private static ConfigurationManager instance;

	private final Properties settings = new Properties();

	/**
	 * One entry per name, so setProperty finds the same entry that listeners were added to.
	 * Entries are never removed.
	 */
	private final Map<String, SimpleConfiguration> configurations = new HashMap<String, SimpleConfiguration>();

	/**
	 * @return the one configuration manager, reading the settings file on the first call.
	 */
	public static synchronized ConfigurationManager getInstance() {
		// The lock keeps two first callers from each reading the settings file.
		if (instance == null) {
			instance = new ConfigurationManager();
		}
		return instance;
	}

	private ConfigurationManager() {
		// The leading '/' looks the name up from the class path root, not from this class's
		// package.
		InputStream in = ConfigurationManager.class.getResourceAsStream(SETTINGS_FILE);
		if (in == null) {
			LOGGER.error("The settings file " + SETTINGS_FILE + " is missing; every setting is unset."); //$NON-NLS-1$ //$NON-NLS-2$
			// Leaves the file's settings empty, so only saved values and system properties are
			// seen.
			return;
		}
		try {
			settings.load(in);
		} catch (IOException e) {
			// Properties.load may keep the entries it read before the error.
			LOGGER.error("Could not read the settings file " + SETTINGS_FILE, e); //$NON-NLS-1$
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// nothing more to do
			}
		}
	}

	/**
	 * Where the settings saved by the administrator are kept, in the storage folder.
	 */
	private static final String SAVED_SETTINGS = "settings.properties"; //$NON-NLS-1$

	/**
	 * The settings saved by the administrator; read from the storage folder on first use.
	 */
	private Properties saved;

	private synchronized Properties getSaved() {
		if (saved == null) {
			// set first: finding the storage folder reads a setting
			saved = new Properties();
			// A failed read leaves saved empty but not null, so it is not tried again for the life
			// of this manager.
			try {
				InputStreamInformation in = new StorageAccess().download(URI.create(SAVED_SETTINGS),
						RequestStatus.ALWAYS_RETURN_STATUS, null);
				try {
					saved.load(in.getIs());
				} finally {
					// Closed even when load fails.
					in.closeIs();
				}
			} catch (FileNotFoundException e) {
				// none saved yet
			} catch (Exception e) {
				LOGGER.error("Could not read the saved settings " + SAVED_SETTINGS, e); //$NON-NLS-1$
			}
		}
		return saved;
	}

	/**
	 * @return the value of the setting, or null if it is not set: the value the administrator
	 *         saved, else the Java system property, else the settings file's.
	 */
	public String getProperty(String name) {
		// Order: saved, then system property, then file. For example, with x=1 in the file, -Dx=2,
		// and x=3 saved, the value is "3".
		String value = getSaved().getProperty(name);
		if (value == null) {
			value = System.getProperty(name);
		}
		return (value != null) ? value : settings.getProperty(name);
	}

	/**
	 * @return the value the settings file gives: a whole number as an Integer, else the text; null
	 *         if the file does not set it.
	 */
	public Object getDefaultValue(String name) {
		// Reads only the file, ignoring saved values and system properties.
		String value = settings.getProperty(name);
		try {
			// " 42 " gives the Integer 42. "4.2" or "yes" is returned as the untrimmed text.
			return (value == null) ? null : Integer.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return value;
		}
	}

	/**
	 * @throws RAMEntitlementException if the user may not change the repository's settings: only
	 *             the repository administrator may
	 */
	public void assertConfigure(IUser user) {
		// Only a holder of ADMIN on the console group passes.
		user.assertEntitled(SecurityManager.getManager().getConsoleGroup(), Entitlement.ADMIN_LITERAL);
	}

	/**
	 * @return true if the user may change the repository's settings
	 */
	public boolean canConfigure(IUser user) {
		return user.isEntitled(SecurityManager.getManager().getConsoleGroup(), Entitlement.ADMIN_LITERAL);
	}

	/**
	 * The setting that holds the format version of the search index.
	 */
	public static final String INDEX_VERSION_KEY = "com.ibm.ram.index.version"; //$NON-NLS-1$

	/**
	 * Thrown when the server named for the Rational Team Concert repository is not one.
	 */
	public static class RAMJazzWrongServer extends Exception {
		private static final long serialVersionUID = 1L;

		public RAMJazzWrongServer(String message) {
			super(message);
		}
	}

	/**
	 * @param recheck true to check again rather than answer what was found before
	 * @return what is wrong with the database and application server the repository was set up on
	 *         by hand: nothing, as the repository is held in memory
	 */
	public EnumSet<IRepositoryAccess.ManualConfigurationStatus> isRAMDBManuallyConfiguredCorrectly(boolean recheck) {
		return EnumSet.noneOf(IRepositoryAccess.ManualConfigurationStatus.class);
	}

	/**
	 * @return true: the repository, held in memory, is made by this version of the program
	 */
	public boolean isDBAtCorrectVersion() {
		return true;
	}

	/**
	 * @return true: the search index is made over the stored assets by this version of the program
	 */
	public boolean isIndexAtCorrectVersion() {
		return true;
	}

	/**
	 * @return the version of the Rational Team Concert repository the repository works with: none is
	 *         set up, so null
	 */
	public String getRTCVersion() {
		return null;
	}

	/**
	 * @param recheck true to try again rather than answer what was found before
	 * @return true if the Rational Team Concert repository can be reached: none is set up, so false
	 */
	public boolean isRTCConnectionSuccesful(boolean recheck) throws RAMJazzWrongServer, JazzClientException,
			NotFoundException, RAMConfigurationException {
		return false;
	}

	/**
	 * @return true if the Rational Team Concert repository is of a version the repository works with:
	 *         none is set up, so there is none to upgrade
	 */
	public boolean isRTCAtCorrectVersion() {
		return true;
	}

	/**
	 * Saves a setting, kept in the storage folder so that it outlives a restart; the setting's
	 * configuration entry, if it has one, is invalidated.
	 * 
	 * @param value the value; null to unset it
	 * @return true if the value changed
	 * @throws RAMConfigurationException if the setting could not be saved
	 */
	public boolean setProperty(IUser user, String name, String value) throws RAMConfigurationException {
		// Checked before the lock, so a refused user neither waits on it nor touches storage.
		assertConfigure(user);
		SimpleConfiguration configuration;
		synchronized (this) {
			// Compared with the effective value, so giving the value the file already sets saves
			// nothing and returns false.
			String old = getProperty(name);
			if (value == null ? old == null : value.equals(old)) {
				return false;
			}
			// A copy is changed, so if storing fails the in-memory saved values stay as they were.
			Properties changed = new Properties();
			changed.putAll(getSaved());
			if (value == null) {
				// Unsetting removes only the saved value, so a system property or file value, if
				// any, shows again.
				changed.remove(name);
			} else {
				changed.setProperty(name, value);
			}
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				changed.store(out, "Settings saved by the administrator"); //$NON-NLS-1$
				// The whole set of saved values is written, not only the changed one.
				new StorageAccess().store(URI.create(SAVED_SETTINGS), new ByteArrayInputStream(out.toByteArray()));
			} catch (Exception e) {
				throw new RAMConfigurationException("Could not save the setting " + name, e); //$NON-NLS-1$
			}
			// Swapped in only after the store succeeded.
			saved = changed;
			// Looked up under the lock but invalidated after it is released. A listener that calls
			// back into this manager, or blocks, then does not hold it.
			configuration = configurations.get(name);
		}
		LOGGER.info("User " + user.getUid() + " set " + name + " to " + value); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (configuration != null) {
			configuration.invalidate();
		}
		return true;
	}

	/**
	 * @see #setProperty(IUser, String, String)
	 */
	public boolean setProperty(IUser user, String name, boolean value) throws RAMConfigurationException {
		// Stored as "true" or "false".
		return setProperty(user, name, String.valueOf(value));
	}

	/**
	 * @see #setProperty(IUser, String, String)
	 */
	public boolean setProperty(IUser user, String name, Integer value) throws RAMConfigurationException {
		// A null Integer unsets the setting.
		return setProperty(user, name, value == null ? null : value.toString());
	}

	/**
	 * @return the setting as a whole number, or null if it is not set.
	 * @throws NumberFormatException if the value is not a whole number.
	 */
	public Number getNumberProperty(String name) {
		String value = getProperty(name);
		// Only whole numbers in int range. " 7 " gives 7; "7.5" or "3000000000" throws
		// NumberFormatException.
		return (value == null) ? null : Integer.valueOf(value.trim());
	}

	/**
	 * @return true if the setting is "true" (in any case), false otherwise or if it is not set.
	 */
	public Boolean getBooleanProperty(String name) {
		String value = getProperty(name);
		// "TRUE " gives true; "yes", "1" or an unset setting give false.
		return Boolean.valueOf(value != null && Boolean.parseBoolean(value.trim()));
	}

	/**
	 * @return the configuration entry for the setting, the same object on each call, so that listeners
	 *         added to it stay registered.
	 */
	public synchronized SimpleConfiguration getConfiguration(String name) {
		// Created on first request and kept, so every caller shares one entry and its listeners.
		SimpleConfiguration configuration = configurations.get(name);
		if (configuration == null) {
			configuration = new SimpleConfiguration(name);
			configurations.put(name, configuration);
		}
		return configuration;
	}
}
