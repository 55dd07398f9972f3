package com.ibm.ram.repository.storage;

import com.ibm.ram.io.zip.ZipFile;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Helpers for the files the repository keeps on disk.
 */
public class BaseFileSystemPersistenceAdapter {

	private static final Logger LOGGER = Logger.getLogger(BaseFileSystemPersistenceAdapter.class);

	/**
	 * @return the file opened as a zip, or null if it is no zip (the caller closes it)
	 */
	public static ZipFile getZipFile(File file) {
		try {
			return new ZipFile(file);
		} catch (IOException e) {
			// Every IOException the constructor throws is taken to mean the file is no zip, so it
			// is logged at debug level only.
			LOGGER.debug(file + " is no zip", e); //$NON-NLS-1$
			return null;
		}
	}
}
