package com.ibm.ram.internal.common.util;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Makes a preview of an image: the image scaled down, keeping its proportions, to fit a given size
 * (a smaller image keeps its size), as a PNG image. The image is read, and its stream closed, when
 * the compressor is made.
 */
public class ImageCompressor {

	private static final String PREVIEW_FORMAT = "png"; //$NON-NLS-1$

	private byte[] image;

	private Exception error;

	/**
	 * @param in the image
	 * @param extension the image file's extension, for messages
	 * @param width the width to fit
	 * @param height the height to fit
	 */
	public ImageCompressor(InputStream in, String extension, int width, int height) {
		try {
			try {
				BufferedImage source = ImageIO.read(in);
				if (source == null) {
					throw new IOException("The image (" + extension + ") is not in a format the server reads"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				// Capped at 1.0 so a small image is never enlarged. The tighter side sets the
				// scale: 800x400 into 200x200 gives 0.25 and a 200x100 preview.
				double scale = Math.min(1.0, Math.min((double) width / source.getWidth(), (double) height / source.getHeight()));
				// At least 1 pixel, because a very thin image could round to 0 and a BufferedImage
				// cannot have a side of 0.
				int w = Math.max(1, (int) Math.round(source.getWidth() * scale));
				int h = Math.max(1, (int) Math.round(source.getHeight() * scale));
				// ARGB keeps any transparency of the source, and PNG can hold it.
				BufferedImage preview = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
				Graphics2D graphics = preview.createGraphics();
				graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				graphics.drawImage(source, 0, 0, w, h, null);
				graphics.dispose();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageIO.write(preview, PREVIEW_FORMAT, out);
				image = out.toByteArray();
			} finally {
				// Closed whether reading worked or not. If close itself fails, the IOException
				// below also drops a preview already made.
				in.close();
			}
		} catch (IOException e) {
			// Only an IOException is kept. Any other exception leaves the constructor.
			error = e;
			image = null;
		}
	}

	/**
	 * @return the preview, or null if it could not be made (see {@link #getError()})
	 */
	public InputStream getImage() {
		return image == null ? null : new ByteArrayInputStream(image);
	}

	/**
	 * @return why the preview could not be made, or null
	 */
	public Exception getError() {
		return error;
	}

	/**
	 * @return the size of the preview in bytes
	 */
	public long getImageByteSize() {
		return image == null ? 0 : image.length;
	}

	/**
	 * @return the file extension of the preview's format
	 */
	public String getImageFileExtention() {
		return PREVIEW_FORMAT;
	}
}
