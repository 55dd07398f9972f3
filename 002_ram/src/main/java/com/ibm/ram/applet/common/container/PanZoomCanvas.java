/*
 * Turns mouse input into either a sprite drag or a pan of the surrounding viewport, and paints the
 * model's sprites over a white background. A press records which mode the following drag uses: for
 * a sprite, the grab offsets; for empty space, the start screen point and view position. A release
 * ends the mode and restarts model painting if a sprite moved. Paint work goes to the model, which
 * also gets this canvas from setModel so its timer can repaint it.
 */
package com.ibm.ram.applet.common.container;

import com.ibm.ram.applet.common.controller.AbstractCanvasController;
import com.ibm.ram.applet.common.model.AbstractCanvasModel;
import com.ibm.ram.applet.common.sprite.CanvasSprite;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

/**
 * A large canvas, shown through a viewport, that paints the sprites of its model. Dragging the
 * empty canvas pans the view; clicks and sprite drags go to the controller. Sprites are only
 * dragged when the canvas is editable.
 */
public class PanZoomCanvas extends JComponent {

	private static final long serialVersionUID = 1L;

	/** Width and height of the canvas, so the view can be panned far in every direction. */
	private static final int CANVAS_SIZE = 100000;

	/** The viewport of the canvas last given one. */
	public static JViewport viewport;

	private final Image backgroundImage;

	private AbstractCanvasModel model;

	private final boolean editable;

	private AbstractCanvasController controller;

	/**
	 * Set on each press over a sprite and never cleared on release, so it keeps the last sprite
	 * grabbed.
	 */
	private CanvasSprite dragElement;

	/**
	 * The sprite under the pointer at the last move; compared by identity to detect entering and
	 * leaving a sprite.
	 */
	private CanvasSprite mouseElement;

	private boolean pressedOnElement = false;

	/**
	 * Set by the first drag event on a sprite, so clipping is raised once and a release restarts
	 * painting only after a real move.
	 */
	private boolean dragging = false;

	/**
	 * Grab point minus sprite origin: pressing at (130, 50) on a sprite at (100, 40) gives offsets
	 * 30 and 10.
	 */
	private int dragXOffset;

	private int dragYOffset;

	/**
	 * Screen coordinates are used because the canvas moves under the pointer while panning, which
	 * would shift component coordinates.
	 */
	private Point panStartScreen;

	private Point panStartView;

	/**
	 * @param backgroundImage
	 *            An image painted in the middle of the visible area under the sprites, or null.
	 * @param model
	 *            The sprites to paint.
	 * @param editable
	 *            true if sprites can be dragged.
	 */
	public PanZoomCanvas(Image backgroundImage, AbstractCanvasModel model, boolean editable) {
		this.backgroundImage = backgroundImage;
		this.editable = editable;
		setModel(model);
		setOpaque(true);
		setBackground(Color.WHITE);
		MouseAdapter mouseHandler = new MouseHandler();
		addMouseListener(mouseHandler);
		addMouseMotionListener(mouseHandler);
	}

	public AbstractCanvasModel getModel() {
		return model;
	}

	public void setModel(AbstractCanvasModel model) {
		this.model = model;
		if (model != null)
			model.setCanvas(this);
		repaint();
	}

	public void setController(AbstractCanvasController controller) {
		this.controller = controller;
	}

	public JViewport getViewport() {
		return viewport;
	}

	public void setViewport(JViewport viewport) {
		// The field is static, so this replaces the viewport returned by getViewport on every
		// canvas.
		PanZoomCanvas.viewport = viewport;
	}

	/**
	 * @return The sprite last grabbed with the mouse, or null.
	 */
	public CanvasSprite getDragElement() {
		return dragElement;
	}

	public Dimension getPreferredSize() {
		return new Dimension(CANVAS_SIZE, CANVAS_SIZE);
	}

	protected void paintComponent(Graphics g) {
		// A copy keeps the color and antialiasing hint out of the Graphics that Swing reuses; the
		// finally disposes it even if painting throws.
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			Rectangle visibleRect = getVisibleRect();
			g2.setColor(getBackground());
			Rectangle clip = g2.getClipBounds();
			if (clip == null)
				clip = visibleRect;
			g2.fillRect(clip.x, clip.y, clip.width, clip.height);
			if (backgroundImage != null) {
				int w = backgroundImage.getWidth(this);
				int h = backgroundImage.getHeight(this);
				// Centered on the visible area, so the image stays put while panning: a view 800
				// wide at x 1000 and an image 200 wide give x 1300.
				g2.drawImage(backgroundImage, visibleRect.x + (visibleRect.width - w) / 2, visibleRect.y
						+ (visibleRect.height - h) / 2, this);
			}
			if (model != null) {
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				// With no controller, deleted sprites fade out.
				boolean animate = controller == null || controller.isAnimate();
				model.paint(g2, getGraphicsConfiguration(), visibleRect, animate);
			}
		} finally {
			g2.dispose();
		}
	}

	private CanvasSprite getElementAt(Point p) {
		return (model == null) ? null : model.getElementAt(p);
	}

	private class MouseHandler extends MouseAdapter {

		public void mousePressed(MouseEvent e) {
			CanvasSprite ce = getElementAt(e.getPoint());
			pressedOnElement = ce != null;
			dragging = false;
			if (ce != null) {
				dragElement = ce;
				dragXOffset = e.getX() - ce.getX();
				dragYOffset = e.getY() - ce.getY();
			} else {
				// Panning needs the viewport that actually contains this canvas; with none, the
				// pan start stays unset and drags on empty space do nothing.
				JViewport parent = (JViewport) SwingUtilities.getAncestorOfClass(JViewport.class, PanZoomCanvas.this);
				if (parent != null) {
					panStartScreen = e.getLocationOnScreen();
					panStartView = parent.getViewPosition();
				}
			}
		}

		public void mouseDragged(MouseEvent e) {
			if (pressedOnElement) {
				if (editable && controller != null && dragElement != null) {
					if (!dragging) {
						dragging = true;
						// the grabbed sprite is painted over the others while it moves
						dragElement.setClipping(1);
					}
					controller.handleDragEvent(e, dragElement, dragXOffset, dragYOffset);
				}
			} else if (panStartScreen != null) {
				JViewport parent = (JViewport) SwingUtilities.getAncestorOfClass(JViewport.class, PanZoomCanvas.this);
				if (parent != null) {
					Point now = e.getLocationOnScreen();
					// The view moves opposite to the mouse: from view (500, 400), moving the mouse
					// 30 right and 10 down gives (470, 390).
					int x = panStartView.x - (now.x - panStartScreen.x);
					int y = panStartView.y - (now.y - panStartScreen.y);
					Dimension extent = parent.getExtentSize();
					// Clamped so the view never leaves the canvas: x stays between 0 and
					// CANVAS_SIZE minus the viewport width.
					x = Math.max(0, Math.min(x, CANVAS_SIZE - extent.width));
					y = Math.max(0, Math.min(y, CANVAS_SIZE - extent.height));
					parent.setViewPosition(new Point(x, y));
				}
			}
		}

		public void mouseReleased(MouseEvent e) {
			// Restarts the timer so the dropped sprite's image and position settle.
			if (dragging && model != null)
				model.startPainting();
			dragging = false;
			pressedOnElement = false;
			// Cleared so a later drag can only pan after a new press on empty space.
			panStartScreen = null;
		}

		public void mouseClicked(MouseEvent e) {
			if (controller == null)
				return;
			CanvasSprite ce = getElementAt(e.getPoint());
			if (ce != null)
				controller.elementClicked(ce, e);
			else
				controller.canvasClicked(e);
		}

		public void mouseMoved(MouseEvent e) {
			CanvasSprite ce = getElementAt(e.getPoint());
			// Work is done only when the pointer enters a different sprite or leaves one: the old
			// sprite is restored, and hover is set only for hover sprites.
			if (ce != mouseElement) {
				if (mouseElement != null && mouseElement.isRestorableElement()) {
					mouseElement.restoreElement();
					mouseElement.redrawImageOnNextPaint();
				}
				mouseElement = ce;
				setCursor(Cursor.getPredefinedCursor(ce == null ? Cursor.DEFAULT_CURSOR : Cursor.HAND_CURSOR));
				if (model != null)
					model.setHovered(ce != null && ce.isHoverElement() ? ce : null);
			}
			if (ce != null && ce.isElementWithMenu()) {
				boolean overMenu = ce.getMenuLocation().contains(e.getPoint());
				// Repaints only when the pointer crosses the menu's edge, not on every move inside
				// it.
				if (overMenu != ce.isMenuHovered()) {
					ce.setMenuHovered(overMenu);
					ce.redrawImageOnNextPaint();
					if (model != null)
						model.startPainting();
				}
			}
		}

		public void mouseExited(MouseEvent e) {
			if (mouseElement != null && mouseElement.isRestorableElement()) {
				mouseElement.restoreElement();
				mouseElement.redrawImageOnNextPaint();
			}
			mouseElement = null;
			if (model != null) {
				model.setHovered(null);
				model.startPainting();
			}
		}
	}
}
