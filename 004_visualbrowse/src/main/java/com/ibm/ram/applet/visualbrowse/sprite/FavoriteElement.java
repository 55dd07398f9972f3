/*
 * Draws one saved favorite as a fixed 200 by 222 sprite. The constructor decodes the stored
 * thumbnail bytes once. drawImage paints the card, the name and the close box. getCloseLocation
 * gives that same close box in canvas coordinates, so a click can be tested against it. The sprite
 * has no selection, menu, hover sprites or drag. isLayoutControlledByLayoutManager returns false,
 * so its position is set from outside, e.g. by FavoritesLayout.
 */
package com.ibm.ram.applet.visualbrowse.sprite;

import com.ibm.ram.applet.common.sprite.CanvasSprite;
import com.ibm.ram.applet.visualbrowse.model.MenuItem;
import com.ibm.ram.internal.common.data.VisualBrowseFavoriteSO;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * A saved canvas on the favorites canvas: its thumbnail and name, with a close box that deletes it.
 */
public class FavoriteElement extends CanvasSprite {

	private static final int WIDTH = 200;

	private static final int THUMBNAIL_SIZE = 200;

	/**
	 * The 22 pixels below the thumbnail hold the name line, whose baseline is drawn 6 pixels above
	 * the bottom edge.
	 */
	private static final int HEIGHT = THUMBNAIL_SIZE + 22;

	private static final int CLOSE_SIZE = 14;

	private static final Font NAME_FONT = new Font("Arial", Font.BOLD, 12); //$NON-NLS-1$

	private static final Color BORDER = new Color(0x80, 0x80, 0x80);

	private final VisualBrowseFavoriteSO favorite;

	private Image thumbnail;

	public FavoriteElement(VisualBrowseFavoriteSO favorite) {
		super(ElementTypes.FAVORITE, false, false);
		this.favorite = favorite;
		setCurrentWidth(WIDTH);
		setTargetWidth(WIDTH);
		setCurrentHeight(HEIGHT);
		setTargetHeight(HEIGHT);
		if (favorite.getThumbnail() != null) {
			try {
				// ImageIO.read returns null when no registered reader knows the bytes, and a read
				// error is swallowed below. In both cases thumbnail stays null and drawImage
				// simply skips it.
				thumbnail = ImageIO.read(new ByteArrayInputStream(favorite.getThumbnail()));
			} catch (IOException e) {
				// shown without thumbnail
			}
		}
	}

	public VisualBrowseFavoriteSO getFavorite() {
		return favorite;
	}

	/**
	 * @return the close box in canvas coordinates
	 */
	public Rectangle getCloseLocation() {
		// This is the same box drawImage paints at x = 200 - 14 - 4 = 182, y = 4, moved by the
		// sprite's position. For example, a sprite at (20, 20) has its close box at (202, 24) with
		// size 14 by 14.
		return new Rectangle(getX() + WIDTH - CLOSE_SIZE - 4, getY() + 4, CLOSE_SIZE, CLOSE_SIZE);
	}

	public double getWidth() {
		return WIDTH;
	}

	public double getHeight() {
		return HEIGHT;
	}

	protected void drawImage(Graphics2D g) {
		g.setColor(new Color(0, 0, 0, 40));
		g.fillRect(SHADOW_SIZE, SHADOW_SIZE, WIDTH - 1, HEIGHT - 1);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, WIDTH - 1, HEIGHT - 1);
		if (thumbnail != null) {
			int w = thumbnail.getWidth(null);
			int h = thumbnail.getHeight(null);
			// Fits the image inside 200 by 200 without changing its aspect ratio, then centres it.
			// For example, 400 by 300 gives scale min(0.5, 0.667) = 0.5, so it is drawn 200 by 150
			// at (0, 25). Smaller images are scaled up in the same way.
			double scale = Math.min((double) THUMBNAIL_SIZE / w, (double) THUMBNAIL_SIZE / h);
			int sw = (int) (w * scale);
			int sh = (int) (h * scale);
			g.drawImage(thumbnail, (WIDTH - sw) / 2, (THUMBNAIL_SIZE - sh) / 2, sw, sh, null);
		}
		g.setColor(BORDER);
		g.drawRect(0, 0, WIDTH - 1, HEIGHT - 1);
		g.drawLine(0, THUMBNAIL_SIZE, WIDTH - 1, THUMBNAIL_SIZE);
		g.setColor(Color.BLACK);
		g.setFont(NAME_FONT);
		// String.valueOf prints the text null instead of throwing when the favorite has no name.
		g.drawString(String.valueOf(favorite.getName()), 6, HEIGHT - 6);

		// the close box
		int x = WIDTH - CLOSE_SIZE - 4;
		g.setColor(Color.WHITE);
		g.fillRect(x, 4, CLOSE_SIZE, CLOSE_SIZE);
		g.setColor(BORDER);
		g.drawRect(x, 4, CLOSE_SIZE, CLOSE_SIZE);
		g.setStroke(new BasicStroke(2f));
		g.drawLine(x + 4, 8, x + CLOSE_SIZE - 4, CLOSE_SIZE);
		g.drawLine(x + CLOSE_SIZE - 4, 8, x + 4, CLOSE_SIZE);
	}

	public void setSelected(boolean selected) {
	}

	public boolean isSelected() {
		return false;
	}

	public MenuItem[] getMenuItems() {
		return null;
	}

	public boolean intersects(double x, double y, double width, double height, boolean strict) {
		// With strict, the given rectangle must lie wholly inside the card; otherwise any overlap
		// counts.
		Rectangle bounds = new Rectangle(getX(), getY(), WIDTH, HEIGHT);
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
