/*
 * Stand-in for the faceted search engine (com.ibm.fsearch.*), which cannot be had.
 * FacetMappings gives the display names of facets and facet items. This stand-in is given no
 * mapping configuration, so every name is shown as it is.
 */
package com.ibm.fsearch.config;

public class FacetMappings {

	/**
	 * @param facetName the facet
	 * @param itemName the item of the facet; the facet's own name asks for the facet's title
	 * @return the display name; the item name itself when no mapping exists
	 */
	public String getMapping(String facetName, String itemName) {
		return itemName;
	}
}
