package com.ibm.ram.common.util;

/**
 * An error in one of the asset's own fields.
 */
public class FieldValidationError extends ValidationError {

	/** the version field */
	public static final int VERSION = 2;
	/** the community field */
	public static final int COMMUNITY = 3;
	/** the name field */
	public static final int NAME = 4;

	/**
	 * Only 2, 3 and 4 have constants here; 1 (asset type) and 5 (short description) are passed as
	 * bare numbers, so a new constant must not reuse them.
	 */
	private final int fieldId;
	private final boolean required;

	/**
	 * @param fieldId the field: 1 the asset type, 2 the version, 3 the community, 4 the name, 5 the
	 *            short description
	 * @param required true if the error is that the field has no value
	 * @param blocker true if the error keeps the manifest from being stored at all
	 */
	public FieldValidationError(int fieldId, boolean required, String errorMessage, boolean blocker) {
		super(errorMessage, blocker);
		this.fieldId = fieldId;
		this.required = required;
	}

	public int getFieldId() {
		return fieldId;
	}

	public boolean isRequired() {
		return required;
	}
}
