package com.ibm.ram.repository.storage;

import com.ibm.ram.common.util.InputStreamInformation;
import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.internal.rest.RequestStatus;
import com.ibm.ram.repository.configuration.ConfigurationManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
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
		// A missing or blank setting falls back to "ram-storage". Being relative, that name ends
		// up under the temporary folder.
		if (name == null || name.trim().length() == 0) {
			name = "ram-storage"; //$NON-NLS-1$
		}
		File folder = new File(name.trim());
		// A relative name is resolved against java.io.tmpdir, not the working folder. For example,
		// "ram-storage" becomes <tmpdir>/ram-storage.
		if (!folder.isAbsolute()) {
			folder = new File(System.getProperty("java.io.tmpdir"), name.trim()); //$NON-NLS-1$
		}
		return folder;
	}

	/**
	 * @return the folder that holds the temporary files (it may not exist yet).
	 */
	public static File getTempDirectory() {
		// The setting is read again on every call, through getStorageFolder.
		return new File(getStorageFolder(), TEMP_FOLDER);
	}

	/**
	 * Makes an empty file in the temporary folder.
	 * 
	 * @param suffix the end of the file's name; null for ".tmp"
	 * @param deleteOnExit true to have the file deleted when the server stops, if it is still there
	 */
	public static File createTempFile(String prefix, String suffix, boolean deleteOnExit) throws IOException {
		File folder = getTempDirectory();
		// The result of mkdirs is not checked. If the folder cannot be made, createTempFile throws
		// an IOException.
		folder.mkdirs();
		// File.createTempFile needs a prefix of at least three characters, or it throws
		// IllegalArgumentException.
		File file = File.createTempFile(prefix, suffix, folder);
		if (deleteOnExit) {
			file.deleteOnExit();
		}
		return file;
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
		// The contents go first, because File.delete fails on a folder that is not empty.
		boolean deleted = deleteContents(directory);
		if (!keepDirectory && directory.exists()) {
			// The delete is written before "&& deleted" so that it is still tried after earlier
			// failures.
			deleted = directory.delete() && deleted;
		}
		if (!deleted) {
			LOGGER.warn("Could not delete all of the temporary folder " + directory); //$NON-NLS-1$
		}
		return deleted;
	}

	/**
	 * @param uri a file of the storage, relative to the storage folder
	 * @return the file on disk
	 * @throws FileNotFoundException if the URI leads out of the storage folder
	 */
	private static File getFile(URI uri) throws FileNotFoundException {
		// normalize removes "." and inner "..", so a leading ".." remains only when the path leads
		// out. For example, "a/../../x" becomes "../x" and is refused.
		String path = uri.normalize().getPath();
		if (uri.isAbsolute() || path.startsWith("/") || path.startsWith("..")) { //$NON-NLS-1$ //$NON-NLS-2$
			throw new FileNotFoundException("Not a file of the storage: " + uri); //$NON-NLS-1$
		}
		return new File(getStorageFolder(), path);
	}

	/**
	 * Reads a file of the storage. Its etag is made of its size and last modification time.
	 * 
	 * @param uri the file, relative to the storage folder
	 * @param requestStatus the conditions of the request for the file
	 * @param contentType the mime type of the content, or null if unknown
	 * @return the file's content and details; null if the request's conditions call for another
	 *         answer (see {@link RequestStatus#throwStatus(String)})
	 * @throws FileNotFoundException if the storage has no such file
	 */
	public InputStreamInformation download(URI uri, RequestStatus requestStatus, String contentType) throws IOException {
		File file = getFile(uri);
		if (!file.isFile()) {
			throw new FileNotFoundException("The storage has no file " + uri); //$NON-NLS-1$
		}
		// For 4096 bytes last modified at 1000 ms, the etag is "1000-3e8" (with the quotes).
		String etag = new StringBuilder("\"").append(Long.toHexString(file.length())).append('-') //$NON-NLS-1$
				.append(Long.toHexString(file.lastModified())).append('"').toString();
		// When the request's conditions are not met, the answer is null; the caller answers with
		// the status instead.
		if (!requestStatus.checkConditions(etag, file.lastModified())) {
			return null;
		}
		// The stream opened here goes to the caller with the information.
		InputStreamInformation information = new InputStreamInformation(new FileInputStream(file), file.length(), true);
		information.setFilename(file.getName());
		information.setContentType(contentType);
		information.setEtag(etag);
		information.setLastmodifed(file.lastModified());
		return information;
	}

	/**
	 * Writes a file of the storage, replacing any file there; the stream is read to its end and closed.
	 * 
	 * @param uri the file, relative to the storage folder
	 */
	public void store(URI uri, InputStream content) throws IOException {
		File file = getFile(uri);
		// Makes the folders of a nested URI. The parent is never null, since the file lies under
		// the storage folder.
		file.getParentFile().mkdirs();
		UtilitiesCommon.copyStreams(content, new FileOutputStream(file), null, true, true);
	}

	/**
	 * Deletes a file or a folder of the storage with everything in it; what does not exist is
	 * ignored.
	 * 
	 * @param uri the file or folder, relative to the storage folder
	 */
	public void delete(URI uri) throws IOException {
		File file = getFile(uri);
		if (file.exists()) {
			// A plain file is deleted this way too: listFiles gives null for it, so only the final
			// delete runs.
			deleteTempDirectory(file, false);
		}
	}

	private static boolean deleteContents(File directory) {
		boolean deleted = true;
		// listFiles gives null for a non-folder or on an I/O error. Then nothing inside is deleted
		// and true is returned.
		File[] files = directory.listFiles();
		if (files != null) {
			for (File file : files) {
				// a link to a folder is deleted as a link; what it points to is left alone
				if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
					deleted = deleteContents(file) && deleted;
				}
				// The delete is written before "&& deleted" so every file is still tried after a
				// failure.
				deleted = file.delete() && deleted;
			}
		}
		return deleted;
	}
}
