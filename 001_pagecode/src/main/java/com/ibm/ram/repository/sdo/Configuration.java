package com.ibm.ram.repository.sdo;

/**
 * A setting the repository stores: a key and its value.
 */
public class Configuration {

	/**
	 * Key and value start null, and nothing here checks either one.
	 */
	private String key;
	private String value;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
