package com.ibm.ram.common.data;

import com.ibm.ram.internal.common.bundles.CommonMessages;

/**
 * A set of attributes that define a relationship range. Either a {@link Range}
 * object or set of attributes that define a version of the same asset. This
 * object should only beused when either a range or list of version for the same
 * asset are specified.
 */
public class RelationshipRange {
	/**
	 * Relationship operator to constrain a source asset be linked only to
	 * target assets greater than or equal to a specific version.
	 */
	public static final String GREATER_THAN_OR_EQUAL_TO = "GREATER_THAN_OR_EQUAL_TO";
	/**
	 * Relationship operator to constrain a source asset be linked only to
	 * target asset versions greater than a specific version.
	 */
	public static final String GREATER_THAN = "GREATER_THAN";
	/**
	 * Relationship operator to constrain a source asset be linked only to
	 * target asset versions less than a specific version.
	 */
	public static final String LESS_THAN = "LESS_THAN";
	/**
	 * Relationship operator to constrain a source asset be linked only to
	 * target assets less than or equal to a specific version.
	 */
	public static final String LESS_THAN_OR_EQUAL_TO = "LESS_THAN_OR_EQUAL_TO";
	/**
	 * Range Type specifying the highest version of that asset. So only one
	 * relationship between the source asset and the highest version of the
	 * target asset.
	 */
	public static final String HIGHEST_VERSION = "Highest";
	/**
	 * Range Type specifying mutiple versions of that asset. Done one
	 * relationship between the source asset and all versions of target asset
	 * that are published to the catalog.
	 */
	public static final String ALL_VERSIONS = "All";

	/**
	 * Each bound pairs a version string with an operator constant; the setters check the operator
	 * but not the version.
	 */
	private String lowestVersion;
	private String lowestVersionType;
	private String highestVersion;
	private String highestVersionType;
	private String type;

	/**
	 * Gets the lowest version of the asset for which relationship should be
	 * created with. This field should not be empty if the range is specifying a
	 * range of versions.
	 * 
	 * @return String the lowest version of the existing asset.
	 */
	public String getLowestVersion() {
		return lowestVersion;
	}

	/**
	 * Sets lowest version of the asset for which relationship should be
	 * created. This version will be checked against the input based on the
	 * lowest version type.
	 * 
	 * @param lowestVersion
	 *            the lowest version of the existing asset.
	 */
	public void setLowestVersion(String lowestVersion) {
		this.lowestVersion = lowestVersion;
	}

	/**
	 * Gets how the relationship range should compare to the lowest version of
	 * the asset. Valid value is GREATER_THAN or GREATER_THAN_OR_EQUAL_TO.
	 * 
	 * @return String lowest version type
	 */
	public String getLowestVersionType() {
		return lowestVersionType;
	}

	/**
	 * Sets how the relationship range should compare to the lowest version of
	 * the asset. Valid value is GREATER_THAN or GREATER_THAN_OR_EQUAL_TO.
	 * 
	 * @param lowestVersionType
	 *            compared to existing assets
	 */
	public void setLowestVersionType(String lowestVersionType) {
		if (GREATER_THAN.equals(lowestVersionType)
				|| GREATER_THAN_OR_EQUAL_TO.equals(lowestVersionType)) {
			this.lowestVersionType = lowestVersionType;
		} else {
			throw new IllegalArgumentException(
					CommonMessages
							.getString("relationshiprange.lower.version.error"));
		}
	}

	/**
	 * Gets the highest version of the asset for which relationship should be
	 * created with.
	 * 
	 * @return String
	 */
	public String getHighestVersion() {
		return highestVersion;
	}

	/**
	 * Sets the highest version of the asset for which relationship should be
	 * created.
	 * 
	 * @param highestVersion
	 *            the highest value
	 */
	public void setHighestVersion(String highestVersion) {
		this.highestVersion = highestVersion;
	}

	/**
	 * Gets how the relationship range should compare to the highest version of
	 * the asset.
	 * 
	 * @return String higest version type compared to existing assets
	 */
	public String getHighestVersionType() {
		return highestVersionType;
	}

	/**
	 * Sets how the relationship range should compare to the highest version of
	 * the asset. Valid value is LESS_THAN or LESS_THAN_OR_EQUAL_TO.
	 * 
	 * @param highestVersionType
	 */
	public void setHighestVersionType(String highestVersionType) {
		if (LESS_THAN.equals(highestVersionType)
				|| LESS_THAN_OR_EQUAL_TO.equals(highestVersionType)) {
			this.highestVersionType = highestVersionType;
		} else {
			throw new IllegalArgumentException(
					CommonMessages
							.getString("relationshiprange.higher.version.error"));
		}
	}

	/**
	 * 
	 * Gets the string value of type. Valid value are HIGHEST_VERSION and
	 * ALL_VERSIONS
	 * 
	 * @return String value of type
	 */
	public String getType() {
		return type;
	}

	/**
	 * Sets the string value of type. Valid value are HIGHEST_VERSION and
	 * ALL_VERSIONS
	 *
	 * @param type
	 *            value of type
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * 
	 * @return true if the type is HIGHEST_VERSION
	 */

	public boolean isHighestVersionRangeRelationship() {
		if (HIGHEST_VERSION.equals(getType())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 
	 * @return true if the type is ALL_VERSIONS
	 */

	public boolean isAllVersionsRangeRelationship() {
		if (ALL_VERSIONS.equals(getType())) {
			return true;
		} else {
			return false;
		}
	}
}
