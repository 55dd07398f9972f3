package com.ibm.ram.internal.common.data;

import java.util.Map;

/**
 * A saved visual browse canvas: its assets and users, the view position and the colours of the
 * asset types.
 */
public class VisualBrowseCanvasSO {

	/**
	 * Both arrays start empty so a new canvas reports no elements. The setters may still store
	 * null, which doGetAbstractElements counts as empty.
	 */
	private VisualBrowseAssetElementSO[] assetElement = new VisualBrowseAssetElementSO[0];
	private VisualBrowseUserElementSO[] userElement = new VisualBrowseUserElementSO[0];
	private int viewportX;
	private int viewportY;
	/**
	 * Asset type name to RGB colour.
	 */
	private Map<String, Integer> typeColorMap;

	public VisualBrowseAssetElementSO[] getAssetElement() {
		return assetElement;
	}

	public void setAssetElement(VisualBrowseAssetElementSO[] assetElement) {
		this.assetElement = assetElement;
	}

	public VisualBrowseUserElementSO[] getUserElement() {
		return userElement;
	}

	public void setUserElement(VisualBrowseUserElementSO[] userElement) {
		this.userElement = userElement;
	}

	public int getViewportX() {
		return viewportX;
	}

	public void setViewportX(int viewportX) {
		this.viewportX = viewportX;
	}

	public int getViewportY() {
		return viewportY;
	}

	public void setViewportY(int viewportY) {
		this.viewportY = viewportY;
	}

	public Map<String, Integer> getTypeColorMap() {
		return typeColorMap;
	}

	public void setTypeColorMap(Map<String, Integer> typeColorMap) {
		this.typeColorMap = typeColorMap;
	}

	/**
	 * The assets followed by the users. Not a field, so it is not written to JSON.
	 * 
	 * @return all saved elements; empty if there are none
	 */
	public VisualBrowseAbstractElement[] doGetAbstractElements() {
		// A null array counts as zero. For example, 3 assets and a null user array give an array
		// of 3, assets first.
		int assets = (assetElement == null) ? 0 : assetElement.length;
		int users = (userElement == null) ? 0 : userElement.length;
		VisualBrowseAbstractElement[] elements = new VisualBrowseAbstractElement[assets + users];
		if (assets > 0)
			System.arraycopy(assetElement, 0, elements, 0, assets);
		if (users > 0)
			System.arraycopy(userElement, 0, elements, assets, users);
		return elements;
	}
}
