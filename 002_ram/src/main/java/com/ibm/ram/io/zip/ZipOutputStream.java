package com.ibm.ram.io.zip;

import java.io.OutputStream;

/**
 * Writes a zip archive to a stream, one {@link ZipEntry} after the other; entry names are
 * written in UTF-8.
 */
public class ZipOutputStream extends java.util.zip.ZipOutputStream {

	/**
	 * @param out
	 *            The stream the archive is written to
	 */
	public ZipOutputStream(OutputStream out) {
		// Java's zip stream writes entry names in UTF-8 by default.
		super(out);
	}
}
