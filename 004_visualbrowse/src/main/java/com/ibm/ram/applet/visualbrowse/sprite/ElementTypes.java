package com.ibm.ram.applet.visualbrowse.sprite;

import com.ibm.ram.applet.common.sprite.CanvasSprite;

/**
 * The sprite types of the visual browse canvas.
 */
public class ElementTypes {

	/** A relationship line between two sprites. */
	public static final int BOND = 1;

	/** An asset. */
	public static final int ASSET = 4;

	/** A menu. */
	public static final int MENU = 5;

	/** A saved canvas on the favorites canvas. */
	public static final int FAVORITE = 9;

	private ElementTypes() {
	}

	/**
	 * @return true if the sprite shows an asset (and so is an IAssetElement)
	 */
	public static boolean isAssetType(CanvasSprite ce) {
		// Null is not an asset. Only the type number is checked, so any sprite built with ASSET
		// must implement IAssetElement.
		return ce != null && ce.getType() == ASSET;
	}
}
