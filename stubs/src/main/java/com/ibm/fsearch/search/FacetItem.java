/*
 * Stand-in for the faceted search engine (com.ibm.fsearch.*), which cannot be had.
 * FacetItem is one item of a facet with the number of results that have it. Category items also
 * carry their path in the category tree and the classification schemas they belong to.
 */
package com.ibm.fsearch.search;

import java.util.List;

public class FacetItem {

	private String facetName;
	private String itemName;
	private int count;
	private String path;
	private List<String> schemas;

	/**
	 * @param path the path of a category item, or null
	 * @param schemas the schemas of a category item, or null
	 */
	public FacetItem(String facetName, String itemName, int count, String path, List<String> schemas) {
		this.facetName = facetName;
		this.itemName = itemName;
		this.count = count;
		this.path = path;
		this.schemas = schemas;
	}

	public String getFacetName() {
		return facetName;
	}

	public String getItemName() {
		return itemName;
	}

	/**
	 * @return how many results have this item
	 */
	public int getCount() {
		return count;
	}

	public String getPath() {
		return path;
	}

	public List<String> getSchemas() {
		return schemas;
	}
}
