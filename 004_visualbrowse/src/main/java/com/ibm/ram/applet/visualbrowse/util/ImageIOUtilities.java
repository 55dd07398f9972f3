package com.ibm.ram.applet.visualbrowse.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Images of a part of a component: as bytes, as a file or on the clipboard.
 */
public class ImageIOUtilities {

	/** The format of the bytes of getImageBytes. */
	private static final String IMAGE_BYTES_FORMAT = "png"; //$NON-NLS-1$

	private ImageIOUtilities() {
	}

	/**
	 * Paint the rectangle x, y, width, height of the component into an image.
	 */
	private static BufferedImage getImage(Component c, int x, int y, int width, int height) {
		// BufferedImage rejects a zero or negative size, so an empty rectangle still yields a 1x1
		// image.
		BufferedImage image = new BufferedImage(Math.max(width, 1), Math.max(height, 1), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		// TYPE_INT_RGB has no alpha and starts all black, so the fill makes every spot the
		// component leaves unpainted white. It runs before translate, so it covers the whole
		// image.
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		// This shifts the rectangle's corner to the image origin, so component pixel (x, y) lands
		// at (0, 0). The clip is then given in component coordinates.
		g.translate(-x, -y);
		g.setClip(x, y, image.getWidth(), image.getHeight());
		c.paint(g);
		g.dispose();
		return image;
	}

	/**
	 * @return the image of the rectangle as a PNG file
	 */
	public static byte[] getImageBytes(Component c, int x, int y, int width, int height) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			ImageIO.write(getImage(c, x, y, width, height), IMAGE_BYTES_FORMAT, bytes);
		} catch (IOException e) {
			// a byte array stream does not fail
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	/**
	 * Write the image of the rectangle to a file.
	 * 
	 * @param format the ImageIO format name, e.g. "png"
	 */
	public static void writeImage(Component c, String format, File file, int x, int y, int width, int height) throws IOException {
		// ImageIO.write returns false when it has no writer for the format. Without this check the
		// call would return normally with no image written.
		if (!ImageIO.write(getImage(c, x, y, width, height), format, file))
			throw new IOException("No writer for " + format); //$NON-NLS-1$
	}

	/**
	 * Put the image of the rectangle on the system clipboard.
	 */
	public static void writeImageToClipboard(Component c, int x, int y, int width, int height) {
		final Image image = getImage(c, x, y, width, height);
		// The anonymous Transferable holds the image itself and offers only imageFlavor. The null
		// owner means no lost-ownership notice is sent.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { DataFlavor.imageFlavor };
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.imageFlavor.equals(flavor);
			}

			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
				if (!isDataFlavorSupported(flavor))
					throw new UnsupportedFlavorException(flavor);
				return image;
			}
		}, null);
	}
}
