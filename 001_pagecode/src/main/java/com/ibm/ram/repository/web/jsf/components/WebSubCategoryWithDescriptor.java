package com.ibm.ram.repository.web.jsf.components;

import com.ibm.ram.common.data.SubCategory;
import com.ibm.ram.defaultprofile.Descriptor;
import com.ibm.ram.defaultprofile.NodeDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A category below a top category of a schema, with the node of the schema it stands for and
 * whether it is set (chosen on the page).
 */
public class WebSubCategoryWithDescriptor extends SubCategory {

	private final NodeDescriptor node;
	/**
	 * Not final: the page sets and clears it through setSet.
	 */
	private boolean set;

	/**
	 * @param set true if the category starts set
	 */
	public WebSubCategoryWithDescriptor(NodeDescriptor node, boolean set) {
		this.node = node;
		this.set = set;
		setName(node.getName());
	}

	/**
	 * @param selected the categories that start set (as values), or null
	 * @return the categories of the nodes, each with those below it
	 */
	static SubCategory[] create(List<Descriptor> nodes, Map<String, NodeDescriptor> selected) {
		List<SubCategory> categories = new ArrayList<SubCategory>();
		for (Descriptor descriptor : nodes) {
			if (descriptor instanceof NodeDescriptor) {
				NodeDescriptor node = (NodeDescriptor) descriptor;
				// A node starts set when it is among the map's values; the keys are not used.
				WebSubCategoryWithDescriptor category = new WebSubCategoryWithDescriptor(node, selected != null
						&& selected.containsValue(node));
				category.setSubCategories(create(node.getSpecific(), selected));
				categories.add(category);
			}
		}
		return categories.toArray(new SubCategory[categories.size()]);
	}

	/**
	 * @return the node of the schema the category stands for
	 */
	public NodeDescriptor getInternalNodeDescriptor() {
		return node;
	}

	public boolean isSet() {
		return set;
	}

	public void setSet(boolean set) {
		this.set = set;
	}

	/**
	 * @return true if a category below this one is set
	 */
	public boolean isChildSet() {
		// Searches the whole subtree, not just the direct children. The cast holds for trees built
		// by create; a sub-category of another type throws ClassCastException.
		for (SubCategory sub : getSubCategories()) {
			WebSubCategoryWithDescriptor child = (WebSubCategoryWithDescriptor) sub;
			if (child.isSet() || child.isChildSet()) {
				return true;
			}
		}
		return false;
	}
}
