/*
 * Round-trips search nodes between the text that SearchNode.toString writes and the SearchNode
 * constructor that parses it, covering flag-only nodes, text with facet selections and an older
 * form without the leading 1.
 */
package com.ibm.ram.internal.common.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class SearchNodeTest {

	@Test
	public void flagOnlyNodeFormatsWithoutLeadingDelimiterAndParsesBack() {
		// With no text and no selections only the artifacts flag is written, after the leading 1
		// and with no "$" before it.
		String text = SearchNode.toString(Collections.EMPTY_LIST, Collections.EMPTY_LIST, Collections.EMPTY_LIST, true, false, false);
		assertEquals("ramSearch:(1art)", text);

		SearchNode parsed = new SearchNode(text);
		assertTrue(parsed.isSearchArtifacts());
		assertFalse(parsed.isSearchForums());
		assertFalse(parsed.isSearchShadowAssets());
	}

	@Test
	public void textSelectionsAndFlagsRoundTrip() {
		List<FacetSelectionSO> selections = new ArrayList<FacetSelectionSO>();
		selections.add(new FacetSelectionSO("fTag", "a,b"));
		selections.add(new FacetSelectionSO("fType", "component"));
		// The same list is passed for both selection arguments, yet the expected text holds each
		// selection once, parts separated by "$"; parsing it back gives the item a,b, so only the
		// comma after the facet name splits.
		String text = SearchNode.toString(Arrays.asList("java"), selections, selections, false, true, true);
		assertEquals("ramSearch:(1txt,java$fTag,a,b$fType,component$frm$sdw)", text);

		SearchNode parsed = new SearchNode(text);
		assertEquals(Arrays.asList("java"), parsed.getTextQueries());
		assertEquals(2, parsed.getAllSelections().size());
		FacetSelectionSO tag = (FacetSelectionSO) parsed.getAllSelections().get(0);
		assertEquals("fTag", tag.getFacetName());
		assertEquals("a,b", tag.getItem());
		assertFalse(parsed.isSearchArtifacts());
		assertTrue(parsed.isSearchForums());
		assertTrue(parsed.isSearchShadowAssets());
		assertEquals(text, parsed.toString());
	}

	@Test
	public void parsesUnversionedNodeWithOldDelimiter() {
		// Without the leading 1, the parts are separated by "|" instead of "$".
		SearchNode parsed = new SearchNode("ramSearch:(txt,java|fTag,web)");
		assertEquals(Arrays.asList("java"), parsed.getTextQueries());
		assertEquals("web", ((FacetSelectionSO) parsed.getFacetSelections().get(0)).getItem());
	}
}
