package com.ibm.ram.repository.audit;

import com.ibm.ram.repository.security.IUserInformation;

import java.sql.Timestamp;

/**
 * A search recorded: the text searched for and the facet items it was narrowed by.
 */
public class SearchActivity extends Activity {

	private final String searchTerms;
	private final String[] facets;

	SearchActivity(long activityId, Timestamp timestamp, IUserInformation user, String searchTerms, String[] facets) {
		// The type is always SEARCH, so callers give none.
		super(activityId, ActivityManager.SEARCH, timestamp, user);
		this.searchTerms = searchTerms;
		// Stored as passed, not copied: changes the caller makes to the array show through
		// getFacets().
		this.facets = facets;
		// The search text doubles as the description, so the description is null when no text was
		// searched for.
		setDescription(searchTerms);
	}

	/**
	 * @return the text searched for, or null if none was
	 */
	public String getSearchTerms() {
		return searchTerms;
	}

	/**
	 * @return the facet items selected, each as "facet,item"; null if none was
	 */
	public String[] getFacets() {
		return facets;
	}
}
