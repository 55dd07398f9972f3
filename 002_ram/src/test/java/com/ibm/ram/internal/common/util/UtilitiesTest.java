/*
 * Tests the static version and HTML helpers of Utilities by calling each with fixed strings and
 * checking the exact result.
 */
package com.ibm.ram.internal.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Asset version handling.
 */
public class UtilitiesTest {

	@Test
	public void compareVersionsIsNumericPerSegment() {
		// Segments compare as numbers, so 2 is below 10 even though "1.2" sorts after "1.10" as
		// text.
		assertTrue(Utilities.compareVersions("1.2", "1.10") < 0);
		assertTrue(Utilities.compareVersions("2.0.1", "2.0") > 0);
		// A missing trailing segment counts as equal to 0.
		assertEquals(0, Utilities.compareVersions("1.0", "1.0.0"));
		// a text segment sorts below a number
		assertTrue(Utilities.compareVersions("1.beta", "1.0") < 0);
	}

	@Test
	public void incrementVersionLevel() {
		// The level is a zero-based segment index: level 1 of "1.2.5" raises 2 to 3 and keeps no
		// later segment.
		assertEquals("1.3", Utilities.incrementVersionLevel("1.2.5", 1));
		assertEquals("2.0", Utilities.incrementVersionLevel("1.2", 0));
		// A level past the last segment appends a new ".1".
		assertEquals("1.2.1", Utilities.incrementVersionLevel("1.2", Integer.MAX_VALUE));
		// The ".1" goes after the last numeric segment, ahead of the text segment.
		assertEquals("1.2.1.beta", Utilities.incrementVersionLevel("1.2.beta", Integer.MAX_VALUE));
	}

	@Test
	public void malformedVersionIsRejectedAndNotIncremented() {
		assertTrue(Utilities.isVersionFormat("1.2.3"));
		assertFalse(Utilities.isVersionFormat("1.02"));
		assertEquals("1.02", Utilities.incrementVersionLevel("1.02", 0));
	}

	@Test
	public void stripHTMLKeepsLinkTargetAndText() {
		// The anchor tag becomes its href value with a space on each side, and the closing tag is
		// dropped, which leaves two spaces after "see".
		assertEquals("see  http://x click", Utilities.stripHTML("see <a href=\"http://x\">click</a>"));
	}

	/**
	 * Quotes in the text are kept, and one left open does not stop later tags from being stripped.
	 */
	@Test
	public void stripHTMLKeepsQuotesOfTheText() {
		assertEquals("He said \"hi\" there", Utilities.stripHTML("He said \"hi\" <b>there</b>"));
		assertEquals("5\" screen", Utilities.stripHTML("5\" <i>screen</i>"));
	}
}
