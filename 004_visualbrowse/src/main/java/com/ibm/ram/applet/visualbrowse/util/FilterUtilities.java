package com.ibm.ram.applet.visualbrowse.util;

import com.ibm.ram.common.data.AssetIdentification;
import com.ibm.ram.internal.common.data.SearchAssetInformationSO;
import com.ibm.ram.internal.common.data.SearchRelationshipInformationSO;
import com.ibm.ram.internal.common.util.SearchUtil;

import java.text.NumberFormat;

/**
 * Helpers for the search filters.
 */
public class FilterUtilities {

	private FilterUtilities() {
	}

	/**
	 * @return the count as shown after a facet item, e.g. "1,234"
	 */
	public static String getFilterCountSting(int count) {
		// The grouping follows the default locale, so 1234 shows as "1,234" in English and may use
		// another separator elsewhere.
		return NumberFormat.getIntegerInstance().format(count);
	}

	/**
	 * A text query that finds the assets the asset is related to, e.g.
	 * "uniqueAssetId:(a1...) OR uniqueAssetId:(b2...)".
	 * 
	 * @param newKey true to find them by the unique asset id, false by their id and version
	 * @return the query, or an empty string if the asset has no related assets
	 */
	public static String getAssetFilterTextQuery(SearchAssetInformationSO asset, boolean newKey) {
		StringBuffer query = new StringBuffer();
		SearchRelationshipInformationSO[] relationships = asset.getRelationshipInformation();
		// A null relationship array gives no terms, so the result is "" rather than an exception.
		for (int i = 0; relationships != null && i < relationships.length; i++) {
			// " OR " goes only between terms, so there is never a leading or trailing separator.
			if (query.length() > 0)
				query.append(" OR "); //$NON-NLS-1$
			if (newKey) {
				query.append(SearchUtil.getUniqueAssetQuery(new AssetIdentification(relationships[i].getRelatedAssetId(),
						relationships[i].getRelatedAssetVersion(), false)));
			} else {
				// The parentheses keep each id AND version pair together, giving "(id AND version)
				// OR (id AND version)" rather than an OR that splits a pair.
				query.append('(');
				query.append(SearchUtil.getExactFieldQuery("id", relationships[i].getRelatedAssetId())); //$NON-NLS-1$
				query.append(SearchUtil.AND);
				query.append(SearchUtil.getExactFieldQuery("version", relationships[i].getRelatedAssetVersion())); //$NON-NLS-1$
				query.append(')');
			}
		}
		return query.toString();
	}
}
