package com.ibm.ram.applet.common.model;

import com.ibm.ram.applet.common.container.PanZoomCanvas;
import com.ibm.ram.applet.common.sprite.CanvasSprite;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JViewport;
import javax.swing.Timer;

/**
 * The sprites shown on a PanZoomCanvas. Sprites move and resize towards their targets a step on
 * each paint, so startPainting repaints the canvas on a timer until every sprite is in place.
 * Deleted sprites leave the visible list at once and are painted, fading, until they are gone.
 */
public abstract class AbstractCanvasModel {

	/** Time between two animation frames, in milliseconds. */
	private static final int FRAME_DELAY = 40;

	private static final double ZOOM_FACTOR = 1.25;

	private static final double MIN_SCALE = 0.4;

	private static final double MAX_SCALE = 2.0;

	/** Space left between sprites placed by the model. */
	private static final int GAP = 20;

	/**
	 * This is static, so hiding relationships applies to every canvas model at once.
	 */
	private static boolean hideRelationships = false;

	/**
	 * A copy-on-write list lets paint iterate while sprites are added or removed. It also lets
	 * paint remove faded sprites from deletedElements inside its own loop.
	 */
	private final List<CanvasSprite> visibleElements = new CopyOnWriteArrayList<CanvasSprite>();

	private final List<CanvasSprite> deletedElements = new CopyOnWriteArrayList<CanvasSprite>();

	private PanZoomCanvas canvas;

	private CanvasSprite hovered;

	private boolean processing = false;

	private String processingMessage;

	private double scale = 1.0;

	private final Timer timer;

	public AbstractCanvasModel() {
		timer = new Timer(FRAME_DELAY, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				PanZoomCanvas c = canvas;
				// The timer stops once nothing moves or the canvas is gone or hidden. It still
				// repaints this one last time, so the final frame is drawn.
				if (c == null || !c.isShowing() || isSettled()) {
					timer.stop();
				}
				if (c != null)
					c.repaint();
			}
		});
	}

	/**
	 * @return true if no sprite moves, resizes, fades or waits for its image to be drawn.
	 */
	private boolean isSettled() {
		// Fading deleted sprites keep the animation running until they have left the list.
		if (!deletedElements.isEmpty())
			return false;
		for (CanvasSprite ce : visibleElements) {
			if (!ce.isInPlace() || !ce.isCorrectSize() || ce.isRedrawImageOnNextPaint())
				return false;
		}
		return true;
	}

	/**
	 * Whether the sprites that draw relationships are hidden, on every canvas.
	 */
	public static boolean isHideRelationships() {
		return hideRelationships;
	}

	public static void setHideRelationships(boolean hide) {
		hideRelationships = hide;
	}

	public void setCanvas(PanZoomCanvas canvas) {
		this.canvas = canvas;
	}

	/**
	 * The sprites on the canvas, in painting order.
	 */
	public List<CanvasSprite> getVisibleElements() {
		return visibleElements;
	}

	/**
	 * Add a sprite to the canvas.
	 * 
	 * @param layoutOverride
	 *            true if the caller has placed the sprite. Otherwise a sprite whose layout is
	 *            controlled by the layout manager is placed in the first free spot of the visible
	 *            area.
	 */
	public void addElement(CanvasSprite ce, boolean layoutOverride) {
		// The scale is set first because placeInFreeSpot uses the scaled size.
		ce.setScale(scale);
		if (!layoutOverride && ce.isLayoutControlledByLayoutManager())
			placeInFreeSpot(ce);
		visibleElements.add(ce);
	}

	private void placeInFreeSpot(CanvasSprite ce) {
		Rectangle view = getViewRectangle();
		int width = (int) (ce.getWidth() * ce.getScale()) + GAP;
		int height = (int) (ce.getHeight() * ce.getScale()) + GAP;
		// The bounds try at least one cell even when the sprite is larger than the view. For
		// example, with a view width of 300 and a sprite width of 400, the cell is 420 and the
		// bound is 440, so x = view.x + 20 is still tried once.
		for (int y = view.y + GAP; y + height <= view.y + Math.max(view.height, height + GAP); y += height) {
			for (int x = view.x + GAP; x + width <= view.x + Math.max(view.width, width + GAP); x += width) {
				if (isFree(x, y, width, height)) {
					moveTo(ce, x, y);
					return;
				}
			}
		}
		// If no cell is free, the sprite goes to the top left and may cover others.
		moveTo(ce, view.x + GAP, view.y + GAP);
	}

	private boolean isFree(int x, int y, int width, int height) {
		for (CanvasSprite other : visibleElements) {
			// Only sprites placed by the layout manager count as obstacles.
			if (other.isLayoutControlledByLayoutManager() && other.intersects(x, y, width, height))
				return false;
		}
		return true;
	}

	private static void moveTo(CanvasSprite ce, int x, int y) {
		ce.setX(x);
		ce.setY(y);
		// The target is set too, so the sprite appears in place instead of animating towards its
		// old target.
		ce.setTargetX(x);
		ce.setTargetY(y);
	}

	private Rectangle getViewRectangle() {
		if (canvas != null && canvas.getViewport() != null)
			return canvas.getViewport().getViewRect();
		// This size is used before a canvas with a viewport is set.
		return new Rectangle(0, 0, 800, 600);
	}

	/**
	 * Remove a sprite from the canvas. It is painted, fading out, until it is no longer visible.
	 */
	public void delete(CanvasSprite ce) {
		// Deleting a sprite that is not visible, or deleting it twice, does nothing.
		if (visibleElements.remove(ce)) {
			ce.setDeleted(true);
			deletedElements.add(ce);
		}
		// Clearing hovered stops its hover sprites from being painted after the delete.
		if (hovered == ce)
			hovered = null;
	}

	/**
	 * Move the given sprites to the front of the painting order, so the other sprites are painted
	 * over them.
	 */
	public void sortVisibleElementsForPainting(List<? extends CanvasSprite> elements) {
		// Sprites not on the canvas are skipped, and duplicates are kept once. The painting order
		// sorts by clipping with a stable sort, so this order only decides among sprites with
		// equal clipping.
		List<CanvasSprite> ordered = new ArrayList<CanvasSprite>(visibleElements.size());
		for (CanvasSprite ce : elements) {
			if (visibleElements.contains(ce) && !ordered.contains(ce))
				ordered.add(ce);
		}
		for (CanvasSprite ce : visibleElements) {
			if (!ordered.contains(ce))
				ordered.add(ce);
		}
		visibleElements.clear();
		visibleElements.addAll(ordered);
	}

	/**
	 * Repaint the canvas until every sprite is in place.
	 */
	public void startPainting() {
		// Without a canvas the timer is not started.
		if (canvas != null) {
			timer.start();
			canvas.repaint();
		}
	}

	public void stopPainting() {
		timer.stop();
	}

	public boolean isPainting() {
		return timer.isRunning();
	}

	/**
	 * Stop painting and let go of the canvas.
	 */
	public void dispose() {
		timer.stop();
		canvas = null;
		hovered = null;
	}

	/**
	 * Set the sprite under the mouse; its hover sprites are painted over the others. Null removes
	 * the hover effects.
	 */
	public void setHovered(CanvasSprite ce) {
		if (hovered != ce) {
			hovered = ce;
			startPainting();
		}
	}

	/**
	 * Whether the canvas shows that work is in progress, with the processing message.
	 */
	public void setProcessing(boolean processing) {
		this.processing = processing;
		if (canvas != null)
			canvas.repaint();
	}

	public void setProcessingMessage(String processingMessage) {
		this.processingMessage = processingMessage;
		if (canvas != null)
			canvas.repaint();
	}

	/**
	 * Line up the sprites placed by the layout manager, from the top left of the visible area.
	 * 
	 * @param vertical
	 *            1 for a column, 0 for a row.
	 * @param animate
	 *            true to move the sprites step by step, false to put them in place at once.
	 */
	public void groupElements(int vertical, boolean animate) {
		Rectangle view = getViewRectangle();
		int x = view.x + GAP;
		int y = view.y + GAP;
		for (CanvasSprite ce : visibleElements) {
			if (!ce.isLayoutControlledByLayoutManager())
				continue;
			ce.setTargetX(x);
			ce.setTargetY(y);
			if (!animate) {
				ce.setX(x);
				ce.setY(y);
			}
			if (vertical == 1)
				y += (int) (ce.getHeight() * ce.getScale()) + GAP;
			else
				x += (int) (ce.getWidth() * ce.getScale()) + GAP;
		}
		startPainting();
	}

	public void zoomIn(JViewport viewport) {
		// Each zoom multiplies by 1.25 and stops at 2.0. From 1.0 the steps are 1.25, 1.5625,
		// 1.953125 and then 2.0.
		setScale(Math.min(scale * ZOOM_FACTOR, MAX_SCALE), viewport);
	}

	public void zoomOut(JViewport viewport) {
		// Zooming out from 1.0 gives 0.8, 0.64, 0.512 and 0.4096, then stops at 0.4.
		setScale(Math.max(scale / ZOOM_FACTOR, MIN_SCALE), viewport);
	}

	public void restoreDefaultZoom(JViewport viewport) {
		setScale(1.0, viewport);
	}

	/**
	 * Scale the sprites that support it, and move every sprite towards or away from the center of
	 * the visible area by the same ratio.
	 */
	private void setScale(double newScale, JViewport viewport) {
		// The ratio is taken against the old scale, so repeated zooms compose. With a center x of
		// 400 and a ratio of 1.25, a sprite at x = 500 moves to 525.
		double ratio = newScale / scale;
		scale = newScale;
		Rectangle view = viewport.getViewRect();
		int centerX = view.x + view.width / 2;
		int centerY = view.y + view.height / 2;
		for (CanvasSprite ce : visibleElements) {
			ce.setScale(scale);
			int x = centerX + (int) ((ce.getX() - centerX) * ratio);
			int y = centerY + (int) ((ce.getY() - centerY) * ratio);
			// Targets are scaled as well, so a sprite that is still moving heads for the scaled
			// spot.
			int targetX = centerX + (int) ((ce.getTargetX() - centerX) * ratio);
			int targetY = centerY + (int) ((ce.getTargetY() - centerY) * ratio);
			ce.setX(x);
			ce.setY(y);
			ce.setTargetX(targetX);
			ce.setTargetY(targetY);
			// The cached image was drawn at the old scale.
			ce.redrawImageOnNextPaint();
		}
		startPainting();
	}

	/**
	 * Paint the fading deleted sprites, then the visible ones (selected ones last), then the hover
	 * sprites of the hovered one, then the processing message.
	 * 
	 * @param visibleRect
	 *            The part of the canvas that is shown.
	 * @param animateDelete
	 *            true to fade deleted sprites out, false to drop them at once.
	 */
	public void paint(Graphics g, GraphicsConfiguration gc, Rectangle visibleRect, boolean animateDelete) {
		for (CanvasSprite ce : deletedElements) {
			ce.paint(g, gc, animateDelete);
			if (!ce.isVisible())
				deletedElements.remove(ce);
		}
		for (CanvasSprite ce : getPaintingOrder()) {
			ce.paint(g, gc, animateDelete);
		}
		// hovered is read once, so the null check and the loop use the same sprite even if it
		// changes meanwhile.
		CanvasSprite hoveredElement = hovered;
		if (hoveredElement != null && hoveredElement.getHoverElements() != null) {
			for (CanvasSprite ce : hoveredElement.getHoverElements()) {
				ce.paint(g, gc, animateDelete);
			}
		}
		if (processing && processingMessage != null && visibleRect != null) {
			g.setColor(Color.DARK_GRAY);
			g.drawString(processingMessage, visibleRect.x + GAP, visibleRect.y + GAP);
		}
	}

	/**
	 * The visible sprites in ascending clipping order; sprites with the same clipping keep their
	 * order.
	 */
	private List<CanvasSprite> getPaintingOrder() {
		List<CanvasSprite> ordered = new ArrayList<CanvasSprite>(visibleElements);
		Collections.sort(ordered, new CanvasSprite.ClippingComparator());
		return ordered;
	}

	/**
	 * @return The topmost visible sprite at the point, or null.
	 */
	public CanvasSprite getElementAt(Point p) {
		List<CanvasSprite> ordered = getPaintingOrder();
		// The loop walks from the last painted sprite, so the topmost sprite is found first.
		for (int i = ordered.size() - 1; i >= 0; i--) {
			CanvasSprite ce = ordered.get(i);
			if (ce.isVisible() && ce.intersects(p.x, p.y, 1, 1))
				return ce;
		}
		return null;
	}
}
