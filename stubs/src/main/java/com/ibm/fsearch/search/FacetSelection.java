/*
 * Stand-in for the faceted search engine (com.ibm.fsearch.*), which cannot be had.
 * FacetSelection is an item selected in a facet to narrow a search. A selection made on the peer
 * facet (the facet's name with a leading "~") is a peer selection: it is made next to the facet's
 * primary selection.
 */
package com.ibm.fsearch.search;

import java.io.Serializable;

public class FacetSelection implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String PEER_PREFIX = "~"; //$NON-NLS-1$

	private String facetName;
	private String item;

	public FacetSelection(String facetName, String item) {
		this.facetName = facetName;
		this.item = item;
	}

	public String getFacetName() {
		return facetName;
	}

	public String getItem() {
		return item;
	}

	public boolean isPeer() {
		return facetName.startsWith(PEER_PREFIX);
	}

	/**
	 * Moves the selection to the peer facet, or back to the facet itself.
	 */
	public void setPeer(boolean peer) {
		if (peer && !isPeer()) {
			facetName = getPeerFacetName(facetName);
		} else if (!peer && isPeer()) {
			facetName = facetName.substring(PEER_PREFIX.length());
		}
	}

	/**
	 * @return the name of the peer facet of the named facet
	 */
	public static String getPeerFacetName(String facetName) {
		return PEER_PREFIX + facetName;
	}
}
