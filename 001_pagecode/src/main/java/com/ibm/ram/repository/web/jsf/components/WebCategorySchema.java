package com.ibm.ram.repository.web.jsf.components;

import com.ibm.ram.common.data.Category;
import com.ibm.ram.defaultprofile.ClassificationSchema;
import com.ibm.ram.defaultprofile.Descriptor;
import com.ibm.ram.defaultprofile.NodeDescriptor;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.sdo.ClassificationSchemaCommunity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * A category schema as the pages show it: its name and its categories, each with its path from
 * the schema's top, the URI pages name it by and whether the asset is classified with it.
 */
public class WebCategorySchema {

	/**
	 * A category of the schema, as a line of a list.
	 */
	public static class CategoryEntry {
		private final String path;
		private final String uri;
		private final boolean selected;

		CategoryEntry(String path, String uri, boolean selected) {
			this.path = path;
			this.uri = uri;
			this.selected = selected;
		}

		/**
		 * @return the names from the schema's top category down to this one, joined by " / "
		 */
		public String getPath() {
			return path;
		}

		/**
		 * @return the URI that names the category (the schema's URI with the category as fragment)
		 */
		public String getUri() {
			return uri;
		}

		/**
		 * @return true if the asset is classified with the category
		 */
		public boolean isSelected() {
			return selected;
		}
	}

	private final ClassificationSchema schema;
	private final String uri;
	private final ClassificationSchemaCommunity community;
	private final Map<String, NodeDescriptor> selected;
	/**
	 * The list and the array are built on first use and kept, so later changes to the schema or to
	 * selected are not seen.
	 */
	private List<CategoryEntry> categoryList;
	private Category[] categories;

	/**
	 * @param selected the categories the asset is classified with, by their path (see
	 *            {@link com.ibm.ram.repository.web.upload.WebCategoryConverter#getPathToNodeDescriptor(NodeDescriptor)}),
	 *            or null
	 */
	public WebCategorySchema(ClassificationSchema schema, String uri, ClassificationSchemaCommunity community,
			Map<String, NodeDescriptor> selected) {
		this.schema = schema;
		this.uri = uri;
		this.community = community;
		this.selected = selected;
	}

	public String getName() {
		return schema.getName();
	}

	/**
	 * @return the schema's URI
	 */
	public String getURI() {
		return uri;
	}

	/**
	 * @return the community the schema was offered by, or null
	 */
	public ClassificationSchemaCommunity getCommunity() {
		return community;
	}

	/**
	 * @return every category of the schema, each before the categories below it
	 */
	public List<CategoryEntry> getCategoryList() {
		if (categoryList == null) {
			categoryList = new ArrayList<CategoryEntry>();
			// An empty parent path marks the top level, whose names get no separator.
			addCategories(schema.getDescriptor(), ""); //$NON-NLS-1$
		}
		return categoryList;
	}

	/**
	 * @return one category, named as the schema, whose sub-categories are the schema's top
	 *         categories, each with the categories below it, as {@link WebSubCategoryWithDescriptor}s
	 *         set if the asset is classified with them
	 */
	public Category[] getCategories() {
		if (categories == null) {
			// The root only groups the top categories; it has a name but no node.
			Category root = new Category();
			root.setName(schema.getName());
			root.setSubCategories(WebSubCategoryWithDescriptor.create(schema.getDescriptor(), selected));
			categories = new Category[] { root };
		}
		return categories;
	}

	/**
	 * Adds the nodes depth first, each before those below it. A descriptor that is not a
	 * NodeDescriptor is skipped with everything below it.
	 */
	private void addCategories(List<Descriptor> descriptors, String parentPath) {
		for (Descriptor descriptor : descriptors) {
			if (descriptor instanceof NodeDescriptor) {
				NodeDescriptor node = (NodeDescriptor) descriptor;
				// For example, "Finance" below the top category "Domain" gives "Domain / Finance".
				String path = parentPath.length() == 0 ? node.getName() : parentPath + " / " + node.getName(); //$NON-NLS-1$
				categoryList.add(new CategoryEntry(path, IRepositoryAccess.FACTORY.getInstance().getLocalClassificationSchemaURIString(
						EcoreUtil.getURI(node)), selected != null && selected.containsValue(node)));
				// The recursion has no depth limit and follows the schema's nesting.
				addCategories(node.getSpecific(), path);
			}
		}
	}
}
