package com.ibm.ram.common.util;

/**
 * A categorization constraint of the asset's type that the manifest does not meet.
 */
public class CategorizationConstraintValidationError extends ValidationError {

	public CategorizationConstraintValidationError(String errorMessage) {
		// Never a blocker: the manifest can still be stored with this error.
		super(errorMessage, false);
	}
}
