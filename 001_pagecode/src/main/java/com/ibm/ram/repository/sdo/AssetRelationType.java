package com.ibm.ram.repository.sdo;

/**
 * One end of a relationship type between assets, such as "uses"; its reverse end, if the type has
 * one, is the relationship seen from the other asset, such as "used by". Of the two ends, one is
 * the preferred end, which names the pair.
 */
public class AssetRelationType {

	private final String name;
	private final boolean preferredEnd;
	/**
	 * Not final, because both ends must exist before pair can link them to each other.
	 */
	private AssetRelationType reverse;

	/**
	 * @param name the relationship's name
	 * @param preferredEnd true for the end that names the pair
	 */
	public AssetRelationType(String name, boolean preferredEnd) {
		this.name = name;
		this.preferredEnd = preferredEnd;
	}

	/**
	 * Makes the two ends each other's reverse.
	 */
	public static void pair(AssetRelationType end, AssetRelationType reverseEnd) {
		// Both links are set, so end.getReverse().getReverse() is end again. Pairing an end anew
		// leaves its former partner still pointing at it.
		end.reverse = reverseEnd;
		reverseEnd.reverse = end;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the name shown for the relationship: its name, as the repository defines no display
	 *         names of its own
	 */
	public String getDisplayName() {
		return name;
	}

	public boolean isPreferredEnd() {
		return preferredEnd;
	}

	/**
	 * @return the other end, or null if the relationship has none
	 */
	public AssetRelationType getReverse() {
		return reverse;
	}

	/**
	 * @return the name of the other end, or null if the relationship has none
	 */
	public String getReverseName() {
		// Null-safe: an end with no reverse gives null rather than throwing.
		return reverse == null ? null : reverse.getName();
	}
}
