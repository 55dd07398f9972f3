package com.ibm.ram.common.data;

/**
 * A value of a search facet with the number of found assets that have it. Filter name and item
 * name together select the value in a search.
 */
public class SearchFilterItem {

	/**
	 * The facet name is kept on each item, so an item alone can select its value in a search.
	 */
	private String filterName;
	private String itemName;
	private String displayName;
	/**
	 * The count is 0 until set, and item name and display name are null until set.
	 */
	private int count;

	/**
	 * @return the name of the facet the item belongs to, e.g. "fType"
	 */
	public String getFilterName() {
		return filterName;
	}

	public void setFilterName(String filterName) {
		this.filterName = filterName;
	}

	/**
	 * @return the value that selects the item, e.g. the asset type's name
	 */
	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
