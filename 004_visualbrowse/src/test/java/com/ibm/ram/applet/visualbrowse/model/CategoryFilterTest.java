/*
 * Builds a one-schema category tree, turns its first leaf into a category filter and checks the
 * filter's facet name, its item path below the schema and its display name. It then checks that,
 * once the model is updated with that filter, the leaf reports as filtered and its parent does
 * not.
 */
package com.ibm.ram.applet.visualbrowse.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.ram.applet.visualbrowse.swing.JFilter;
import com.ibm.ram.common.data.Category;
import com.ibm.ram.common.data.CategorySchema;
import com.ibm.ram.common.data.SearchFilterItem;
import com.ibm.ram.common.data.SubCategory;

import java.util.Collections;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.Test;

/**
 * A category chosen in the tree filters the search by its path below the schema, as the server's
 * index names it, and is shown as filtered in the tree.
 */
public class CategoryFilterTest {

	@Test
	public void nestedCategorySelectedByItsPath() {
		// Three levels: schema Domains over category Finance over subcategory Banking, so the
		// tree's first leaf is expected to be the Banking node.
		SubCategory banking = new SubCategory();
		banking.setName("Banking"); //$NON-NLS-1$
		Category finance = new Category();
		finance.setName("Finance"); //$NON-NLS-1$
		finance.setSubCategories(new SubCategory[] { banking });
		CategorySchema schema = new CategorySchema();
		schema.setName("Domains"); //$NON-NLS-1$
		schema.setCategories(new Category[] { finance });
		CategoryTreeModel model = new CategoryTreeModel(null, new CategorySchema[] { schema });

		DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getTreeModel().getRoot();
		TreePath path = new TreePath(root.getFirstLeaf().getPath());
		SearchFilterItem item = new SearchFilterItem();
		item.setFilterName("Domains"); //$NON-NLS-1$
		item.setItemName("Banking"); //$NON-NLS-1$
		// The item names only the schema and the leaf, yet the expected item is /Finance/Banking,
		// so the path below the schema must come from the tree path.
		FilterSelection filter = FilterSelection.getCategoryFilter(item, path);
		assertEquals("Domains", filter.getFacetSelection().getFacetName()); //$NON-NLS-1$
		assertEquals("/Finance/Banking", filter.getFacetSelection().getItem()); //$NON-NLS-1$
		assertEquals("Domains / Finance / Banking", filter.getDisplayName()); //$NON-NLS-1$

		// Before update the model holds no filter.
		assertFalse(model.isFiltered(path));
		model.update(null, Collections.singletonList(new JFilter(filter)));
		assertTrue(model.isFiltered(path));
		// Only the exact selected node counts as filtered, not its ancestors.
		assertFalse(model.isFiltered(path.getParentPath()));
	}
}
