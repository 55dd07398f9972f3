/*
 * Draws one asset as a fixed-size box on the canvas: the asset's name, its type name and its
 * state, with a state icon when one can be loaded. The constructor starts a background load of
 * that icon, and the loader thread asks for a repaint once the image arrives. drawImage builds the
 * sprite's cached image from the glow and selected flags, the icon and the legend's colour for the
 * type. equals and hashCode compare the asset's identification, so two sprites of the same asset
 * count as equal.
 */
package com.ibm.ram.applet.visualbrowse.sprite;

import com.ibm.ram.applet.common.container.PanZoomCanvas;
import com.ibm.ram.applet.common.sprite.CanvasSprite;
import com.ibm.ram.applet.visualbrowse.model.MenuItem;
import com.ibm.ram.applet.visualbrowse.model.TypeLegend;
import com.ibm.ram.internal.common.data.SearchAssetInformationSO;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

import javax.imageio.ImageIO;

/**
 * An asset on the visual browse canvas: a box in the colour of the asset's type with its name, type
 * and state. A glowing asset (the one under the mouse in the result table) gets a halo, so its box
 * sits GLOW_SIZE inside the sprite's image.
 */
public class ExplorerAssetElement extends CanvasSprite implements IAssetElement {

	/**
	 * Unscaled box size; getWidth and getHeight report it, and intersects multiplies it by the
	 * current scale.
	 */
	private static final int WIDTH = 180;

	private static final int HEIGHT = 56;

	private static final int PAD = 6;

	private static final int STATE_ICON_SIZE = 16;

	private static final Font NAME_FONT = new Font("Arial", Font.BOLD, 12); //$NON-NLS-1$

	private static final Font TEXT_FONT = new Font("Arial", Font.PLAIN, 10); //$NON-NLS-1$

	private static final Color BORDER = new Color(0x80, 0x80, 0x80);

	private static final Color SELECTED = new Color(0x31, 0x6a, 0xc5);

	private static final Color GLOW = new Color(0xFF, 0xD7, 0x00, 0x90);

	private static final MenuItem[] MENU_ITEMS = { new MenuItem(0, "menu_remove"), //$NON-NLS-1$
			new MenuItem(1, "menu_details"), //$NON-NLS-1$
			new MenuItem(2, "menu_add_owners"), //$NON-NLS-1$
			new MenuItem(4, "menu_filter_related"), //$NON-NLS-1$
			new MenuItem(5, "menu_related_assets") }; //$NON-NLS-1$

	private final SearchAssetInformationSO info;

	/**
	 * Stays null until the loader thread sets it, and for good if the load fails; drawImage leaves
	 * room for it only when it is set.
	 */
	private Image stateIcon;

	private boolean selected = false;

	private boolean glow = false;

	/**
	 * @param info the asset
	 * @param stateIconURL the URL of the state icons, ending with '/'; the icon of a state is below
	 *            it at workflow id/state id
	 */
	public ExplorerAssetElement(SearchAssetInformationSO info, String stateIconURL) {
		super(ElementTypes.ASSET, false, true);
		this.info = info;
		this.scaleChangeSupported = true;
		setCurrentWidth(WIDTH);
		setTargetWidth(WIDTH);
		setCurrentHeight(HEIGHT);
		setTargetHeight(HEIGHT);
		// The icon is fetched only when the URL, workflow id and state id are all present; each id
		// is URL-encoded as a path segment after stateIconURL.
		if (stateIconURL != null && info.getWorkflowId() != null && info.getJazzStateId() != null)
			loadStateIcon(stateIconURL + encode(info.getWorkflowId()) + "/" + encode(info.getJazzStateId())); //$NON-NLS-1$
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8"); //$NON-NLS-1$
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	private void loadStateIcon(final String url) {
		// The read runs on a daemon thread so the constructor does not wait on the network and the
		// thread does not keep the JVM alive.
		Thread loader = new Thread(new Runnable() {
			public void run() {
				try {
					Image image = ImageIO.read(new URL(url));
					if (image != null) {
						stateIcon = image;
						// The cached image was drawn without the icon, so it must be rebuilt
						// before the viewport repaint shows it.
						redrawImageOnNextPaint();
						if (PanZoomCanvas.viewport != null)
							PanZoomCanvas.viewport.repaint();
					}
				} catch (Exception e) {
					// the state is shown without icon
				}
			}
		});
		loader.setDaemon(true);
		loader.start();
	}

	public SearchAssetInformationSO getInfo() {
		return info;
	}

	public SearchAssetInformationSO getSearchAssetInformation() {
		return info;
	}

	/**
	 * Show or hide the halo.
	 */
	public void setGlow(boolean glow) {
		// A redraw is requested only on a real change, so hovering over the same row does not
		// rebuild the image again.
		if (this.glow != glow) {
			this.glow = glow;
			redrawImageOnNextPaint();
		}
	}

	public boolean isGlowElement() {
		return glow;
	}

	public double getWidth() {
		return WIDTH;
	}

	public double getHeight() {
		return HEIGHT;
	}

	protected void drawImage(Graphics2D g) {
		// Only one of halo or shadow is drawn: the halo translates all later drawing by GLOW_SIZE,
		// and a selected box without glow gets neither.
		if (glow) {
			g.setColor(GLOW);
			g.fillRoundRect(0, 0, WIDTH + 2 * GLOW_SIZE - 1, HEIGHT + 2 * GLOW_SIZE - 1, 16, 16);
			g.translate(GLOW_SIZE, GLOW_SIZE);
		} else if (!selected) {
			g.setColor(new Color(0, 0, 0, 40));
			g.fillRoundRect(SHADOW_SIZE, SHADOW_SIZE, WIDTH - 1, HEIGHT - 1, 8, 8);
		}
		// The first time a type is seen it takes the next palette colour, so the order in which
		// types are drawn fixes their colours.
		g.setColor(TypeLegend.getColor(info.getTypeName()));
		g.fillRoundRect(0, 0, WIDTH - 1, HEIGHT - 1, 8, 8);
		g.setColor(selected ? SELECTED : BORDER);
		g.setStroke(new BasicStroke(selected ? 2f : 1f));
		g.drawRoundRect(0, 0, WIDTH - 1, HEIGHT - 1, 8, 8);

		g.setColor(Color.BLACK);
		g.setFont(NAME_FONT);
		// The name leaves ICON_SIZE free on the right and has its baseline at PAD + 11 = 17; the
		// type gets the full 180 - 12 = 168 pixels at baseline 32.
		g.drawString(fit(g.getFontMetrics(), toString(), WIDTH - 2 * PAD - ICON_SIZE), PAD, PAD + 11);
		g.setFont(TEXT_FONT);
		g.setColor(Color.DARK_GRAY);
		if (info.getTypeName() != null)
			g.drawString(fit(g.getFontMetrics(), info.getTypeName(), WIDTH - 2 * PAD), PAD, PAD + 26);
		int stateX = PAD;
		// With an icon at (6, 34), stateX moves from 6 to 26, so the state text has 180 - 6 - 26 =
		// 148 pixels at baseline 46.
		if (stateIcon != null) {
			g.drawImage(stateIcon, PAD, HEIGHT - PAD - STATE_ICON_SIZE, STATE_ICON_SIZE, STATE_ICON_SIZE, null);
			stateX += STATE_ICON_SIZE + 4;
		}
		if (info.getStateName() != null)
			g.drawString(fit(g.getFontMetrics(), info.getStateName(), WIDTH - PAD - stateX), stateX, HEIGHT - PAD - 4);
	}

	/**
	 * Returns the text unchanged if it fits. Otherwise it drops one character at a time until text
	 * plus "..." fits, and returns just "..." if nothing fits.
	 */
	private static String fit(FontMetrics metrics, String text, int room) {
		if (metrics.stringWidth(text) <= room)
			return text;
		while (text.length() > 0 && metrics.stringWidth(text + "...") > room) //$NON-NLS-1$
			text = text.substring(0, text.length() - 1);
		return text + "..."; //$NON-NLS-1$
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isSelected() {
		return selected;
	}

	public MenuItem[] getMenuItems() {
		return MENU_ITEMS;
	}

	public boolean intersects(double x, double y, double width, double height, boolean strict) {
		// The bounds ignore the halo; with strict set, the given rectangle must lie wholly inside
		// the box, otherwise any overlap counts.
		Rectangle bounds = new Rectangle(getX(), getY(), (int) (WIDTH * getScale()), (int) (HEIGHT * getScale()));
		if (strict)
			return bounds.contains(x, y, width, height);
		return bounds.intersects(x, y, width, height);
	}

	public CanvasSprite[] getHoverElements() {
		return null;
	}

	public boolean isLayoutControlledByLayoutManager() {
		return true;
	}

	public boolean isDragableElement() {
		return true;
	}

	/**
	 * Saved in favorites.
	 */
	public boolean isSerializable() {
		return true;
	}

	/**
	 * @return the asset's details page, relative to the server URL
	 */
	public String getDetailsURL() {
		return "assetDetail/generalDetails.faces?guid=" + encode(info.getIdentification().getGUID()) //$NON-NLS-1$
				+ "&v=" + encode(info.getIdentification().getVersion()); //$NON-NLS-1$
	}

	/**
	 * Two asset elements are equal when they show the same asset.
	 */
	public boolean equals(Object obj) {
		// Equality on identification keeps one sprite per asset version in hashed collections,
		// matching hashCode below.
		if (!(obj instanceof ExplorerAssetElement))
			return false;
		return info.getIdentification().equals(((ExplorerAssetElement) obj).info.getIdentification());
	}

	public int hashCode() {
		return info.getIdentification().hashCode();
	}

	/**
	 * @return the asset's name
	 */
	public String toString() {
		return String.valueOf(info.getName());
	}
}
