/*
 * Stand-in for the faceted search engine (com.ibm.fsearch.*), which cannot be had.
 * FacetComparators holds the orders facet items are sorted in.
 */
package com.ibm.fsearch.util;

import com.ibm.fsearch.search.FacetItem;

import java.util.Comparator;

public class FacetComparators {

	/**
	 * Orders facet items by count, highest first.
	 */
	public static final Comparator<FacetItem> FACET_ITEM_COUNT_COMPARATOR = new Comparator<FacetItem>() {
		public int compare(FacetItem item1, FacetItem item2) {
			return item2.getCount() - item1.getCount();
		}
	};
}
