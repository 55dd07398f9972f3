package com.ibm.ram.common.util;

/**
 * A relationship constraint of the asset's type that the manifest does not meet.
 */
public class RelationshipConstraintValidationError extends ValidationError {

	public RelationshipConstraintValidationError(String errorMessage) {
		// Never a blocker: the manifest can still be stored with this error.
		super(errorMessage, false);
	}
}
