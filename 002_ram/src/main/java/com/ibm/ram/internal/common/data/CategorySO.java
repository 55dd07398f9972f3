/*
 * Appends a subcategory by copying the current array into one a slot longer, placing the new entry
 * last and storing the result; the current array must be non-null.
 */
package com.ibm.ram.internal.common.data;

import com.ibm.ram.common.data.Category;
import com.ibm.ram.common.data.SubCategory;

public class CategorySO extends Category {

	public void addSubCategory(SubCategory sub){
		SubCategory[] children = super.getSubCategories();
		SubCategory[] s = new SubCategory[children.length + 1];
		System.arraycopy(children, 0, s, 0, children.length);
		s[s.length - 1] = sub;
		super.setSubCategories(s);
	}
}
