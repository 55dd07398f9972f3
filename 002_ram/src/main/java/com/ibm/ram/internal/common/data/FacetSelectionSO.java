package com.ibm.ram.internal.common.data;

/**
 * A selected item of a search facet, for example facet "fType" with item "Component".
 */
public class FacetSelectionSO {

	private String facetName;
	private String item;

	/**
	 * @param facetName the facet name
	 * @param item the selected item of the facet
	 */
	public FacetSelectionSO(String facetName, String item) {
		// The fields are set only here; the class has no setters.
		this.facetName = facetName;
		this.item = item;
	}

	public String getFacetName() {
		return facetName;
	}

	public String getItem() {
		return item;
	}
}
