package com.ibm.ram.repository.util;

import com.ibm.ram.common.data.Category;
import com.ibm.ram.common.data.CategorySchema;
import com.ibm.ram.common.data.SubCategory;
import com.ibm.ram.common.util.ManifestBuilder;
import com.ibm.ram.defaultprofile.NodeDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * Copies manifest objects into the plain objects of common.data.
 */
public class POJODataUtilities {

	/**
	 * @return the schema with the categories an asset is classified with: each as its top category,
	 *         with the categories down to it as one chain of subcategories
	 */
	public static CategorySchema copy(ManifestBuilder.ClassificationUpdate update) {
		CategorySchema schema = new CategorySchema();
		schema.setName(update.getSchema().getName());
		List<Category> categories = new ArrayList<Category>();
		// Two nodes under the same top category give two Category entries with one name; they are
		// not merged.
		for (NodeDescriptor node : update.getNodeDescriptors()) {
			List<NodeDescriptor> chain = new ArrayList<NodeDescriptor>();
			// Walks up through getGeneral and inserts at the front, so the chain is top first. C
			// under B under A gives [A, B, C].
			for (NodeDescriptor n = node; n != null; n = n.getGeneral()) {
				chain.add(0, n);
			}
			Category top = new Category();
			top.setName(chain.get(0).getName());
			Category parent = top;
			for (int i = 1; i < chain.size(); i++) {
				SubCategory sub = new SubCategory();
				sub.setName(chain.get(i).getName());
				// Each level gets exactly one subcategory, the next in the chain.
				parent.setSubCategories(new SubCategory[] { sub });
				parent = sub;
			}
			categories.add(top);
		}
		schema.setCategories(categories.toArray(new Category[categories.size()]));
		return schema;
	}
}
