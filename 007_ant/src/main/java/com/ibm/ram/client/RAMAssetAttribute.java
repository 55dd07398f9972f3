package com.ibm.ram.client;

import com.ibm.ram.common.data.AssetAttribute;

/**
 * An attribute of the repository (its definition, with description and valid values) or of an
 * asset (with the values it holds).
 */
public class RAMAssetAttribute extends AssetAttribute {

	/**
	 * Set from the server's answer when the attribute is put, so a second put updates the
	 * attribute instead of making another.
	 */
	private String identifier;
	private String description;
	/**
	 * Null rather than empty when any value is allowed. The session leaves it unset for an empty
	 * list from the server.
	 */
	private String[] validValues;
	/**
	 * The session sends this only together with valid values.
	 */
	private boolean singleSetting = true;

	/**
	 * @return the attribute's identifier on the server, or null for a new attribute
	 */
	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the values an asset may take, or null when any value is allowed
	 */
	public String[] getValidValues() {
		return validValues;
	}

	public void setValidValues(String[] validValues) {
		this.validValues = validValues;
	}

	/**
	 * @return true if an asset may take only one of the valid values
	 */
	public boolean isSingleSetting() {
		return singleSetting;
	}

	public void setSingleSetting(boolean singleSetting) {
		this.singleSetting = singleSetting;
	}
}
