package com.ibm.ram.common.util;

/**
 * An artifact constraint of the asset's type that the manifest does not meet.
 */
public class ArtifactConstraintValidationError extends ValidationError {

	public ArtifactConstraintValidationError(String errorMessage) {
		// Never a blocker: the manifest can still be stored with this error.
		super(errorMessage, false);
	}
}
