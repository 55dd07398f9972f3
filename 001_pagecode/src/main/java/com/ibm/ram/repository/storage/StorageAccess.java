package com.ibm.ram.repository.storage;

import com.ibm.ram.repository.configuration.ConfigurationManager;

import java.io.File;
import java.nio.file.Files;

import org.apache.log4j.Logger;

/**
 * The repository's storage: a folder on disk, named by the setting
 * <code>com.ibm.ram.storage.folder</code>. A relative name is taken under the system's temporary
 * folder (<code>java.io.tmpdir</code>). Temporary files are kept in its subfolder <code>temp</code>.
 */
public class StorageAccess {

	private static final Logger LOGGER = Logger.getLogger(StorageAccess.class);

	private static final String STORAGE_FOLDER_SETTING = "com.ibm.ram.storage.folder"; //$NON-NLS-1$

	private static final String TEMP_FOLDER = "temp"; //$NON-NLS-1$

	/**
	 * @return the storage folder.
	 */
	private static File getStorageFolder() {
		String name = ConfigurationManager.getInstance().getProperty(STORAGE_FOLDER_SETTING);
		if (name == null || name.trim().length() == 0) {
			name = "ram-storage"; //$NON-NLS-1$
		}
		File folder = new File(name.trim());
		if (!folder.isAbsolute()) {
			folder = new File(System.getProperty("java.io.tmpdir"), name.trim()); //$NON-NLS-1$
		}
		return folder;
	}

	/**
	 * @return the folder that holds the temporary files (it may not exist yet).
	 */
	public static File getTempDirectory() {
		return new File(getStorageFolder(), TEMP_FOLDER);
	}

	/**
	 * Deletes a temporary folder with everything in it.
	 * 
	 * @param directory the folder; null for the whole temporary folder of the storage
	 * @param keepDirectory true to delete only what is in the folder and keep the folder itself
	 * @return true if everything was deleted
	 */
	public static boolean deleteTempDirectory(File directory, boolean keepDirectory) {
		if (directory == null) {
			directory = getTempDirectory();
		}
		boolean deleted = deleteContents(directory);
		if (!keepDirectory && directory.exists()) {
			deleted = directory.delete() && deleted;
		}
		if (!deleted) {
			LOGGER.warn("Could not delete all of the temporary folder " + directory); //$NON-NLS-1$
		}
		return deleted;
	}

	private static boolean deleteContents(File directory) {
		boolean deleted = true;
		File[] files = directory.listFiles();
		if (files != null) {
			for (File file : files) {
				// a link to a folder is deleted as a link; what it points to is left alone
				if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
					deleted = deleteContents(file) && deleted;
				}
				deleted = file.delete() && deleted;
			}
		}
		return deleted;
	}
}
