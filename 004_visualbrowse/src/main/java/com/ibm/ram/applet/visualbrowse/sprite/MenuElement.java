package com.ibm.ram.applet.visualbrowse.sprite;

import com.ibm.ram.applet.common.sprite.AbstractMenuSprite;
import com.ibm.ram.applet.common.sprite.CanvasSprite;
import com.ibm.ram.applet.visualbrowse.VisualBrowseApplet;
import com.ibm.ram.applet.visualbrowse.model.MenuItem;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * A menu on the canvas: a column of entries, one per menu item. A sprite's menu acts on that sprite;
 * the canvas menu has no sprite. A menu of only ColorMenu items is the legend of the type colours,
 * which shows but takes no clicks.
 */
public class MenuElement extends AbstractMenuSprite {

	private static final int WIDTH = 180;

	/** Height of an entry; the fifth entry of a menu starts 69 pixels below its top. */
	private static final int ITEM_HEIGHT = 17;

	private static final int PAD = 1;

	private static final int SWATCH_SIZE = 11;

	private static final Font FONT = new Font("Arial", Font.PLAIN, 12); //$NON-NLS-1$

	private static final Color FILL = new Color(0xFA, 0xFA, 0xFA);

	private static final Color BORDER = new Color(0x80, 0x80, 0x80);

	private final MenuItem[] items;

	private final CanvasSprite canvasElement;

	private final boolean legend;

	/**
	 * The menu of a sprite, with the sprite's menu items.
	 */
	public MenuElement(CanvasSprite canvasElement) {
		this(canvasElement.getMenuItems(), canvasElement);
	}

	/**
	 * A menu of the canvas.
	 */
	public MenuElement(MenuItem[] items) {
		this(items, null);
	}

	/**
	 * A menu that acts on a sprite, e.g. a sub menu of the sprite's menu.
	 */
	public MenuElement(MenuItem[] items, CanvasSprite canvasElement) {
		super(ElementTypes.MENU, false, false);
		this.items = items;
		this.canvasElement = canvasElement;
		boolean colors = true;
		for (int i = 0; i < items.length; i++) {
			// A menu with no items also counts as a legend, since colors stays true.
			colors = colors && items[i] instanceof ColorMenu.ColorItem;
		}
		this.legend = colors;
		// menus are painted over the other sprites
		setClipping(2);
		setCurrentWidth(WIDTH);
		setTargetWidth(WIDTH);
		// getHeight reads items, so this must come after items is assigned.
		setCurrentHeight((int) getHeight());
		setTargetHeight((int) getHeight());
	}

	/**
	 * @param y a canvas y coordinate within the menu
	 * @return the entry at y
	 */
	public MenuItem getMenuItem(int y) {
		// E.g. y 40 below the top gives (40 - 1) / 17 = 2, the third entry.
		int index = (y - getY() - PAD) / ITEM_HEIGHT;
		// Clamped, so y on the border or outside the menu gives the first or last entry; needs at
		// least one item.
		return items[Math.max(0, Math.min(index, items.length - 1))];
	}

	/**
	 * @return the sprite the menu acts on, or null for a menu of the canvas
	 */
	public CanvasSprite getCanvasElement() {
		return canvasElement;
	}

	public double getWidth() {
		return WIDTH;
	}

	public double getHeight() {
		// E.g. three items: 2 + 3 * 17 = 53 pixels.
		return 2 * PAD + items.length * ITEM_HEIGHT;
	}

	protected void drawImage(Graphics2D g) {
		int height = (int) getHeight();
		g.setColor(new Color(0, 0, 0, 40));
		// The shadow is drawn first, offset by SHADOW_SIZE, so the fill covers all of it but the
		// lower and right edges.
		g.fillRect(SHADOW_SIZE, SHADOW_SIZE, WIDTH - 1, height - 1);
		g.setColor(FILL);
		g.fillRect(0, 0, WIDTH - 1, height - 1);
		g.setColor(BORDER);
		g.drawRect(0, 0, WIDTH - 1, height - 1);
		g.setFont(FONT);
		for (int i = 0; i < items.length; i++) {
			int top = PAD + i * ITEM_HEIGHT;
			int textX = 8;
			String text;
			if (items[i] instanceof ColorMenu.ColorItem) {
				ColorMenu.ColorItem item = (ColorMenu.ColorItem) items[i];
				g.setColor(item.getColor());
				// The swatch is centred in the entry: (17 - 11) / 2 = 3 pixels below the entry's
				// top.
				g.fillRect(textX, top + (ITEM_HEIGHT - SWATCH_SIZE) / 2, SWATCH_SIZE, SWATCH_SIZE);
				g.setColor(BORDER);
				g.drawRect(textX, top + (ITEM_HEIGHT - SWATCH_SIZE) / 2, SWATCH_SIZE, SWATCH_SIZE);
				textX += SWATCH_SIZE + 6;
				text = item.getLabel();
			} else {
				// Other items give a message key; colour items carry their label text.
				text = VisualBrowseApplet.messages.getString(items[i].getMessageKey());
			}
			g.setColor(Color.BLACK);
			// The text baseline is 4 pixels above the entry's bottom.
			g.drawString(text, textX, top + ITEM_HEIGHT - 4);
		}
	}

	/**
	 * A menu is never selected.
	 */
	public void setSelected(boolean selected) {
	}

	public boolean isSelected() {
		return false;
	}

	/**
	 * @return null: a menu has no menu of its own
	 */
	public MenuItem[] getMenuItems() {
		return null;
	}

	public boolean intersects(double x, double y, double width, double height, boolean strict) {
		// A legend is never hit, so clicks reach what lies under it.
		if (legend)
			return false;
		Rectangle bounds = new Rectangle(getX(), getY(), WIDTH, (int) getHeight());
		if (strict)
			return bounds.contains(x, y, width, height);
		return bounds.intersects(x, y, width, height);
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
