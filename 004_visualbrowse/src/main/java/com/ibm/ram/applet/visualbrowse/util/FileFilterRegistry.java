package com.ibm.ram.applet.visualbrowse.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * The image formats the canvas can be saved in.
 */
public class FileFilterRegistry {

	private FileFilterRegistry() {
	}

	/**
	 * A file chooser filter for one image format.
	 */
	public static class FileFormat extends FileFilter {
		private final String format;
		private final String extension;
		private final String description;

		public FileFormat(String format, String extension, String description) {
			this.format = format;
			this.extension = extension;
			this.description = description;
		}

		/**
		 * @return the ImageIO format name, e.g. "png"
		 */
		public String getFileFormat() {
			return format;
		}

		/**
		 * @return the file name extension with its dot, e.g. ".png"
		 */
		public String getFileFormatExtension() {
			return extension;
		}

		public boolean accept(File f) {
			// Directories always pass so the chooser can still open folders. The name is
			// lowercased before the match, so "A.PNG" passes for ".png" only while the extension
			// itself is lowercase.
			return f.isDirectory() || f.getName().toLowerCase().endsWith(extension);
		}

		public String getDescription() {
			return description;
		}
	}

	/**
	 * @return the filters for saving the canvas; the first is the default
	 */
	public static FileFilter[] getSaveCanvasFileFilters() {
		// The order is the order the chooser shows, and the first entry is the default, so any new
		// format goes after PNG.
		return new FileFilter[] { new FileFormat("png", ".png", "PNG (*.png)"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				new FileFormat("jpg", ".jpg", "JPEG (*.jpg)"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				new FileFormat("bmp", ".bmp", "BMP (*.bmp)") }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
