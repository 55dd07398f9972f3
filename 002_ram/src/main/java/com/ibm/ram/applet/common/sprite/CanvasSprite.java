/*
 * Base class for animated sprites on a canvas. Each sprite eases its position toward a target, may
 * step its size toward a target, fades out when deleted, and can cache its rendering in a
 * translucent off-screen image. Subclasses supply the drawing, size, hit tests and menu items.
 * Each paint call advances position, size and fade by one step. Buffered sprites draw their cached
 * image, which is rebuilt when it is null, when a subclass asks for it or while resizing;
 * non-buffered sprites draw straight onto a translated copy of the graphics.
 */
package com.ibm.ram.applet.common.sprite;

import com.ibm.ram.applet.visualbrowse.model.MenuItem;
import com.ibm.ram.applet.visualbrowse.registry.ImageRegistry;
import com.ibm.ram.applet.visualbrowse.sprite.UserElement;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.util.Comparator;

/**
 * Abstract class for all sprites to inherit. Includes various methods to move
 * the sprite around the canvas, set visibility of the sprite, and other methods
 * to help with the sprites interactions of the canvas.
 */

public abstract class CanvasSprite {
	public static final int DEFAULT_CLIPPING_VALUE = 0;
	
	/**
	 * One animated coordinate: update moves current toward target by delta, which starts at plus
	 * or minus 4; until set, current is -1 and target 0.
	 */
	private static class Location {
		int current = -1;
		int target = 0;
		int delta = 0;
		
		/**
		 * Called on every change of current or target, so the step restarts at 4 in the right
		 * direction; update never sets it back to 4 itself.
		 */
		private void setDelta() {
			if (current > target) {
				delta = -4;
			} else if (current < target){
				delta = 4;
			} else {
				delta = 0;
			}
		}
		
		/**
		 * Delta must also be 0, so a coordinate that only passes through its target while
		 * oscillating is not yet done.
		 */
		public boolean isAtTarget() {
			if (current == target && delta == 0) return true;
			else return false;
		}
		
		/**
		 * Trace from 0 toward 10: 4, 8, 12 (an overshoot of 2 is under the step, so it is kept),
		 * 16, then step -3 to 13, 10, 7, step 2 to 9, 11, 13, step -1 to 12, 11, 10, 9, step 0,
		 * and the next call snaps to 10.
		 */
		public void update() {
			if (delta != 0) {
				current = current + delta;
				// On overshooting the target, reverse direction with a smaller step
				if ((current - target) * delta > 0) {
					if (Math.abs(current - target) >= delta) {
						if (delta > 0) delta = (-delta) + 1;		
						else if (delta < 0) delta = (-delta) - 1;	
						else delta = 0;
					}
				}
			} else current = target;
		}
		
		public int getCurrent() {
			return current;
		}
		
		public void setCurrent(int current) {
			this.current = current;
			setDelta();
		}
		
		public int getTarget() {
			return target;
		}
		
		public void setTarget(int target) {
			this.target = target;
			setDelta();
		}
		
		public String toString() {
			return current + " --> " + target + ": " + delta;
		}
	}
	
	/**
	 * Private class to hold information about the size of the sprite. 
	 */
	private static class Size {
		/**
		 * -1 means there is no size target; isAtTarget then reports true and paint skips resize
		 * handling.
		 */
		private int target = -1;
		private int current = -1;
		/**
		 * Lowered by one on each overshoot unless it is already 1, and set to 5 once current
		 * equals target; the step size does not read it.
		 */
		private int changeFactor;		
		
		public boolean isAtTarget() {
			if (current == target || target == -1) return true;
			else return false;
		}
		
		/**
		 * Moves current 10 toward target per call, so going from 0 to 40 takes four calls.
		 */
		public void update() {
			if (current < target) {
				current += 10;
				if (current > target) {
					if (changeFactor != 1) changeFactor--;
				}
			} 
			else if (current > target) {
				current -= 10;
				if (current < target) {
					if (changeFactor != 1) changeFactor--;
				}
			}
			else if (current == target) changeFactor = 5;	
		}
		
		public int getTarget() {
			return target;
		}
		
		public void setTarget(int target) {
			this.target = target;
		}
		
		public int getCurrent() {
			return current;
		}
		
		public void setCurrent(int current) {
			this.current = current;
		}

	}

	private int type;
	
	/**
	 * Element to determine if this sprite is displayed in the bond 
	 */
	private boolean bondType = false;
	
	private boolean menuType = false;
	
	private boolean hoverElement;
	
	private boolean restorableElement;
	
	/**
	 * Constructor to create an instance of a CanvasSprite.
	 * @param type The type of sprite to be created
	 * @param hoverElement Determines if the sprite has a detailed tool tip or not
	 * @param restoreableElement Determines if the sprite is able to be restored 
	 */
	public CanvasSprite (int type, boolean hoverElement, boolean restoreableElement) {
		this.type = type;
		this.hoverElement = hoverElement;
		this.restorableElement = restoreableElement;
	}
	
	/**
	 * Extra pixels added to the cached image's width and height for the shadow of plain sprites.
	 */
	protected static final int SHADOW_SIZE = 5;
	/**
	 * Margin on each side of glowing or selected sprites; the menu icon is shifted by the same 7
	 * pixels.
	 */
	protected static final int GLOW_SIZE = 7;
	
	/**
	 * Kept within 1 to 10 by setSizeFactor.
	 */
	protected int sizeFactor = 10;
	protected Dimension minSize = new Dimension(50,20);
	protected Dimension maxSize = new Dimension(200,80);
	
	/**
	 * Animated canvas position; buffered paint draws at the current values and steps both axes
	 * once per frame.
	 */
	protected Location X = new Location();
	protected Location Y = new Location();

	/**
	 * Cached rendering at the current scale; setting it to null makes the next buffered paint
	 * rebuild it.
	 */
	protected BufferedImage image = null;
	
	/**
	 * Set by redrawImageOnNextPaint and cleared at the start of every paint.
	 */
	private boolean redrawImageOnNextPaint = false;
	
	public int getType () {
		return type;
	}
	
	
	public boolean isBondType() {
		return bondType;
	}

	public void setBondType(boolean bondType) {
		this.bondType = bondType;
	}
	
	
	
	public boolean isMenuType() {
		return menuType;
	}


	public void setMenuType(boolean menuType) {
		this.menuType = menuType;
	}


	public boolean isHoverElement () {
		return hoverElement;
	}
	
	public boolean isRestorableElement () {
		return restorableElement;
	}

	public abstract double getWidth();
	public abstract double getHeight();

	protected Size width = new Size();
	protected Size height = new Size();
	
	private boolean redrawImageOnPaint = false; 

	protected abstract void drawImage (Graphics2D g);
	
	/**
	 * Used for bond-positioned drawing of non-buffered sprites; by default the coordinates are
	 * ignored and the plain drawImage runs.
	 */
	protected void drawImage(Graphics2D g, int ovveridedBondXPostion, int overriddenBondYPostion) {
		drawImage(g);
	}

	/**
	 * Alpha from 0 to 1 used in the composite for the buffered image; deletion fades it toward 0.
	 */
	protected float visibility = 1.0f;
	private boolean deleted = false;
	/**
	 * True once a paint has run with visibility already at 0; after that, buffered sprites return
	 * without drawing.
	 */
	private boolean doneDrawingDelete = false;
	
	public void paint (Graphics g, GraphicsConfiguration gc) {
		// -1, -1 means no bond override, so the sprite draws at its animated position.
		paint(g, gc, -1, -1, true);
	}
	
	public void paint (Graphics g, GraphicsConfiguration gc, boolean animateDelete) {
		paint(g, gc, -1, -1, animateDelete);
	}
	
	/**
	 * When both override coordinates differ from -1, a buffered sprite is drawn at that fixed
	 * point, and its position and size are not stepped.
	 */
	public void paint (Graphics g, GraphicsConfiguration gc, int ovveridedBondXPostion, int overriddenBondYPostion, boolean animateDelete) {
		redrawImageOnNextPaint = false;
		
		if (this.isBufferedElement()) {
			if ( (visibility == 0f) && doneDrawingDelete )
				return;
			
			// Image size includes the margins: width 100 and height 40 at scale 1 give 105x45, or
			// 114x54 when glowing or selected.
			if (image == null || redrawImageOnPaint || isRepaintNeeded()) {
				if(!this.isGlowElement() && !isSelected())
					image = gc.createCompatibleImage((int)((getWidth() +SHADOW_SIZE) * getScale()), (int)((getHeight()+ SHADOW_SIZE) * getScale()), Transparency.TRANSLUCENT);
				else {
					image = gc.createCompatibleImage((int)((getWidth() + 2 * GLOW_SIZE) * getScale()), (int)((getHeight() + 2 * GLOW_SIZE) * getScale()), Transparency.TRANSLUCENT);
				}
				Graphics2D gImg = (Graphics2D) image.getGraphics();
				// Scaling the image graphics lets subclasses draw in unscaled units, while the
				// image itself was already created at the scaled size.
				gImg.scale(getScale(), getScale());

				gImg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				gImg.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
				gImg.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);

				drawImage(gImg);

				if(isElementWithMenu()) {
					drawMenuIcon(gImg);
				}

				gImg.dispose();
			}

			// Position advances before drawing, so each frame shows the next step.
			if (ovveridedBondXPostion == -1 && overriddenBondYPostion == -1) {
				X.update();
				Y.update();
			}

			AlphaComposite c = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, visibility);
		
			((Graphics2D)g).setComposite(c);
		
			if(ovveridedBondXPostion == -1 && overriddenBondYPostion == -1) {
				if (width.getTarget() != -1 && height.getTarget() != -1)
				{		
					g.drawImage(image, X.getCurrent(), Y.getCurrent(), null);
		
					// A sprite that is still resizing drops its image, so the next paint renders
					// it at the new current size; the sizes step after this draw.
					if (!isCorrectSize()) {
						image = null;
					}
					width.update();
					height.update();
				}
				else {
					g.drawImage(image, X.getCurrent(), Y.getCurrent(), null);
				}
			} else {
				g.drawImage(image, ovveridedBondXPostion, overriddenBondYPostion, null);
			}
			
			// Set before the fade step below: with animation, 0.8 minus 0.07 per frame goes below
			// 0 on the 12th paint and is clamped to 0, the 13th paint sets this flag, and later
			// paints return at once.
			doneDrawingDelete = visibility == 0f;
			
			if (deleted)
			{
				// Without animation, the sprite drops to 0 in a single frame.
				visibility = animateDelete ? visibility - 0.07f : 0f;
				
				if (visibility < 0)
					visibility = 0f;
			}
		} else {
			/* Non-buffered sprites are not drawn once deleted */
			if (!deleted) {

				// Drawing on a copy keeps the translation off the caller's graphics; this path
				// does not step the position.
				Graphics2D g2d = (Graphics2D) g.create();

				// The bond override applies only when both coordinates are given and the sprite is
				// a bond type.
				if (ovveridedBondXPostion == -1 || overriddenBondYPostion == -1 || !isBondType() ) {
					g2d.translate(X.getCurrent(), Y.getCurrent());
					drawImage(g2d);
				} else {
					drawImage(g2d, ovveridedBondXPostion, overriddenBondYPostion);
				}

				g2d.dispose();
			}
			else
			{
				// Deleted non-buffered sprites vanish at once, with no fade.
				visibility = 0f;
				doneDrawingDelete = true;
			}
		}
	}
	
	public static class ClippingComparator implements Comparator<CanvasSprite> {		
		/**
		 * Sorts in ascending order of clipping value.
		 */
		public int compare(CanvasSprite e1, CanvasSprite e2) {
			return e1.getClipping() - e2.getClipping();
		}
	}
	
	public static final int ICON_PAD = 4;
	public static final int ICON_SIZE = 16;
	
	private boolean menuHovered = false;
	
	/**
	 * Coordinates are in the image's unscaled space: for a width of 100 the icon goes at (80, 4),
	 * or at (87, 11) for a glow element; a user element sits at (84, 2).
	 */
	private void drawMenuIcon(Graphics2D g) {
		int width = ((int) getWidth()) - ICON_SIZE - ICON_PAD;
		int height = ICON_PAD;
		
		if(this instanceof UserElement) {
			width = ((int) getWidth()) - ICON_SIZE;
			height = 2;
		}
		
		if(this.isGlowElement()) {
			width = width + 7;
			height = height + 7;
		}
		
		if(!isMenuHovered()) {
			g.drawImage(ImageRegistry.MENU.getImage(), width, height, null);
		} else {
			g.drawImage(ImageRegistry.MENU_HOVER.getImage(), width, height, null);
		}
	}
	
	/**
	 * Hit area in canvas pixels, a square of 20 scaled pixels near the top right; at scale 1 with
	 * x 10 and current width 100 the plain case gives (98, y, 20, 20), and a glow element moves it
	 * to x 91 and down by 7.
	 */
	public Rectangle getMenuLocation(){
		if(isGlowElement())
			return new Rectangle(getX() + getScalledWidth() - (int) ((ICON_SIZE+3) * getScale()), getY() + (int) (GLOW_SIZE * getScale()), (int) ((ICON_SIZE +4) * getScale()), (int) ((ICON_SIZE+ 4) * getScale()));
		else
			return new Rectangle(getX() + getScalledWidth() - (int) (( ICON_SIZE -4) * getScale()), getY(), (int) ((ICON_SIZE + 4) * getScale()), (int) ((ICON_SIZE + 4 ) * getScale()));
	}
	

	public int getTargetHeight() {
		return height.getTarget(); 
	}

	public void setTargetHeight(int targetHeight) {
		height.setTarget(targetHeight);
	}
	
	public int getCurrentHeight() {
		return height.getCurrent();
	}
	
	public void setCurrentHeight(int currentHeight) {
		height.setCurrent(currentHeight);
	}
	
	public int getTargetWidth() {
		return width.getTarget();
	}

	public void setTargetWidth(int targetWidth) {
		width.setTarget(targetWidth);
	}
	
	public int getCurrentWidth() {
		return width.getCurrent();
	}
	
	public void setCurrentWidth(int currentWidth) {
		width.setCurrent(currentWidth);
	}
	
	/**
	 * Uses the current animated size, not the target, so the value changes during a resize.
	 */
	public int getScalledHeight() {
		return (int)(height.getCurrent() * getScale());
	}
	
	public int getScalledWidth() {
		return (int)(width.getCurrent() * getScale());
	}
	
	public int getTargetX() {
		return X.getTarget();
	}
	
	public void setTargetX(int targetX) {
		X.setTarget(targetX);
	}
	
	public int getTargetY() {
		return Y.getTarget();
	}
	
	public void setTargetY(int targetY) {
		Y.setTarget(targetY);
	}
	
	public int getX() {
		return X.getCurrent();
	}
	
	public void setX(int x) {
		X.setCurrent(x);
	}
	
	public int getY() {
		return Y.getCurrent();
	}
	
	public void setY(int y) {
		Y.setCurrent(y);
	}
	
	/**
	 * Both axes must have stopped with delta 0.
	 */
	public boolean isInPlace() {
		if (X.isAtTarget() && Y.isAtTarget())
			return true;
		else
			return false;	
	}
	
	/**
	 * An axis with no target (-1) counts as correct.
	 */
	public boolean isCorrectSize() {
		if (height.isAtTarget() && width.isAtTarget())
			return true;
		else
			return false;
	}

	public String toString() {
		StringBuffer st = new StringBuffer("Current: (");
		st.append(X.getCurrent());
		st.append(",");
		st.append(Y.getCurrent());
		st.append(")\nTarget: (");
		st.append(X.getTarget());
		st.append(",");
		st.append(Y.getTarget());
		st.append(")");
		return st.toString();
	}
	

	public int getSizeFactor() {
		return sizeFactor;
	}
	
	public abstract void setSelected(boolean isEditing);
	public abstract boolean isSelected();
	
	/**
	 * Clamped to 1 to 10: 0 or less becomes 1, and 15 becomes 10.
	 */
	public void setSizeFactor(int sizeFactor) {
		
		if(sizeFactor > 0){
			if(sizeFactor <= 10){
				this.sizeFactor = sizeFactor;
			}
			else {
				this.sizeFactor = 10;
			}
		}
		else {
			this.sizeFactor = 1;
		}
	}

	
	public boolean isDeleted() {
		return deleted;
	}
	
	/**
	 * Deleting starts the fade at 0.8, undeleting restores full opacity, and paint carries out the
	 * rest of the fade.
	 */
	public void setDeleted (boolean deleted) {
		this.deleted = deleted;
		
		if (deleted)
			visibility = 0.8f;
		else
			visibility = 1.0f;
	}
	
	public boolean isVisible() {
		// Stays true during the fade; it becomes false only after paint has run once at zero
		// visibility.
		if ( !(visibility > 0f) && doneDrawingDelete )
			return false;
		else
			return true;
	}

	public float getVisibility() {
		return visibility;
	}

	public void setVisibility(float visibility) {
		this.visibility = visibility;
	}

	public void redrawImageOnNextPaint() {
		// Dropping the cached image makes the next buffered paint rebuild it.
		image = null;
		redrawImageOnNextPaint = true;
	}
	
	public boolean isRedrawImageOnNextPaint() {
		// && binds tighter than ||, so this is true when the flag is set or when a buffered sprite
		// has no image.
		if (redrawImageOnNextPaint || image == null && isBufferedElement()) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public abstract MenuItem[] getMenuItems();
	
	public boolean isElementWithMenu() {
		// Null and empty both mean no menu, so no menu icon is drawn.
		if(getMenuItems() != null && getMenuItems().length > 0) {
			return true;
		}
		return false;
	}
	
	public boolean intersects(double x, double y, double width, double height) {
		// Defaults to a non-strict hit test.
		return intersects(x,y,width,height,false);
	} 
	
	public abstract boolean intersects(double x, double y, double width, double height, boolean strict);

	public abstract CanvasSprite[] getHoverElements();
	
	public abstract boolean isLayoutControlledByLayoutManager();
	
	public abstract boolean isDragableElement();
	
	public abstract String getDetailsURL();
	
	public boolean isMenuHovered() {
		return menuHovered;
	}

	public void setMenuHovered(boolean menuHovered) {
		this.menuHovered = menuHovered;
	}
	
	/**
	 * Subclasses return true to force a new cached image on every paint.
	 */
	public boolean isRepaintNeeded() {
		return false;
	}
	
	public void restoreElement() {
		// Clears the menu hover, so a restored sprite shows the plain icon.
		this.menuHovered = false;
	}

	private int clipping = DEFAULT_CLIPPING_VALUE;
	
	public int getClipping() {
		return clipping;
	}

	public void setClipping(int clipping) {
		this.clipping = clipping;
	}
	
	public boolean isGlowElement() {
		return false;
	}
	
	public boolean isSerializable() {
		return false;
	}
	
	protected double scale = 1.0;
	protected boolean scaleChangeSupported = false;
	
	public double getScale() {
		return scale;
	}
	
	public void setScale(double scale) {
		// Ignored unless the subclass has set scaleChangeSupported; an existing cached image keeps
		// the old scale until it is rebuilt.
		if(isScaleChangeSupported())
		this.scale = scale;
	}
	
	public boolean isScaleChangeSupported() {
		return this.scaleChangeSupported;
	}
	
	/**
	 * Return false to draw directly each frame, with no cache, fade or position stepping in paint.
	 */
	public boolean isBufferedElement() {
		return true;
	}
	
	public boolean isToolbarActionElement() {
		return false;
	}
	
	public boolean hasVerticalLineIntersection(CanvasSprite ele) {
		// Treats both sprites' x spans as segments on one line, so this is true when the spans
		// overlap or meet at an end; for example, x 0 with width 100 and x 100 share x 100.
		Line2D line1 = new Line2D.Double(this.getX(), 0, this.getX() + this.getScalledWidth(), 0);
		return line1.intersectsLine(ele.getX(), 0, ele.getX()+ ele.getScalledWidth(), 0);
	}
	
	public boolean hasHorizontalLineIntersection(CanvasSprite ele) {
		// The same test on the y spans, using the scaled heights.
		Line2D line1 = new Line2D.Double(0, this.getY(), 0, this.getY() + this.getScalledHeight());
		return line1.intersectsLine(0, ele.getY(), 0, ele.getY()+ ele.getScalledHeight());
	}

}
