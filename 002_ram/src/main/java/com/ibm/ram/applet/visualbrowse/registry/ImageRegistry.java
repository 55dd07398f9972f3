package com.ibm.ram.applet.visualbrowse.registry;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * The images of the visual browse sprites and fields. Each is read once from the images folder
 * beside this class; when the file is missing a plain image is drawn in its place.
 */
public enum ImageRegistry {

	/** The menu icon in a sprite's corner. */
	MENU("menu.gif", 16, 16), //$NON-NLS-1$

	/** The menu icon under the mouse. */
	MENU_HOVER("menu_hover.gif", 16, 16), //$NON-NLS-1$

	/** The search field's background while a search runs. */
	BUSY("busy.gif", 16, 16), //$NON-NLS-1$

	/** The search field's background when no search runs. */
	READY("ready.gif", 16, 16), //$NON-NLS-1$

	/** The picture of a user who has none. */
	DUMMY_IMAGE("dummy_user.gif", 32, 32); //$NON-NLS-1$

	private final String fileName;

	private final int width;

	private final int height;

	/**
	 * Once read or drawn, the image is kept. A missing file is therefore not looked for again.
	 */
	private Image image;

	private ImageRegistry(String fileName, int width, int height) {
		this.fileName = fileName;
		this.width = width;
		this.height = height;
	}

	/**
	 * Synchronized so the image is filled in only once when several threads ask for it at the same
	 * time.
	 */
	public synchronized Image getImage() {
		if (image == null) {
			// The path is relative to this class's package, so the images folder sits beside the
			// class.
			URL url = ImageRegistry.class.getResource("images/" + fileName); //$NON-NLS-1$
			if (url != null) {
				try {
					// ImageIO.read returns null when no reader handles the file. That case also
					// ends in a placeholder.
					image = ImageIO.read(url);
				} catch (IOException e) {
					// drawn below
				}
			}
			if (image == null)
				image = drawPlaceholder();
		}
		return image;
	}

	private Image drawPlaceholder() {
		// The placeholder has the size given for the entry, so it takes the same room as the file
		// would.
		BufferedImage placeholder = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = placeholder.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		switch (this) {
		case MENU:
		case MENU_HOVER:
			// a rounded button with a downward triangle
			g.setColor(this == MENU ? new Color(0xE8, 0xE8, 0xE8) : new Color(0xC5, 0xD7, 0xF0));
			// width - 1 and height - 1 keep the outline's right and bottom edges inside the image.
			g.fillRoundRect(0, 0, width - 1, height - 1, 5, 5);
			g.setColor(this == MENU ? Color.GRAY : new Color(0x31, 0x6a, 0xc5));
			g.drawRoundRect(0, 0, width - 1, height - 1, 5, 5);
			g.fillPolygon(new int[] { 4, width - 4, width / 2 }, new int[] { 6, 6, height - 5 }, 3);
			break;
		case BUSY:
			// an open circle
			g.setColor(new Color(0xE0, 0x90, 0x20));
			g.setStroke(new BasicStroke(2f));
			// The arc starts at 30 degrees and spans 280, leaving an 80 degree gap.
			g.drawArc(2, 2, width - 5, height - 5, 30, 280);
			break;
		case READY:
			// a magnifying glass
			g.setColor(Color.GRAY);
			g.setStroke(new BasicStroke(2f));
			g.drawOval(2, 2, width / 2, height / 2);
			g.drawLine(width / 2 + 1, height / 2 + 1, width - 3, height - 3);
			break;
		case DUMMY_IMAGE:
			// a head and shoulders
			g.setColor(new Color(0xD8, 0xD8, 0xD8));
			g.fillRect(0, 0, width, height);
			g.setColor(Color.GRAY);
			g.fillOval(width / 3, height / 8, width / 3, height / 3);
			g.fillArc(width / 6, height / 2, 2 * width / 3, height, 0, 180);
			break;
		}
		g.dispose();
		return placeholder;
	}
}
