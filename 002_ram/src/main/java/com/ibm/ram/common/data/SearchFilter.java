package com.ibm.ram.common.data;

/**
 * A facet of a search result, e.g. the asset types of the found assets, with one item per value.
 */
public class SearchFilter {

	private String name;
	private String displayName;
	/**
	 * Starts empty, not null. Nothing checks that each item's filter name matches this filter's
	 * name.
	 */
	private SearchFilterItem[] items = new SearchFilterItem[0];

	/**
	 * @return the facet name, e.g. "fType"
	 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public SearchFilterItem[] getItems() {
		return items;
	}

	public void setItems(SearchFilterItem[] items) {
		this.items = items;
	}
}
