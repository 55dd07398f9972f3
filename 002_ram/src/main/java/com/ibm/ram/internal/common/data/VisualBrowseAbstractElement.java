package com.ibm.ram.internal.common.data;

/**
 * A sprite of a saved visual browse canvas: its sprite type and where it stood.
 */
public abstract class VisualBrowseAbstractElement {

	private int type;
	private int x;
	private int y;

	/**
	 * Subclasses fix the type, 4 for VisualBrowseAssetElementSO and 6 for
	 * VisualBrowseUserElementSO. x and y start at 0.
	 */
	protected VisualBrowseAbstractElement(int type) {
		this.type = type;
	}

	/**
	 * @return the sprite type: 4 for an asset, 6 for a user
	 */
	public int getType() {
		return type;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}
}
