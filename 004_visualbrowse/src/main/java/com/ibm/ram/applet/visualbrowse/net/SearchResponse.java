package com.ibm.ram.applet.visualbrowse.net;

import com.ibm.ram.applet.common.net.ServerAccess;
import com.ibm.ram.internal.common.data.FacetSelectionSO;
import com.ibm.ram.internal.common.data.SearchResultSO;
import com.ibm.ram.internal.common.util.VisualBrowseServletAccessor;
import com.ibm.ram.internal.json.JsonUtil;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * An asset search: the caller fills the request, getSearchResult sends it and decodes the reply.
 * A search can be cancelled while it runs; a cancelled search returns null.
 */
public abstract class SearchResponse extends ServerAccess {

	/** The decoded reply, or null until the search has run. */
	protected SearchResultSO searchResult;

	private SearchRequest searchRequest = null;

	/**
	 * Volatile, so a cancel set from another thread is seen by the thread reading the reply.
	 */
	private volatile boolean cancel = false;

	/**
	 * What to search for: text queries (Lucene syntax) and selected facet items.
	 */
	public static class SearchRequest {
		/**
		 * These fields are what getRequestInput encodes, so renaming or adding one changes the
		 * body sent to the server.
		 */
		private List<String> textQueries = new ArrayList<String>();
		private List<FacetSelectionSO> facetSelections = new ArrayList<FacetSelectionSO>();
		private List<FacetSelectionSO> allSelections = new ArrayList<FacetSelectionSO>();
		private boolean searchFacetCountsOnly = false;
		private boolean searchArtifacts = false;
		private boolean searchForums = false;
		private boolean searchShadowAssets = false;

		public List<String> getTextQueries() {
			return textQueries;
		}

		/**
		 * Blank queries are left out, so a search with only an empty text field has no text
		 * query at all.
		 */
		public void setTextQueries(List<String> textQueries) {
			// A new list is built, so the caller's list is not kept. A null list throws
			// NullPointerException. Kept queries are not trimmed: ["", "  ", "java"] keeps only
			// "java".
			this.textQueries = new ArrayList<String>();
			for (String query : textQueries) {
				if (query != null && query.trim().length() > 0)
					this.textQueries.add(query);
			}
		}

		/**
		 * @return one selection per facet
		 */
		public List<FacetSelectionSO> getFacetSelections() {
			return facetSelections;
		}

		public void setFacetSelections(List<FacetSelectionSO> facetSelections) {
			// Stored as given, not copied, so later changes to the caller's list change the
			// request.
			this.facetSelections = facetSelections;
		}

		/**
		 * @return every selection, also several of one facet
		 */
		public List<FacetSelectionSO> getAllSelections() {
			return allSelections;
		}

		/**
		 * Stored as given, like setFacetSelections.
		 */
		public void setAllSelections(List<FacetSelectionSO> allSelections) {
			this.allSelections = allSelections;
		}

		/**
		 * @param searchFacetCountsOnly true if only the facets of the result are wanted
		 */
		public void setSearchFacetCountsOnly(boolean searchFacetCountsOnly) {
			this.searchFacetCountsOnly = searchFacetCountsOnly;
		}

		public boolean isSearchArtifacts() {
			return searchArtifacts;
		}

		public boolean isSearchForums() {
			return searchForums;
		}

		public boolean isSearchShadowAssets() {
			return searchShadowAssets;
		}
	}

	public SearchResponse(URL url) {
		super(url);
	}

	public SearchResponse(VisualBrowseServletAccessor searchServletaccessor, String uri) {
		super(searchServletaccessor, uri);
	}

	public SearchRequest getSearchRequest() {
		// One request per response object; the caller fills it before getSearchResult.
		if (searchRequest == null) {
			searchRequest = new SearchRequest();
		}
		return searchRequest;
	}

	/**
	 * Run the search.
	 * 
	 * @return the result, or null if the search was cancelled
	 * @throws IOException if the server cannot be reached or answers with an error
	 */
	public abstract SearchResultSO getSearchResult() throws IOException;

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	/**
	 * @return the request as the body to send
	 */
	protected String getRequestInput() {
		// Encoded on every call, so it reflects the request as it is at that moment.
		return JsonUtil.getGson().toJson(getSearchRequest());
	}
}
