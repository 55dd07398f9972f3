package com.ibm.ram.applet.visualbrowse.sprite;

import com.ibm.ram.applet.common.container.PanZoomCanvas;
import com.ibm.ram.applet.common.sprite.CanvasSprite;
import com.ibm.ram.applet.visualbrowse.model.MenuItem;
import com.ibm.ram.applet.visualbrowse.registry.ImageRegistry;
import com.ibm.ram.common.data.UserInformation;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * A user on the visual browse canvas: a box with the user's picture, name and e-mail address. Its
 * menu removes it from the canvas or filters the search by the user.
 */
public class UserElement extends CanvasSprite {

	private static final int TYPE = 6;

	private static final int WIDTH = 170;

	private static final int HEIGHT = 44;

	private static final int PAD = 6;

	private static final int PICTURE_SIZE = 32;

	private static final Font NAME_FONT = new Font("Arial", Font.BOLD, 12); //$NON-NLS-1$

	private static final Font EMAIL_FONT = new Font("Arial", Font.PLAIN, 10); //$NON-NLS-1$

	private static final Color FILL = new Color(0xF4, 0xF8, 0xEE);

	private static final Color BORDER = new Color(0x80, 0x80, 0x80);

	private static final Color SELECTED = new Color(0x31, 0x6a, 0xc5);

	private static final MenuItem[] MENU_ITEMS = { new MenuItem(0, "menu_remove"), //$NON-NLS-1$
			new MenuItem(3, "menu_filter_user") }; //$NON-NLS-1$

	private final UserInformation user;

	private Image picture;

	private boolean selected = false;

	/**
	 * A user shown with the default picture.
	 */
	public UserElement(UserInformation user) {
		// With no web path, only an absolute http or https picture URL of the user is still
		// loaded.
		this(ImageRegistry.DUMMY_IMAGE.getImage(), user, null);
	}

	/**
	 * @param picture
	 *            The picture shown until the user's own picture is loaded.
	 * @param user
	 *            The user shown.
	 * @param webPath
	 *            The web server path that a relative picture URL of the user is relative to, or
	 *            null.
	 */
	public UserElement(Image picture, UserInformation user, String webPath) {
		super(TYPE, false, true);
		this.user = user;
		this.picture = picture;
		this.scaleChangeSupported = true;
		setCurrentWidth(WIDTH);
		setTargetWidth(WIDTH);
		setCurrentHeight(HEIGHT);
		setTargetHeight(HEIGHT);
		loadPicture(webPath);
	}

	public UserInformation getUser() {
		return user;
	}

	private void loadPicture(String webPath) {
		String imageURL = user.getImageURL();
		if (imageURL == null || imageURL.length() == 0)
			return;
		// A relative URL is joined to webPath with exactly one slash. "/srv/" with "/a.gif" and
		// "/srv" with "a.gif" both give "/srv/a.gif".
		if (!imageURL.startsWith("http:") && !imageURL.startsWith("https:")) { //$NON-NLS-1$ //$NON-NLS-2$
			if (webPath == null)
				return;
			if (webPath.endsWith("/") && imageURL.startsWith("/")) //$NON-NLS-1$ //$NON-NLS-2$
				imageURL = webPath + imageURL.substring(1);
			else if (!webPath.endsWith("/") && !imageURL.startsWith("/")) //$NON-NLS-1$ //$NON-NLS-2$
				imageURL = webPath + "/" + imageURL; //$NON-NLS-1$
			else
				imageURL = webPath + imageURL;
		}
		final String url = imageURL;
		// The picture loads on a daemon thread. The constructor does not wait on the network, and
		// an unfinished load does not keep the JVM running.
		Thread loader = new Thread(new Runnable() {
			public void run() {
				try {
					Image image = ImageIO.read(new URL(url));
					if (image != null) {
						picture = image;
						// The sprite's drawn image is made again and the viewport repainted, so
						// the new picture shows without waiting for another change.
						redrawImageOnNextPaint();
						if (PanZoomCanvas.viewport != null)
							PanZoomCanvas.viewport.repaint();
					}
				} catch (Exception e) {
					// the first picture stays
				}
			}
		});
		loader.setDaemon(true);
		loader.start();
	}

	public double getWidth() {
		return WIDTH;
	}

	public double getHeight() {
		return HEIGHT;
	}

	protected void drawImage(Graphics2D g) {
		// The shadow, offset by SHADOW_SIZE, is drawn only when the box is not selected.
		if (!selected) {
			g.setColor(new Color(0, 0, 0, 40));
			g.fillRoundRect(SHADOW_SIZE, SHADOW_SIZE, WIDTH - 1, HEIGHT - 1, 8, 8);
		}
		g.setColor(FILL);
		g.fillRoundRect(0, 0, WIDTH - 1, HEIGHT - 1, 8, 8);
		g.setColor(selected ? SELECTED : BORDER);
		g.setStroke(new BasicStroke(selected ? 2f : 1f));
		g.drawRoundRect(0, 0, WIDTH - 1, HEIGHT - 1, 8, 8);

		// The picture is scaled to 32 by 32 and centered vertically: (44 - 32) / 2 = 6.
		if (picture != null)
			g.drawImage(picture, PAD, (HEIGHT - PICTURE_SIZE) / 2, PICTURE_SIZE, PICTURE_SIZE, null);

		int textX = PAD + PICTURE_SIZE + PAD;
		// Text starts at 6 + 32 + 6 = 44 and stops ICON_SIZE + PAD before the right edge.
		int room = WIDTH - textX - ICON_SIZE - PAD;
		g.setColor(Color.BLACK);
		g.setFont(NAME_FONT);
		g.drawString(fit(g.getFontMetrics(), toString(), room), textX, HEIGHT / 2 - 3);
		if (user.getEmail() != null) {
			g.setColor(Color.DARK_GRAY);
			g.setFont(EMAIL_FONT);
			g.drawString(fit(g.getFontMetrics(), user.getEmail(), room), textX, HEIGHT / 2 + 11);
		}
	}

	/**
	 * The text is cut one character at a time until it fits with "..." added. If nothing fits,
	 * only "..." is returned.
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
		// The bounds are scaled by getScale. When strict is set, the rectangle must lie wholly
		// inside the box.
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
	 * @return null: there is no details page of a user.
	 */
	public String getDetailsURL() {
		return null;
	}

	/**
	 * Two user elements are equal when they show the same user id.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof UserElement))
			return false;
		String uid = user.getUid();
		String otherUid = ((UserElement) obj).user.getUid();
		// A user with no id is equal only to the same element.
		return (uid == null) ? otherUid == null && obj == this : uid.equals(otherUid);
	}

	public int hashCode() {
		// A null id uses the identity hash, matching equals, which makes such an element equal
		// only to itself.
		return (user.getUid() == null) ? System.identityHashCode(this) : user.getUid().hashCode();
	}

	/**
	 * @return The user's name, or the user id if there is no name.
	 */
	public String toString() {
		// If both the name and the id are null, this returns "null".
		return (user.getName() != null) ? user.getName() : String.valueOf(user.getUid());
	}
}
