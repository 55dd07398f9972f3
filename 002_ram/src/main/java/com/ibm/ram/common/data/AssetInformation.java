/*
 * Holds an asset's summary values as plain fields. Its GUID and version are not stored here:
 * getGUID and getVersion read them from the identification object each time, so replacing that
 * object changes what both return.
 */
package com.ibm.ram.common.data;

/**
 * Summary information about an asset.
 */
public class AssetInformation {

	/**
	 * Starts as a fresh identification so getGUID and getVersion work on a new instance; after
	 * setIdentification(null) both throw NullPointerException.
	 */
	private AssetIdentification identification = new AssetIdentification();
	private String name;
	private String shortDescription;
	private String typeName;
	private String stateName;
	private String communityName;
	/**
	 * A primitive, so an asset that has never been rated reads as 0.0, not null.
	 */
	private double averageRating;
	private int managementStyle;
	/**
	 * Time of the last modification in milliseconds.
	 */
	private long lastModified;

	public AssetIdentification getIdentification() {
		return identification;
	}

	public void setIdentification(AssetIdentification identification) {
		this.identification = identification;
	}

	/**
	 * @return the GUID of the identification
	 */
	public String getGUID() {
		// Delegates on every call and keeps no copy, so changes made to the identification show up
		// here at once.
		return identification.getGUID();
	}

	/**
	 * @return the version of the identification
	 */
	public String getVersion() {
		return identification.getVersion();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public String getStateName() {
		return stateName;
	}

	public void setStateName(String stateName) {
		this.stateName = stateName;
	}

	public String getCommunityName() {
		return communityName;
	}

	public void setCommunityName(String communityName) {
		this.communityName = communityName;
	}

	public double getAverageRating() {
		return averageRating;
	}

	public void setAverageRating(double averageRating) {
		this.averageRating = averageRating;
	}

	public int getManagementStyle() {
		return managementStyle;
	}

	public void setManagementStyle(int managementStyle) {
		this.managementStyle = managementStyle;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
}
