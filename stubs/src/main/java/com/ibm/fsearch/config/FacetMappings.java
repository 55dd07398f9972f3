/*
 * Stand-in for the faceted search engine (com.ibm.fsearch.*), which cannot be had.
 * FacetMappings gives the display names of facets and facet items. This stand-in is given no
 * mapping configuration: the mappings are the ones added while it runs, and a name without one is
 * shown as it is.
 */
package com.ibm.fsearch.config;

import java.util.HashMap;
import java.util.Map;

public class FacetMappings {

	private Map<String, String> mappings = new HashMap<String, String>();

	/**
	 * @param facetName the facet
	 * @param itemName the item of the facet; the facet's own name asks for the facet's title
	 * @return the display name; the item name itself when no mapping exists
	 */
	public synchronized String getMapping(String facetName, String itemName) {
		String mapping = mappings.get(facetName + '\n' + itemName);
		return mapping == null ? itemName : mapping;
	}

	/**
	 * Gives an item of a facet (or, by the facet's own name, the facet) its display name.
	 */
	public synchronized void addMapping(String facetName, String itemName, String mapping) {
		mappings.put(facetName + '\n' + itemName, mapping);
	}
}
