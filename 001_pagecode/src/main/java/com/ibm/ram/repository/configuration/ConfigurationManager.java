package com.ibm.ram.repository.configuration;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Gives the repository's settings. They are read once from the properties file
 * <code>ram.properties</code> shipped with the web program (WEB-INF/classes). A Java system property of
 * the same name overrides the file's value, so a run or a test can point, for example, at its own
 * storage folder.
 */
public class ConfigurationManager {

	private static final Logger LOGGER = Logger.getLogger(ConfigurationManager.class);

	/**
	 * The settings file, looked up on the class path.
	 */
	private static final String SETTINGS_FILE = "/ram.properties"; //$NON-NLS-1$

	private static ConfigurationManager instance;

	private final Properties settings = new Properties();

	private final Map<String, SimpleConfiguration> configurations = new HashMap<String, SimpleConfiguration>();

	/**
	 * @return the one configuration manager, reading the settings file on the first call.
	 */
	public static synchronized ConfigurationManager getInstance() {
		if (instance == null) {
			instance = new ConfigurationManager();
		}
		return instance;
	}

	private ConfigurationManager() {
		InputStream in = ConfigurationManager.class.getResourceAsStream(SETTINGS_FILE);
		if (in == null) {
			LOGGER.error("The settings file " + SETTINGS_FILE + " is missing; every setting is unset."); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		try {
			settings.load(in);
		} catch (IOException e) {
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
	 * @return the value of the setting, or null if it is not set.
	 */
	public String getProperty(String name) {
		String value = System.getProperty(name);
		return (value != null) ? value : settings.getProperty(name);
	}

	/**
	 * @return the setting as a whole number, or null if it is not set.
	 * @throws NumberFormatException if the value is not a whole number.
	 */
	public Number getNumberProperty(String name) {
		String value = getProperty(name);
		return (value == null) ? null : Integer.valueOf(value.trim());
	}

	/**
	 * @return true if the setting is "true" (in any case), false otherwise or if it is not set.
	 */
	public Boolean getBooleanProperty(String name) {
		String value = getProperty(name);
		return Boolean.valueOf(value != null && Boolean.parseBoolean(value.trim()));
	}

	/**
	 * @return the configuration entry for the setting, the same object on each call, so that listeners
	 *         added to it stay registered.
	 */
	public synchronized SimpleConfiguration getConfiguration(String name) {
		SimpleConfiguration configuration = configurations.get(name);
		if (configuration == null) {
			configuration = new SimpleConfiguration(name);
			configurations.put(name, configuration);
		}
		return configuration;
	}
}
