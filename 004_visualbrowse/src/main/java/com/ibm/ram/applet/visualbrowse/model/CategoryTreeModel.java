package com.ibm.ram.applet.visualbrowse.model;

import com.ibm.ram.applet.visualbrowse.swing.JFilter;
import com.ibm.ram.applet.visualbrowse.util.FilterUtilities;
import com.ibm.ram.common.data.Category;
import com.ibm.ram.common.data.CategorySchema;
import com.ibm.ram.common.data.SearchFilter;
import com.ibm.ram.common.data.SearchFilterItem;
import com.ibm.ram.internal.common.data.FacetSelectionSO;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The category tree of the advanced filters: the category schemas, each with its categories. A
 * search's facets give the number of found assets per category; the facet of a schema is named
 * like the schema and its items like the categories. Observers are told when a category is
 * selected.
 */
public class CategoryTreeModel extends Observable {

	private final DefaultTreeModel treeModel;

	/** Schema name and category name to the number of found assets. */
	private final Map<String, Integer> counts = new HashMap<String, Integer>();

	/** Schema name and category name of the categories the search is filtered by. */
	private final Set<String> filtered = new HashSet<String>();

	private TreePath selectedPath;

	/**
	 * @param filters the facets of a search of all assets
	 * @param schemas the category schemas; null for none
	 */
	public CategoryTreeModel(SearchFilter[] filters, CategorySchema[] schemas) {
		// Tree paths hold the root at index 0, the schema at 1, and categories from 2 down.
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("Categories"); //$NON-NLS-1$
		if (schemas != null) {
			for (int i = 0; i < schemas.length; i++) {
				DefaultMutableTreeNode schemaNode = new DefaultMutableTreeNode(schemas[i].getName());
				addCategories(schemaNode, schemas[i].getCategories());
				root.add(schemaNode);
			}
		}
		treeModel = new DefaultTreeModel(root);
		setCounts(filters);
	}

	private static void addCategories(DefaultMutableTreeNode parent, Category[] categories) {
		if (categories == null)
			return;
		for (int i = 0; i < categories.length; i++) {
			DefaultMutableTreeNode node = new DefaultMutableTreeNode(categories[i].getName());
			addCategories(node, categories[i].getSubCategories());
			parent.add(node);
		}
	}

	public DefaultTreeModel getTreeModel() {
		return treeModel;
	}

	private void setCounts(SearchFilter[] filters) {
		counts.clear();
		if (filters == null)
			return;
		for (int i = 0; i < filters.length; i++) {
			SearchFilterItem[] items = filters[i].getItems();
			for (int j = 0; items != null && j < items.length; j++) {
				// When a facet repeats an item name, the later count wins.
				counts.put(key(filters[i].getName(), items[j].getItemName()), Integer.valueOf(items[j].getCount()));
			}
		}
	}

	private static String key(String schema, String category) {
		// For example, "Region" and "France" give "Region\nFrance".
		return schema + '\n' + category;
	}

	private static String key(TreePath path) {
		// A path with fewer than 3 components is the root or a schema, which have no count.
		if (path.getPathCount() < 3)
			return null;
		// Only the schema and the last category name make the key, so two categories with the same
		// name in one schema share a count and a filtered state.
		return key(path.getPathComponent(1).toString(), path.getLastPathComponent().toString());
	}

	/**
	 * Take the counts of a search and the filters it was made with.
	 * 
	 * @param facets the facets of the search
	 * @param filters the filters of the filter bar
	 */
	public void update(SearchFilter[] facets, List<JFilter> filters) {
		// Both sets are refilled under the lock that getLabel and isFiltered take, so the tree
		// never reads them half filled.
		synchronized (this) {
			setCounts(facets);
			filtered.clear();
			for (JFilter filter : filters) {
				FacetSelectionSO selection = filter.getFilter().getFacetSelection();
				// a category is selected by its path, whose last name is the category's
				if (selection != null)
					filtered.add(key(selection.getFacetName(), selection.getItem().substring(selection.getItem().lastIndexOf('/') + 1)));
			}
		}
		// The tree is reloaded on the event thread after the lock is released, so its labels are
		// read again.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				treeModel.reload();
			}
		});
	}

	/**
	 * @return the text of a node: the category name and the number of found assets
	 */
	public synchronized String getLabel(TreePath path) {
		String name = path.getLastPathComponent().toString();
		String key = key(path);
		Integer count = (key == null) ? null : counts.get(key);
		if (count == null)
			return name;
		return name + " [" + FilterUtilities.getFilterCountSting(count.intValue()) + "]"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return true if the search is filtered by the category of the path
	 */
	public synchronized boolean isFiltered(TreePath path) {
		String key = key(path);
		return key != null && filtered.contains(key);
	}

	/**
	 * Select a node and tell the observers.
	 */
	public void select(TreePath path) {
		selectedPath = path;
		setChanged();
		// Observers are told on the caller's thread.
		notifyObservers();
	}

	/**
	 * @return the name of the selected category, or null if none is selected (a schema is no
	 *         category)
	 */
	public String getSelectedComponent() {
		if (selectedPath == null || selectedPath.getPathCount() < 3)
			return null;
		return selectedPath.getLastPathComponent().toString();
	}

	public TreePath getSelectedPaths() {
		return selectedPath;
	}
}
