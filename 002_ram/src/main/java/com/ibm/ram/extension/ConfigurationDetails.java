package com.ibm.ram.extension;

/**
 * One setting an extension asks the administrator for, such as a server URL or a password. The
 * value entered is stored under the key.
 */
public class ConfigurationDetails {

	private String key;
	private String label;
	private String description;
	/**
	 * defaultValue stays null when the five-argument constructor is used.
	 */
	private String defaultValue;
	private boolean password;
	private boolean connectionInformation;

	/**
	 * @param isPassword the value is a password, entered hidden
	 * @param isConnectionInformation the value tells how to reach another server
	 */
	public ConfigurationDetails(String key, String label, String description, boolean isPassword, boolean isConnectionInformation) {
		this.key = key;
		this.label = label;
		this.description = description;
		this.password = isPassword;
		this.connectionInformation = isConnectionInformation;
	}

	/**
	 * @param defaultValue the value offered until the administrator enters one, or null
	 */
	public ConfigurationDetails(String key, String label, String description, String defaultValue, boolean isPassword,
			boolean isConnectionInformation) {
		// Delegates first and then sets the default, which the other constructor leaves null.
		this(key, label, description, isPassword, isConnectionInformation);
		this.defaultValue = defaultValue;
	}

	public String getKey() {
		return key;
	}

	public String getLabel() {
		return label;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * @return the value offered until the administrator enters one, or null
	 */
	public String getDefaultValue() {
		return defaultValue;
	}

	public boolean isPassword() {
		return password;
	}

	public boolean isConnectionInformation() {
		return connectionInformation;
	}
}
