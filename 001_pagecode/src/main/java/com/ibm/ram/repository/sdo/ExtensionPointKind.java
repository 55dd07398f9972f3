package com.ibm.ram.repository.sdo;

/**
 * The kinds of custom extensions an administrator uploads.
 */
public final class ExtensionPointKind {

	/**
	 * Plain int constants, so that get can use them as case labels.
	 */
	public static final int CUSTOM_REVIEW = 0;
	public static final int POLICY_GOVERNOR = 1;

	/**
	 * A custom review process ({@link com.ibm.ram.extension.CustomReviewProcess}).
	 */
	public static final ExtensionPointKind CUSTOM_REVIEW_LITERAL = new ExtensionPointKind(CUSTOM_REVIEW);

	/**
	 * A policy governor ({@link com.ibm.ram.extension.PolicyGovernor}).
	 */
	public static final ExtensionPointKind POLICY_GOVERNOR_LITERAL = new ExtensionPointKind(POLICY_GOVERNOR);

	private final int value;

	/**
	 * Private, so only the two literals exist and kinds can be compared with ==.
	 */
	private ExtensionPointKind(int value) {
		this.value = value;
	}

	/**
	 * @return the kind with the value, or null if there is none
	 */
	public static ExtensionPointKind get(int value) {
		switch (value) {
		case CUSTOM_REVIEW:
			return CUSTOM_REVIEW_LITERAL;
		case POLICY_GOVERNOR:
			return POLICY_GOVERNOR_LITERAL;
		default:
			return null;
		}
	}

	public int getValue() {
		return value;
	}
}
