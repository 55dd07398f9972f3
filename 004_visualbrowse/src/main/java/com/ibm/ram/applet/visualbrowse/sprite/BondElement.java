package com.ibm.ram.applet.visualbrowse.sprite;

import com.ibm.ram.applet.common.model.AbstractCanvasModel;
import com.ibm.ram.applet.common.sprite.CanvasSprite;
import com.ibm.ram.applet.visualbrowse.model.MenuItem;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;

/**
 * A relationship line between the centres of two sprites, e.g. related assets or an asset and its
 * owner. It follows the two sprites and is not drawn while relationships are hidden.
 */
public class BondElement extends CanvasSprite {

	private static final Color LINE = new Color(0x70, 0x70, 0x70);

	private final CanvasSprite elementA;

	private final CanvasSprite elementB;

	public BondElement(CanvasSprite a, CanvasSprite b) {
		// The bond takes no size or position of its own; where it is drawn comes only from the two
		// sprites it joins.
		super(ElementTypes.BOND, false, false);
		this.elementA = a;
		this.elementB = b;
		setBondType(true);
		// drawn in canvas coordinates, so the bond itself stays at the origin
		setX(0);
		setY(0);
		setTargetX(0);
		setTargetY(0);
		// painted before the sprites it joins
		setClipping(-1);
	}

	public CanvasSprite getElementA() {
		return elementA;
	}

	public CanvasSprite getElementB() {
		return elementB;
	}

	public boolean isBufferedElement() {
		return false;
	}

	protected void drawImage(Graphics2D g) {
		// This switch is static, so it hides or shows every bond at once.
		if (AbstractCanvasModel.isHideRelationships())
			return;
		g.setColor(LINE);
		g.setStroke(new BasicStroke(1.5f));
		// Centres use the scaled sizes and are recomputed on every paint, so the line follows
		// moves and zoom. A sprite at x 100 with scaled width 180 has its centre at x 190.
		g.drawLine(elementA.getX() + elementA.getScalledWidth() / 2, elementA.getY() + elementA.getScalledHeight() / 2,
				elementB.getX() + elementB.getScalledWidth() / 2, elementB.getY() + elementB.getScalledHeight() / 2);
	}

	/**
	 * Zero size: the line is drawn in canvas coordinates, outside the bond's own bounds.
	 */
	public double getWidth() {
		return 0;
	}

	public double getHeight() {
		return 0;
	}

	public void setSelected(boolean selected) {
	}

	public boolean isSelected() {
		return false;
	}

	/**
	 * No menu of its own.
	 */
	public MenuItem[] getMenuItems() {
		return null;
	}

	/**
	 * A bond cannot be clicked.
	 */
	public boolean intersects(double x, double y, double width, double height, boolean strict) {
		return false;
	}

	public CanvasSprite[] getHoverElements() {
		return null;
	}

	public boolean isLayoutControlledByLayoutManager() {
		return false;
	}

	public boolean isDragableElement() {
		return false;
	}

	public String getDetailsURL() {
		return null;
	}
}
