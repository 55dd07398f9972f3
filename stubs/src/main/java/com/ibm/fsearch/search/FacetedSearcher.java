/*
 * Stand-in for the faceted search engine (com.ibm.fsearch.*), which cannot be had.
 * FacetedSearcher narrows the documents a query matched by the facet items selected, counts the
 * facet items of the documents left and hands out one page of them.
 */
package com.ibm.fsearch.search;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.ibm.fsearch.InvalidQueryException;

public class FacetedSearcher {

	/**
	 * The names of the facets the index knows.
	 */
	private Set<String> facetNames = new HashSet<String>();

	/**
	 * @param index every document of the index; the facets its documents have are the ones a
	 *            selection may name
	 */
	public FacetedSearcher(List<SearchDoc> index) {
		for (SearchDoc doc : index) {
			for (FacetItem item : doc.getFacetItems()) {
				facetNames.add(item.getFacetName());
			}
		}
	}

	/**
	 * The value a selection of the item names: the path of a category item (one with schemas),
	 * which ends with the item's name; the name of any other item.
	 */
	private static String getSelectionValue(FacetItem item) {
		return item.getSchemas() != null ? item.getPath() : item.getItemName();
	}

	/**
	 * @param matches the documents the query matched, in the order to hand out
	 * @param selections the facet items selected (FacetSelection): a document is kept when it has
	 *            every one of them; a peer selection selects in the facet without its "~"
	 * @param calculateFacets false to count no facets
	 * @param offset the position of the first document of the page
	 * @param maxResults the most documents of the page; negative for all
	 * @throws InvalidQueryException if a selection names a facet the index does not know
	 */
	public SearchResult search(List<SearchDoc> matches, List selections, boolean calculateFacets, int offset,
		int maxResults) throws InvalidQueryException {
		for (Object o : selections) {
			FacetSelection selection = (FacetSelection) o;
			if (!facetNames.contains(facetName(selection))) {
				throw new InvalidQueryException("No facet " + selection.getFacetName() + " is known", selection); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		List<SearchDoc> kept = new ArrayList<SearchDoc>();
		for (SearchDoc doc : matches) {
			if (hasAll(doc, selections)) {
				kept.add(doc);
			}
		}
		List<Facet> facets = new ArrayList<Facet>();
		if (calculateFacets) {
			facets = countFacets(kept);
		}
		int from = Math.max(0, Math.min(offset, kept.size()));
		int to = maxResults < 0 ? kept.size() : Math.min(kept.size(), from + maxResults);
		return new SearchResult(new ArrayList<SearchDoc>(kept.subList(from, to)), kept.size(), from, facets);
	}

	private static String facetName(FacetSelection selection) {
		return selection.isPeer() ? selection.getFacetName().substring(1) : selection.getFacetName();
	}

	private static boolean hasAll(SearchDoc doc, List selections) {
		for (Object o : selections) {
			FacetSelection selection = (FacetSelection) o;
			boolean has = false;
			for (FacetItem item : doc.getFacetItems()) {
				if (item.getFacetName().equals(facetName(selection)) && getSelectionValue(item).equals(selection.getItem())) {
					has = true;
					break;
				}
			}
			if (!has) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return the facets of the documents, each item counted once per document that has it
	 */
	private static List<Facet> countFacets(List<SearchDoc> docs) {
		Map<String, Map<String, FacetItem>> counts = new LinkedHashMap<String, Map<String, FacetItem>>();
		for (SearchDoc doc : docs) {
			Set<String> counted = new HashSet<String>();
			for (FacetItem item : doc.getFacetItems()) {
				String key = getSelectionValue(item);
				if (!counted.add(item.getFacetName() + '\n' + key)) {
					continue;
				}
				Map<String, FacetItem> items = counts.get(item.getFacetName());
				if (items == null) {
					items = new LinkedHashMap<String, FacetItem>();
					counts.put(item.getFacetName(), items);
				}
				FacetItem counting = items.get(key);
				items.put(key, new FacetItem(item.getFacetName(), item.getItemName(), counting == null ? 1 : counting
					.getCount() + 1, item.getPath(), item.getSchemas()));
			}
		}
		List<Facet> facets = new ArrayList<Facet>();
		for (Map.Entry<String, Map<String, FacetItem>> facet : counts.entrySet()) {
			facets.add(new Facet(facet.getKey(), new ArrayList<FacetItem>(facet.getValue().values())));
		}
		return facets;
	}
}
