package com.ibm.ram.common.data;

/**
 * A category schema: a named tree of categories that assets are classified by.
 */
public class CategorySchema {

	private String name;
	/**
	 * Starts empty, not null. The array is returned and stored as given.
	 */
	private Category[] categories = new Category[0];

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the top categories of the schema
	 */
	public Category[] getCategories() {
		return categories;
	}

	public void setCategories(Category[] categories) {
		this.categories = categories;
	}
}
