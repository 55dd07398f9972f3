package com.ibm.ram.repository.fsearch.assets;

import com.ibm.fsearch.config.FacetMappings;
import com.ibm.fsearch.search.FacetSelection;
import com.ibm.ram.internal.common.data.FacetSelectionSO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The search node of the server: the common search node over the search engine's FacetSelections,
 * with the current facets as one SearchEntry per facet selected in.
 */
public class SearchNode extends com.ibm.ram.internal.common.data.SearchNode {

	private static final long serialVersionUID = 1L;

	/**
	 * The selections made in one facet, in the order made: those on the facet and those on its
	 * peer facet.
	 */
	public static class SearchEntry implements Serializable {

		private static final long serialVersionUID = 1L;

		private String facetName;
		private List<FacetSelection> facetSelections = new ArrayList<FacetSelection>();

		SearchEntry(String facetName) {
			this.facetName = facetName;
		}

		/**
		 * @return the facet's name, without the peer "~"
		 */
		public String getFacetName() {
			return facetName;
		}

		public List<FacetSelection> getFacetSelections() {
			return facetSelections;
		}
	}

	private List<SearchEntry> currentFacets = new ArrayList<SearchEntry>();

	/**
	 * @param facetSelections the FacetSelections the search uses
	 * @param allSelections all FacetSelections in the order made
	 * @param mappings the facet mappings, or null; the entries keep the raw names
	 */
	public SearchNode(List textQueries, List facetSelections, List allSelections, FacetMappings mappings,
		boolean searchArtifacts, boolean searchForums, boolean searchShadowAssets) {
		super(textQueries, facetSelections, allSelections, searchArtifacts, searchForums, searchShadowAssets);
		// A LinkedHashMap keeps one entry per facet in the order each facet was first selected,
		// which getCurrentFacets promises; a HashMap would reorder them.
		Map<String, SearchEntry> entries = new LinkedHashMap<String, SearchEntry>();
		for (Iterator iter = allSelections.iterator(); iter.hasNext();) {
			FacetSelection selection = (FacetSelection) iter.next();
			String facetName = selection.getFacetName();
			// A peer selection goes into the entry of its facet, whose name has no leading "~".
			if (selection.isPeer()) {
				// A peer facet's name is its facet's name after the first character, so "~type"
				// files under "type" and shares its entry.
				facetName = facetName.substring(1);
			}
			SearchEntry entry = entries.get(facetName);
			if (entry == null) {
				entry = new SearchEntry(facetName);
				entries.put(facetName, entry);
			}
			// A facet's own and peer selections share one list, in the order made.
			entry.getFacetSelections().add(selection);
		}
		currentFacets.addAll(entries.values());
	}

	/**
	 * Hides the common node's method, which takes FacetSelectionSOs.
	 */
	public static String toString(List textQueries, List facetSelections, List allSelections, boolean searchArtifacts,
		boolean searchForums, boolean searchShadowAssets) {
		// This toString is the override below, so the FacetSelections are turned into
		// FacetSelectionSOs before the common node writes them.
		return new SearchNode(textQueries, facetSelections, allSelections, null, searchArtifacts, searchForums, searchShadowAssets).toString();
	}

	/**
	 * The common node writes its selections as FacetSelectionSOs, so it is handed them as those.
	 */
	@Override
	public String toString(boolean includeTextSearch) {
		List selections = new ArrayList();
		for (Iterator iter = getAllSelections().iterator(); iter.hasNext();) {
			FacetSelection selection = (FacetSelection) iter.next();
			// Only the facet name and item are carried over; a peer selection keeps its "~" in the
			// name.
			selections.add(new FacetSelectionSO(selection.getFacetName(), selection.getItem()));
		}
		// getFacetSelections() is passed unchanged; only the list of all selections is turned into
		// FacetSelectionSOs.
		return new com.ibm.ram.internal.common.data.SearchNode(getTextQueries(), getFacetSelections(), selections,
			isSearchArtifacts(), isSearchForums(), isSearchShadowAssets()).toString(includeTextSearch);
	}

	/**
	 * @return the current facets, one entry per facet selected in, in the order first selected
	 */
	@Override
	public List<SearchEntry> getCurrentFacets() {
		return currentFacets;
	}
}
