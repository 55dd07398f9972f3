package com.ibm.ram.applet.visualbrowse.model;

import com.ibm.ram.applet.visualbrowse.VisualBrowseApplet;
import com.ibm.ram.applet.visualbrowse.util.FilterUtilities;
import com.ibm.ram.common.data.SearchFilterItem;
import com.ibm.ram.common.data.UserInformation;
import com.ibm.ram.internal.common.data.FacetSelectionSO;
import com.ibm.ram.internal.common.data.SearchAssetInformationSO;
import com.ibm.ram.internal.common.util.SearchUtil;

import java.text.MessageFormat;

import javax.swing.tree.TreePath;

/**
 * A filter of the search: either a selected facet item or a text query, with the text shown for
 * it in the filter bar.
 */
public class FilterSelection {

	private final String displayName;

	private final FacetSelectionSO facetSelection;

	private final String textQuery;

	private FilterSelection(String displayName, FacetSelectionSO facetSelection, String textQuery) {
		this.displayName = displayName;
		this.facetSelection = facetSelection;
		this.textQuery = textQuery;
	}

	/**
	 * A type, community, rating, state or tag item.
	 */
	public static FilterSelection getTypeFilter(SearchFilterItem item) {
		// An empty text query marks a facet filter, so getTextQuery never gives null.
		return new FilterSelection(item.getDisplayName(), new FacetSelectionSO(item.getFilterName(), item.getItemName()), ""); //$NON-NLS-1$
	}

	/**
	 * A category of the category tree.
	 * 
	 * @param item names the schema (filter name) and the category (item name)
	 * @param treePath the path of the category in the tree: the root, the schema, then the categories
	 *            from the schema's top down; the selected item is that path below the schema, as the
	 *            index names a category ("/top/sub")
	 */
	public static FilterSelection getCategoryFilter(SearchFilterItem item, TreePath treePath) {
		StringBuffer display = new StringBuffer();
		StringBuffer path = new StringBuffer();
		// Starts at 1 to skip the root.
		for (int i = 1; i < treePath.getPathCount(); i++) {
			if (display.length() > 0)
				display.append(" / "); //$NON-NLS-1$
			display.append(treePath.getPathComponent(i));
			// The schema shows in the display text but not in the item path. For example,
			// root/Region/Europe/France gives "Region / Europe / France" and "/Europe/France".
			if (i > 1)
				path.append('/').append(treePath.getPathComponent(i));
		}
		return new FilterSelection(display.toString(), new FacetSelectionSO(item.getFilterName(), path.toString()), ""); //$NON-NLS-1$
	}

	/**
	 * The assets the user owns.
	 */
	public static FilterSelection getUserFilter(UserInformation user) {
		// The name falls back to the uid, but the query always uses the uid.
		String name = (user.getName() != null) ? user.getName() : user.getUid();
		// A null facet selection marks a text query filter.
		return new FilterSelection(MessageFormat.format(VisualBrowseApplet.messages.getString("filter_user"), name), null, //$NON-NLS-1$
				SearchUtil.getExactFieldQuery("owner", user.getUid())); //$NON-NLS-1$
	}

	/**
	 * The assets the asset is related to.
	 * 
	 * @param newKey true if the server indexes assets by the unique asset id
	 */
	public static FilterSelection getAssetFilter(SearchAssetInformationSO asset, boolean newKey) {
		return new FilterSelection(MessageFormat.format(VisualBrowseApplet.messages.getString("filter_related"), asset.getName()), null, //$NON-NLS-1$
				FilterUtilities.getAssetFilterTextQuery(asset, newKey));
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * @return the selected facet item, or null for a text query filter
	 */
	public FacetSelectionSO getFacetSelection() {
		return facetSelection;
	}

	/**
	 * @return the text query, or an empty string for a facet filter
	 */
	public String getTextQuery() {
		return textQuery;
	}
}
