package com.ibm.ram.common.emf;

/**
 * How the count of a constraint is to be met.
 */
public enum ConstraintMatch {
	/**
	 * Each constant says how to compare with the constraint's count: exactly, at least, or at
	 * most.
	 */
	EXACTLY_LITERAL, SAME_OR_MORE_LITERAL, SAME_OR_LESS_LITERAL
}
