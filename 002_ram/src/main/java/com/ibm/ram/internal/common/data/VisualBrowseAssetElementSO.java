package com.ibm.ram.internal.common.data;

/**
 * An asset of a saved visual browse canvas, with the search information it was shown with.
 */
public class VisualBrowseAssetElementSO extends VisualBrowseAbstractElement {

	private SearchAssetInformationSO assetInformation;

	public VisualBrowseAssetElementSO() {
		// 4 is the asset sprite type that getType reports; the user element passes 6.
		super(4);
	}

	public SearchAssetInformationSO getAssetInformation() {
		return assetInformation;
	}

	public void setAssetInformation(SearchAssetInformationSO assetInformation) {
		this.assetInformation = assetInformation;
	}
}
