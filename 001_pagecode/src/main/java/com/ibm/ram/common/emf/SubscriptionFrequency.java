package com.ibm.ram.common.emf;

/**
 * How often a user is told of what a subscription finds.
 */
public enum SubscriptionFrequency {

	/** as often as the user's preferences say */
	DEFAULT_LITERAL(0, "default"), //$NON-NLS-1$
	/** once a day */
	DAILY_LITERAL(1, "daily"), //$NON-NLS-1$
	/** once a week */
	WEEKLY_LITERAL(2, "weekly"), //$NON-NLS-1$
	/** never: the subscription is only listed */
	NONE_LITERAL(3, "none"); //$NON-NLS-1$

	/**
	 * The values are set explicitly, so reordering the constants changes ordinal() but not
	 * getValue; store getValue.
	 */
	private final int value;
	private final String literal;

	private SubscriptionFrequency(int value, String literal) {
		this.value = value;
		this.literal = literal;
	}

	public int getValue() {
		return value;
	}

	/**
	 * @return the frequency's name, as message keys use it
	 */
	public String getName() {
		return literal;
	}

	public String toString() {
		return literal;
	}
}
