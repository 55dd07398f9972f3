package com.ibm.ram.applet.lifecycle.model;

import com.ibm.ram.applet.common.container.PanZoomCanvas;
import com.ibm.ram.applet.lifecycle.panel.LifecyclePanel;
import com.ibm.ram.applet.lifecycle.sprite.StateSprite;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JViewport;

/**
 * Places the state sprites of a lifecycle diagram that have no saved coordinates: the initial
 * state at the left of the view, and the targets of a state's exit conditions in a column to its
 * right, moved down where they would cover a state already placed.
 */
public class LifecycleCanvasLayout {

	/** Space between the view's left edge and the initial state. */
	private static final int MARGIN = 40;

	/** Horizontal space between a state and the column of its targets. */
	private static final int COLUMN_GAP = 80;

	/** Vertical space between states of a column. */
	private static final int ROW_GAP = 30;

	/**
	 * Place a state that has no saved coordinates at the left of the view, halfway down the window
	 * (or near the top without a window size), below any of the given states it would cover.
	 */
	public static void addStateSprite(StateSprite sprite, List<StateSprite> placed, Dimension windowSize) {
		// States with saved coordinates keep them.
		if (sprite.getStateConfiguration().getCoordinates() != null)
			return;
		Point view = getViewPosition();
		int x = view.x + MARGIN;
		int y = view.y + MARGIN;
		if (windowSize != null)
			y = view.y + Math.max(MARGIN, (windowSize.height - (int) sprite.getHeight()) / 2);
		moveTo(sprite, x, freeY(sprite, x, y, placed));
	}

	/**
	 * Place the states that have no saved coordinates in a column to the right of the starting
	 * state, centered on it, below any state already on the diagram that they would cover.
	 */
	public static void calculateSpritePoints(List<StateSprite> sprites, StateSprite startingSprite) {
		List<StateSprite> placed = new ArrayList<StateSprite>();
		// States already shown on the diagram are obstacles too.
		if (LifecyclePanel.visitedStates != null)
			placed.addAll(LifecyclePanel.visitedStates.values());
		for (StateSprite sprite : sprites) {
			if (sprite.getStateConfiguration().getCoordinates() != null)
				placed.add(sprite);
		}

		List<StateSprite> toPlace = new ArrayList<StateSprite>();
		int columnHeight = 0;
		for (StateSprite sprite : sprites) {
			if (sprite.getStateConfiguration().getCoordinates() == null) {
				toPlace.add(sprite);
				columnHeight += (int) sprite.getHeight() + ROW_GAP;
			}
		}
		if (toPlace.isEmpty())
			return;
		// The gap after the last state is dropped. Three states of height 40 give 3 * 70 - 30 =
		// 180.
		columnHeight -= ROW_GAP;

		int x = startingSprite.getX() + (int) startingSprite.getWidth() + COLUMN_GAP;
		// The column is centered on the starting state: a height of 40 against 180 starts the
		// column 70 above the starting state.
		int y = startingSprite.getY() + ((int) startingSprite.getHeight() - columnHeight) / 2;
		for (StateSprite sprite : toPlace) {
			y = freeY(sprite, x, y, placed);
			moveTo(sprite, x, y);
			// Each placed state becomes an obstacle for the states after it.
			placed.add(sprite);
			y += (int) sprite.getHeight() + ROW_GAP;
		}
	}

	/**
	 * Scroll the view so the diagram is centered horizontally in a window of the given width.
	 */
	public static void centerViewport(double width) {
		JViewport viewport = PanZoomCanvas.viewport;
		if (viewport == null || LifecyclePanel.visitedStates == null || LifecyclePanel.visitedStates.isEmpty())
			return;
		Rectangle diagram = null;
		for (StateSprite sprite : LifecyclePanel.visitedStates.values()) {
			if (diagram == null)
				diagram = sprite.getBounds();
			else
				diagram = diagram.union(sprite.getBounds());
		}
		Point view = viewport.getViewPosition();
		// The view's left edge is set to diagram.x - (width - diagram.width) / 2. A width of 1000
		// with a diagram at x = 300 and width 400 gives 0. Negative results are clamped to 0.
		int x = diagram.x - (int) ((width - diagram.width) / 2);
		viewport.setViewPosition(new Point(Math.max(0, x), view.y));
	}

	/**
	 * @return The first y from the given one at which the sprite covers none of the placed states.
	 */
	private static int freeY(StateSprite sprite, int x, int y, Collection<StateSprite> placed) {
		// The check repeats until a pass finds no overlap, because moving down can land on a state
		// checked earlier in the pass.
		boolean moved = true;
		while (moved) {
			moved = false;
			Rectangle box = sprite.getBounds();
			// The box is moved from the sprite's current spot to the candidate spot.
			box.translate(x - sprite.getX(), y - sprite.getY());
			// States closer than ROW_GAP / 2 to the box count as overlapping.
			box.grow(ROW_GAP / 2, ROW_GAP / 2);
			for (StateSprite other : placed) {
				if (other != sprite && other.getBounds().intersects(box)) {
					y = other.getY() + (int) other.getHeight() + ROW_GAP;
					moved = true;
				}
			}
		}
		return y;
	}

	private static void moveTo(StateSprite sprite, int x, int y) {
		sprite.setX(x);
		sprite.setY(y);
		sprite.setTargetX(x);
		sprite.setTargetY(y);
	}

	private static Point getViewPosition() {
		if (PanZoomCanvas.viewport != null)
			return PanZoomCanvas.viewport.getViewPosition();
		return new Point(0, 0);
	}
}
