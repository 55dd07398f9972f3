package com.ibm.ram.applet.lifecycle.sprite;

import com.ibm.ram.applet.common.container.PanZoomCanvas;
import com.ibm.ram.applet.common.sprite.CanvasSprite;
import com.ibm.ram.applet.visualbrowse.model.MenuItem;
import com.ibm.ram.internal.jaxb.Link;
import com.ibm.ram.internal.jaxb.State;
import com.ibm.ram.internal.jaxb.StateConfiguration;
import com.ibm.ram.internal.jaxb.util.JAXBLinksUtil;
import com.ibm.ram.internal.jaxb.util.JAXButil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * A state of the lifecycle: a rounded box with the state's icon and name. The box sits inside a
 * glow border, so the sprite's x and y are GLOW_SIZE above and left of the box. A state with saved
 * coordinates is placed at them, relative to the view position; other states are placed by
 * LifecycleCanvasLayout.
 */
public class StateSprite extends CanvasSprite {

	/** Sprite type of a state. */
	private static final int TYPE = 1;

	private static final int MIN_WIDTH = 100;

	private static final int MAX_WIDTH = 200;

	private static final int HEIGHT = 40;

	private static final int PAD = 8;

	private static final int ARC = 12;

	private static final Font FONT = new Font("Arial", Font.PLAIN, 12); //$NON-NLS-1$

	private static final Font CURRENT_FONT = FONT.deriveFont(Font.BOLD);

	private static final Color FILL = new Color(0xF2, 0xF6, 0xFC);

	private static final Color CURRENT_FILL = new Color(0xFF, 0xF4, 0xC2);

	private static final Color BORDER = new Color(0x80, 0x80, 0x80);

	private static final Color SELECTED = new Color(0x31, 0x6a, 0xc5);

	private StateConfiguration stateConfiguration;

	private final String serverURL;

	private boolean selected = false;

	private boolean currentState = false;

	private String name;

	private int boxWidth = MIN_WIDTH;

	private Image icon;

	/**
	 * @param stateConfiguration
	 *            The configuration of the state shown.
	 * @param serverURL
	 *            The server URL that state icon paths are relative to.
	 * @param viewPosition
	 *            The view position that saved coordinates are relative to.
	 */
	public StateSprite(StateConfiguration stateConfiguration, String serverURL, Point viewPosition) {
		// The sprite is neither a hover element nor restorable.
		super(TYPE, false, false);
		this.serverURL = serverURL;
		// This must run before loadIcon, which reads stateConfiguration.
		setStateConfiguration(stateConfiguration);
		if (stateConfiguration.getCoordinates() != null) {
			// Saved coordinates are relative to the view. With a view at (100, 50) and saved (20,
			// 30), the state goes to (120, 80). The target is set too, so the sprite does not
			// animate there.
			int x = viewPosition.x + stateConfiguration.getCoordinates().getX();
			int y = viewPosition.y + stateConfiguration.getCoordinates().getY();
			setX(x);
			setY(y);
			setTargetX(x);
			setTargetY(y);
		}
		loadIcon();
	}

	public StateConfiguration getStateConfiguration() {
		return stateConfiguration;
	}

	/**
	 * Show another configuration of the state, e.g. one edited by the page. The box is sized to the
	 * state name.
	 */
	public void setStateConfiguration(StateConfiguration stateConfiguration) {
		this.stateConfiguration = stateConfiguration;
		this.name = getStateName(stateConfiguration.getState());
		// The box is measured with the bold font, so the name fits when the state is drawn as
		// current. The 1x1 image only supplies a Graphics for the font metrics.
		FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).getGraphics().getFontMetrics(CURRENT_FONT);
		int width = metrics.stringWidth(name) + 3 * PAD + ICON_SIZE;
		// The width is the name plus three paddings plus the icon, kept between 100 and 200.
		// Longer names are cut with "..." when drawn.
		boxWidth = Math.max(MIN_WIDTH, Math.min(MAX_WIDTH, width));
		setCurrentWidth(boxWidth);
		setTargetWidth(boxWidth);
		setCurrentHeight(HEIGHT);
		setTargetHeight(HEIGHT);
	}

	private static String getStateName(Link<State> state) {
		String name = null;
		if (state != null) {
			if (state.getTitle() != null)
				name = JAXButil.toString(state.getTitle());
			// The name falls back from the title to the state's name, then to its identifier, then
			// to "".
			if ((name == null || name.length() == 0) && state.isValueSet())
				name = state.getValue().getName();
			if (name == null || name.length() == 0)
				name = JAXBLinksUtil.getStateIdentifier(state);
		}
		return (name == null) ? "" : name; //$NON-NLS-1$
	}

	/**
	 * Load the state's icon in the background; the box is redrawn with it once it is loaded.
	 */
	private void loadIcon() {
		Link<State> state = stateConfiguration.getState();
		String iconPath = null;
		if (state != null) {
			iconPath = state.getImage();
			if (iconPath == null && state.isValueSet())
				iconPath = state.getValue().getIconUrl();
		}
		if (iconPath == null || iconPath.length() == 0 || serverURL == null)
			return;
		final String iconURL;
		// Absolute http or https paths are used as they are. Other paths are joined to the server
		// URL with exactly one '/'.
		if (iconPath.startsWith("http:") || iconPath.startsWith("https:")) //$NON-NLS-1$ //$NON-NLS-2$
			iconURL = iconPath;
		else if (serverURL.endsWith("/") && iconPath.startsWith("/")) //$NON-NLS-1$ //$NON-NLS-2$
			iconURL = serverURL + iconPath.substring(1);
		else if (!serverURL.endsWith("/") && !iconPath.startsWith("/")) //$NON-NLS-1$ //$NON-NLS-2$
			iconURL = serverURL + "/" + iconPath; //$NON-NLS-1$
		else
			iconURL = serverURL + iconPath;
		// The icon loads on a daemon thread, so the constructor does not wait for the network and
		// the thread does not keep the JVM alive.
		Thread loader = new Thread(new Runnable() {
			public void run() {
				try {
					Image image = ImageIO.read(new URL(iconURL));
					if (image != null) {
						// The image is scaled to an ICON_SIZE square.
						icon = image.getScaledInstance(ICON_SIZE, ICON_SIZE, Image.SCALE_SMOOTH);
						redrawImageOnNextPaint();
						if (PanZoomCanvas.viewport != null)
							PanZoomCanvas.viewport.repaint();
					}
				} catch (Exception e) {
					// the state is shown without an icon
				}
			}
		});
		loader.setDaemon(true);
		loader.start();
	}

	/**
	 * Mark the state as the current state of the asset; it is drawn highlighted.
	 */
	public void setCurrentState(boolean currentState) {
		this.currentState = currentState;
		redrawImageOnNextPaint();
	}

	/**
	 * @return The box of the state on the canvas, without the glow border.
	 */
	public Rectangle getBounds() {
		// x and y are the top left of the glow, so the box starts GLOW_SIZE further in.
		return new Rectangle(getX() + GLOW_SIZE, getY() + GLOW_SIZE, (int) getWidth(), (int) getHeight());
	}

	public double getWidth() {
		return boxWidth;
	}

	public double getHeight() {
		return HEIGHT;
	}

	protected void drawImage(Graphics2D g) {
		int x = GLOW_SIZE;
		int y = GLOW_SIZE;
		int w = boxWidth;
		int h = HEIGHT;
		if (selected) {
			// The glow rings are painted from the outermost one (alpha 20) inwards, each 10 more
			// opaque than the last, so the glow darkens towards the box.
			for (int i = GLOW_SIZE; i > 0; i--) {
				g.setColor(new Color(SELECTED.getRed(), SELECTED.getGreen(), SELECTED.getBlue(), 20 + 10 * (GLOW_SIZE - i)));
				g.fillRoundRect(x - i, y - i, w + 2 * i, h + 2 * i, ARC + i, ARC + i);
			}
		} else {
			g.setColor(new Color(0, 0, 0, 40));
			// When not selected, a shadow offset by 3 pixels is drawn instead of the glow.
			g.fillRoundRect(x + 3, y + 3, w, h, ARC, ARC);
		}
		g.setColor(currentState ? CURRENT_FILL : FILL);
		// Width and height are reduced by 1 so the border stroke stays inside the box.
		g.fillRoundRect(x, y, w - 1, h - 1, ARC, ARC);
		g.setColor(selected ? SELECTED : BORDER);
		g.setStroke(new BasicStroke(selected || currentState ? 2f : 1f));
		g.drawRoundRect(x, y, w - 1, h - 1, ARC, ARC);

		int textX = x + PAD;
		if (icon != null) {
			g.drawImage(icon, textX, y + (h - ICON_SIZE) / 2, null);
			textX += ICON_SIZE + PAD / 2;
		}
		g.setFont(currentState ? CURRENT_FONT : FONT);
		g.setColor(Color.BLACK);
		FontMetrics metrics = g.getFontMetrics();
		String text = name;
		// This is the space between the text start and the right padding.
		int room = x + w - PAD - textX;
		if (metrics.stringWidth(text) > room) {
			// Characters are dropped until the text plus "..." fits. A very narrow room leaves
			// "..." alone.
			while (text.length() > 0 && metrics.stringWidth(text + "...") > room) //$NON-NLS-1$
				text = text.substring(0, text.length() - 1);
			text = text + "..."; //$NON-NLS-1$
		}
		// This baseline centers the text vertically in the box.
		g.drawString(text, textX, y + (h + metrics.getAscent() - metrics.getDescent()) / 2);
	}

	/**
	 * The image always has room for the glow, so the box does not move when it is selected.
	 */
	public boolean isGlowElement() {
		return true;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isSelected() {
		return selected;
	}

	public MenuItem[] getMenuItems() {
		return null;
	}

	public boolean intersects(double x, double y, double width, double height, boolean strict) {
		Rectangle bounds = getBounds();
		// Strict means the rectangle must lie wholly inside the box; otherwise any overlap counts.
		// Neither test includes the glow.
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

	public String getDetailsURL() {
		return null;
	}

	public String toString() {
		return name;
	}
}
