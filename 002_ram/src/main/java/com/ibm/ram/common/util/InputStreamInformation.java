package com.ibm.ram.common.util;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * An input stream together with what is known about its content: size, file name, content type
 * and caching data (etag, last-modified time).
 */
public class InputStreamInformation {

	private static final Logger LOGGER = Logger.getLogger(InputStreamInformation.class);

	private InputStream is;
	/**
	 * Size in bytes; a negative value means the size is unknown.
	 */
	private long size;
	/**
	 * True if size is the exact number of bytes the stream delivers, false if it is only an
	 * estimate.
	 */
	private boolean exactSize;
	private String filename;
	private String contentType;
	private String etag;
	/**
	 * Last modification time in milliseconds, -1 if unknown.
	 */
	private long lastmodified = -1;

	/**
	 * @param is the stream
	 * @param size the size in bytes, negative if unknown
	 * @param exactSize true if the size is exact
	 */
	public InputStreamInformation(InputStream is, long size, boolean exactSize) {
		this.is = is;
		this.size = size;
		this.exactSize = exactSize;
	}

	public InputStream getIs() {
		return is;
	}

	/**
	 * Closes the stream; an error while closing is logged, not thrown.
	 */
	public void closeIs() {
		// A null stream is allowed; closing it then does nothing.
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				// The failure is only logged at debug level and never reaches the caller.
				LOGGER.debug("Error closing stream", e); //$NON-NLS-1$
			}
		}
	}

	public long getSize() {
		return size;
	}

	/**
	 * @return true if a size (exact or estimated) is known
	 */
	public boolean isKnownSize() {
		// An estimated size also counts as known; check isExactSize() before relying on the exact
		// byte count.
		return size >= 0;
	}

	public boolean isExactSize() {
		return exactSize;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	/**
	 * @return the file name up to its last '.', the whole name if it has no '.', or null
	 */
	public String getFilenameBase() {
		if (filename == null) {
			return null;
		}
		int dot = filename.lastIndexOf('.');
		// Splits at the last dot: "a.tar.gz" gives "a.tar", and ".profile" gives "" because its
		// only dot is the first character.
		return dot == -1 ? filename : filename.substring(0, dot);
	}

	/**
	 * @return the file name after its last '.', "" if it has no '.', or null
	 */
	public String getFilenameExtension() {
		if (filename == null) {
			return null;
		}
		int dot = filename.lastIndexOf('.');
		// Splits at the last dot: "a.tar.gz" gives "gz", and "name." gives "".
		return dot == -1 ? "" : filename.substring(dot + 1); //$NON-NLS-1$
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getEtag() {
		return etag;
	}

	public void setEtag(String etag) {
		this.etag = etag;
	}

	public long getLastmodified() {
		return lastmodified;
	}

	public void setLastmodifed(long lastmodified) {
		this.lastmodified = lastmodified;
	}
}
