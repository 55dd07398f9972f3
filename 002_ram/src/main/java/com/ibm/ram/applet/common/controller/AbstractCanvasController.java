package com.ibm.ram.applet.common.controller;

import com.ibm.ram.applet.common.model.AbstractCanvasModel;
import com.ibm.ram.applet.common.sprite.AbstractMenuSprite;
import com.ibm.ram.applet.common.sprite.CanvasSprite;

import java.awt.event.MouseEvent;

/**
 * Receives the mouse actions of a PanZoomCanvas: clicks on the empty canvas, clicks on a sprite and
 * drags of a sprite. It keeps the selected sprite of its canvas model.
 */
public abstract class AbstractCanvasController {

	protected AbstractCanvasModel canvasModel;

	protected CanvasSprite selectedElement;

	/**
	 * Called when the canvas is clicked where there is no sprite.
	 */
	public abstract void canvasClicked(MouseEvent e);

	/**
	 * Called when a sprite is clicked.
	 */
	public abstract void elementClicked(CanvasSprite ce, MouseEvent event);

	/**
	 * Called for each mouse move while a sprite is dragged.
	 * 
	 * @param dragXOffset
	 *            The distance from the sprite's x to the point where it was grabbed.
	 * @param dragYOffset
	 *            The distance from the sprite's y to the point where it was grabbed.
	 */
	public abstract void handleDragEvent(MouseEvent e, CanvasSprite ce, int dragXOffset, int dragYOffset);

	/**
	 * @return true if sprites move towards their targets step by step and deleted sprites fade out.
	 */
	public abstract boolean isAnimate();

	/**
	 * @return The menu shown on the canvas, or null.
	 */
	public abstract AbstractMenuSprite getCurrentMenu();

	/**
	 * Deselect the selected sprite, if any, and repaint.
	 */
	protected void unselectCurrentSelection() {
		if (selectedElement != null) {
			selectedElement.setSelected(false);
			// The cached image still shows the selection, so it has to be drawn again.
			selectedElement.redrawImageOnNextPaint();
			// Default clipping returns the sprite to its normal place in the painting order, since
			// the model paints in ascending clipping order.
			selectedElement.setClipping(CanvasSprite.DEFAULT_CLIPPING_VALUE);
			selectedElement = null;
			// Without a model the selection is still cleared, but nothing triggers a repaint.
			if (canvasModel != null)
				canvasModel.startPainting();
		}
	}
}
