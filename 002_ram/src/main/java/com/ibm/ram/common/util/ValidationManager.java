package com.ibm.ram.common.util;

/**
 * Validates an asset manifest before it is stored. A manifest builder is given its validation
 * manager with {@link ManifestBuilder#setValidationManager(ValidationManager)}.
 */
public abstract class ValidationManager {

	/**
	 * The manifest to validate, set by the builder.
	 */
	ManifestBuilder manifestBuilder;

	/**
	 * @return the manifest to validate, or null if no builder has taken this manager yet
	 */
	protected ManifestBuilder getManifestBuilder() {
		// This stays null until a builder takes the manager, so subclasses must not assume a
		// manifest exists.
		return manifestBuilder;
	}

	/**
	 * @return the errors that keep the manifest from being stored at all, even as a draft
	 */
	public abstract ValidationError[] validateBlockerOnly();

	/**
	 * @return true if one of the errors keeps the manifest from being stored
	 */
	public static boolean isAnyBlockers(ValidationError[] errors) {
		// errors must not be null or hold null entries; an empty array gives false.
		for (int i = 0; i < errors.length; i++) {
			if (errors[i].isBlocker()) {
				return true;
			}
		}
		return false;
	}
}
