package com.ibm.ram.internal.client.ant.types;

import com.ibm.ram.common.data.SubCategory;
import com.ibm.ram.internal.client.ant.LoggingUtil;
import com.ibm.ram.internal.client.bundles.ClientMessages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A group of &lt;category&gt; elements; nested in an &lt;asset&gt;, it puts the asset in them.
 */
public class Categories extends RAMDataType {

	private List categories = new ArrayList();

	public void add(Category category) {
		category.setParent(this);
		categories.add(category);
	}

	/**
	 * Puts the parent asset in each category; one that is not defined is skipped with a warning.
	 */
	public void commitModel() {
		// The group must be nested in an <asset>; any other parent fails this cast.
		Asset asset = (Asset) getParent();
		for (Iterator iter = categories.iterator(); iter.hasNext();) {
			Category category = (Category) iter.next();
			// Asked of the repository on each call, because Category does not keep the result.
			SubCategory subCategory = category.getSubCategory();
			// An undefined category, or one whose lookup failed, is skipped with a warning. The
			// others are still applied.
			if (subCategory == null) {
				LoggingUtil.warn(category, MessageFormat.format(ClientMessages.getString("Ant.CategoryNotDefined"), //$NON-NLS-1$
						category.getFullPath()));
			} else {
				asset.getAsset().categorize(subCategory);
			}
		}
	}

	public Object getModel() {
		return categories;
	}

	public List getChildren() {
		return categories;
	}
}
