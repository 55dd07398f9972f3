package com.ibm.ram.io.zip;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

/**
 * A zip archive read from a file; its entries are {@link ZipEntry}s.
 */
public class ZipFile extends java.util.zip.ZipFile {

	/**
	 * @param file
	 *            The archive
	 * @throws IOException
	 *             if the file cannot be read, or a ZipException if it is no zip archive
	 */
	public ZipFile(File file) throws IOException {
		super(file);
	}

	/**
	 * @return The entries of the archive, in the order the archive holds them.
	 */
	public Enumeration<ZipEntry> entries() {
		final Enumeration<? extends java.util.zip.ZipEntry> entries = super.entries();
		return new Enumeration<ZipEntry>() {
			public boolean hasMoreElements() {
				return entries.hasMoreElements();
			}

			public ZipEntry nextElement() {
				// Each call wraps the next entry in a new object, so two enumerations give
				// distinct entries with the same fields.
				return new ZipEntry(entries.nextElement());
			}
		};
	}
}
