package com.ibm.ram.internal.client.ant.types;

import com.ibm.ram.client.RAMAsset;
import com.ibm.ram.common.data.SearchQuery;
import com.ibm.ram.common.data.exception.RAMRuntimeException;
import com.ibm.ram.internal.client.ant.LoggingUtil;

import java.util.List;

/**
 * A search of the repository: &lt;search query="text" maxResults="10"/&gt;. The assets found are
 * read once and kept.
 */
public class Search extends RAMDataType {

	private String query;
	private int maxResults;
	private RAMAsset[] assets;

	public void setQuery(String query) {
		this.query = query;
	}

	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}

	/**
	 * @return the assets found; none if the search failed (the error is logged)
	 */
	public RAMAsset[] getAssets() {
		// With refid, the declared search answers, so every user of the id shares one result.
		if (isReference()) {
			return ((Search) getCheckedRef(Search.class, Search.class.getName())).getAssets();
		}
		// Only a successful search is kept. After a failure each call searches again, and
		// maxResults is 0 unless set.
		if (assets == null) {
			SearchQuery searchQuery = new SearchQuery();
			searchQuery.setQueryString(query);
			searchQuery.setMaxResults(maxResults);
			try {
				assets = getSession().getAssets(searchQuery);
			} catch (RAMRuntimeException e) {
				LoggingUtil.errorGettingObject(this, query, e);
				// A new empty array, so the failure is not kept.
				return new RAMAsset[0];
			}
		}
		return assets;
	}

	public Object getModel() {
		return getAssets();
	}

	public List getChildren() {
		return null;
	}
}
