package com.ibm.ram.applet.common.sprite;

/**
 * Base class of the menu sprites that a canvas controller shows over the canvas. A menu sprite is
 * marked as a menu type when it is created.
 */
public abstract class AbstractMenuSprite extends CanvasSprite {

	public AbstractMenuSprite(int type, boolean hoverElement, boolean restoreableElement) {
		super(type, hoverElement, restoreableElement);
		// This runs after the CanvasSprite constructor, so every subclass is a menu from creation.
		setMenuType(true);
	}
}
