package com.ibm.ram.common.data;

/**
 * A category of a category schema with its sub-categories.
 */
public class Category {

	private String name;
	/**
	 * Starts empty, not null, so it can be looped over without a null check.
	 * setSubCategories(null) undoes that.
	 */
	private SubCategory[] subCategories = new SubCategory[0];

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public SubCategory[] getSubCategories() {
		return subCategories;
	}

	public void setSubCategories(SubCategory[] subCategories) {
		this.subCategories = subCategories;
	}
}
