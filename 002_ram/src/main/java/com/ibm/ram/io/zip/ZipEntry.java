package com.ibm.ram.io.zip;

/**
 * An entry of a zip archive, as the repository's zip streams read and write it.
 */
public class ZipEntry extends java.util.zip.ZipEntry {

	/**
	 * @param name
	 *            The entry name, with '/' between folders.
	 */
	public ZipEntry(String name) {
		super(name);
	}

	/**
	 * An entry as ZipFile reads it, with all its fields.
	 */
	ZipEntry(java.util.zip.ZipEntry entry) {
		// Package-private: only ZipFile wraps the entries it reads. The wrapper copies the name,
		// sizes, CRC and time.
		super(entry);
	}

	/**
	 * Makes an entry for copying the content of another archive's entry under a new name. Only
	 * the time is taken over: the compressed size and CRC belong to the source archive and would
	 * not match the entry once it is written again.
	 * 
	 * @param newName
	 *            The name of the new entry
	 * @param src
	 *            The entry whose content is copied
	 * @return ZipEntry
	 */
	public static ZipEntry createZipEntry(String newName, ZipEntry src) {
		ZipEntry entry = new ZipEntry(newName);
		// -1 means the source time is unknown; the new entry then keeps its own default time.
		if (src.getTime() != -1) {
			entry.setTime(src.getTime());
		}
		return entry;
	}
}
