package com.ibm.ram.common.util;

import com.ibm.ram.repository.storage.StorageAccess;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

/**
 * The content of an asset being submitted or updated, kept in a temporary folder until the asset
 * is stored: single files, each the content of one artifact, and zip files, whose entries are the
 * contents of the artifacts under the folder the zip was made for. Artifacts are named by their
 * folder path and name ("/docs" and "a.txt"). The content added last for an artifact is the one
 * that counts. Content the builder does not hold is, for an update, the asset's own.
 */
public class DeltaAssetFileBuilder {

	private static final Logger LOGGER = Logger.getLogger(DeltaAssetFileBuilder.class);

	/**
	 * A file added to the delta: an artifact's content, or a zip of contents under a folder.
	 */
	private static class Content {
		final File file;
		/** the artifact (folder path and name joined, without a leading '/'), or the zip's folder */
		final String key;
		final boolean zip;

		Content(File file, String key, boolean zip) {
			this.file = file;
			this.key = key;
			this.zip = zip;
		}
	}

	private final File folder;

	/** the files made by this builder, with the artifact or folder each was made for */
	private final Map<File, String> madeFiles = new HashMap<File, String>();

	/** the delta, in the order it was added */
	private final List<Content> delta = new ArrayList<Content>();

	/**
	 * @param tempFolder the folder to keep the content in; the builder makes a folder of its own
	 *            in it
	 * @param update true if the content changes an existing asset
	 */
	public DeltaAssetFileBuilder(File tempFolder, boolean update) {
		// Each builder gets its own folder under the temp folder, so builders sharing it do not
		// collide. The folder is only made when newFile first needs it.
		folder = new File(tempFolder, "delta" + UniqueIDGenerator.getUniqueID()); //$NON-NLS-1$
	}

	/**
	 * @return the artifact's key: the folder path and name joined by '/', without a leading '/'
	 */
	private static String key(String path, String name) {
		String folderKey = folderKey(path);
		// For example, path "/docs/" and name "a.txt" give "docs/a.txt", and a null or "/" path
		// gives "a.txt".
		return folderKey.length() == 0 ? name : folderKey + '/' + name;
	}

	private static String folderKey(String path) {
		String key = path == null ? "" : path; //$NON-NLS-1$
		while (key.startsWith("/")) { //$NON-NLS-1$
			key = key.substring(1);
		}
		while (key.endsWith("/")) { //$NON-NLS-1$
			key = key.substring(0, key.length() - 1);
		}
		return key;
	}

	private File newFile(String name) {
		// Each made file gets its own numbered subfolder (0, 1, ...), taken from the count of
		// files made so far. Two artifacts with the same name in different folders therefore do
		// not overwrite each other.
		File file = new File(new File(folder, String.valueOf(madeFiles.size())), name);
		file.getParentFile().mkdirs();
		return file;
	}

	/**
	 * @return a new, empty file for the content of the artifact, to be written and then added
	 *         with {@link #addFileToDelta(File)}
	 */
	public File createArtifactFile(String path, String name) {
		File file = newFile(name);
		madeFiles.put(file, key(path, name));
		return file;
	}

	/**
	 * @param path the folder whose artifacts the zip's entries are
	 * @return a new, empty zip file, to be written and then added with
	 *         {@link #addZipFileToDelta(File, boolean)}
	 */
	public File createZipFile(String path) {
		File file = newFile("content.zip"); //$NON-NLS-1$
		madeFiles.put(file, folderKey(path));
		return file;
	}

	/**
	 * Adds the content of an artifact. A file not made by {@link #createArtifactFile(String, String)}
	 * is the content of the top-level artifact of its name.
	 */
	public void addFileToDelta(File file) {
		// A file not made here is keyed by its bare name, as a top-level artifact. Earlier single
		// files for the key are dropped, so at most one stays per key. Earlier zips stay but are
		// looked at after this file.
		String key = madeFiles.containsKey(file) ? madeFiles.get(file) : file.getName();
		removeFiles(key);
		delta.add(new Content(file, key, false));
	}

	/**
	 * Adds a zip of artifact contents.
	 * 
	 * @param first true to add it before the rest of the delta, so that all the rest counts over it
	 */
	public void addZipFileToDelta(File zipFile, boolean first) {
		// A zip not made here gets the empty key, so its entry names are taken as full artifact
		// keys.
		String key = madeFiles.containsKey(zipFile) ? madeFiles.get(zipFile) : ""; //$NON-NLS-1$
		Content content = new Content(zipFile, key, true);
		if (first) {
			// Placed first, the zip is the last one lookups and createDeltaFile reach, so any
			// other content for an artifact wins over it.
			delta.add(0, content);
		} else {
			delta.add(content);
		}
	}

	/**
	 * Drops the single files added for artifacts that are removed.
	 * 
	 * @param artifacts the removed artifacts, each as its folder path and name joined by '/'
	 */
	public void updateDeleteFile(Collection<String> artifacts) {
		for (String artifact : artifacts) {
			// Only single files are dropped; a zip that holds the artifact keeps it, and lookups
			// can still find it there.
			removeFiles(folderKey(artifact));
		}
	}

	private void removeFiles(String key) {
		// The walk runs from the end, so removing an element does not skip the next one.
		for (int i = delta.size() - 1; i >= 0; i--) {
			if (!delta.get(i).zip && delta.get(i).key.equals(key)) {
				delta.remove(i);
			}
		}
	}

	/**
	 * @return the content the delta holds for the artifact, or null if it holds none
	 */
	public InputStreamInformation getArtifactStreamInformation(String path, String name) throws IOException {
		String key = key(path, name);
		// The search runs from the newest content back, so whatever was added last for the
		// artifact wins, whether a file or a zip entry.
		for (int i = delta.size() - 1; i >= 0; i--) {
			Content content = delta.get(i);
			InputStreamInformation information = null;
			if (!content.zip && content.key.equals(key)) {
				// The caller owns the stream and must close it.
				information = new InputStreamInformation(new FileInputStream(content.file), content.file.length(), true);
				information.setLastmodifed(content.file.lastModified());
			} else if (content.zip) {
				information = getZipEntry(content, key);
			}
			if (information != null) {
				information.setFilename(name);
				return information;
			}
		}
		return null;
	}

	private static InputStreamInformation getZipEntry(Content content, String key) throws IOException {
		// The entry name is the key relative to the zip's folder: a zip for "docs" gives "a.txt"
		// for "docs/a.txt". The '/' keeps "docsx/a.txt" from matching, and a key outside the
		// folder skips opening the zip.
		String entryName = content.key.length() == 0 ? key
				: key.startsWith(content.key + '/') ? key.substring(content.key.length() + 1) : null;
		if (entryName == null) {
			return null;
		}
		final ZipFile zip = new ZipFile(content.file);
		ZipEntry entry = zip.getEntry(entryName);
		// The zip is closed at once here, since no stream exists to close it later.
		if (entry == null || entry.isDirectory()) {
			zip.close();
			return null;
		}
		// the zip is closed with the entry's stream
		InputStream stream = new FilterInputStream(zip.getInputStream(entry)) {
			public void close() throws IOException {
				try {
					super.close();
				} finally {
					zip.close();
				}
			}
		};
		// getSize is -1 when the zip records no size, and the flag passed is then false.
		InputStreamInformation information = new InputStreamInformation(stream, entry.getSize(), entry.getSize() >= 0);
		information.setLastmodifed(entry.getTime());
		return information;
	}

	/**
	 * @return the content the delta holds for the artifact, or null if it holds none or it cannot be
	 *         read
	 */
	public InputStream getArtifactStream(String path, String name) {
		try {
			InputStreamInformation information = getArtifactStreamInformation(path, name);
			return information == null ? null : information.getIs();
		} catch (IOException e) {
			LOGGER.warn("The content of the artifact " + key(path, name) + " cannot be read", e); //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		}
	}

	/**
	 * Writes the delta as one zip file, whose entries are the artifacts' contents named by their keys
	 * (the content added last for an artifact counts).
	 * 
	 * @return the zip file, in the builder's folder, or null if the delta is empty
	 */
	public File createDeltaFile() throws IOException {
		if (delta.isEmpty()) {
			return null;
		}
		File zipFile = newFile("delta.zip"); //$NON-NLS-1$
		// Registered as a made file, so it lies in the folder that close deletes.
		madeFiles.put(zipFile, ""); //$NON-NLS-1$
		Set<String> written = new HashSet<String>();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile));
		try {
			// The walk runs from the newest content back and writes each key once, so the last
			// content added for an artifact is the one written. Older content for a key already
			// written is skipped.
			for (int i = delta.size() - 1; i >= 0; i--) {
				Content content = delta.get(i);
				if (!content.zip) {
					if (written.add(content.key)) {
						zip.putNextEntry(new ZipEntry(content.key));
						UtilitiesCommon.copyStreams(new FileInputStream(content.file), zip, null, true, false);
						zip.closeEntry();
					}
					continue;
				}
				ZipFile from = new ZipFile(content.file);
				try {
					for (Enumeration<? extends ZipEntry> entries = from.entries(); entries.hasMoreElements();) {
						ZipEntry entry = entries.nextElement();
						String key = content.key.length() == 0 ? entry.getName() : content.key + '/' + entry.getName();
						// Directory entries are skipped; only files become entries.
						if (!entry.isDirectory() && written.add(key)) {
							zip.putNextEntry(new ZipEntry(key));
							UtilitiesCommon.copyStreams(from.getInputStream(entry), zip, null, true, false);
							zip.closeEntry();
						}
					}
				} finally {
					from.close();
				}
			}
		} finally {
			zip.close();
		}
		return zipFile;
	}

	/**
	 * Deletes the content; the builder is not used afterwards.
	 */
	public void close() {
		// This deletes the builder's whole folder, the delta zip included.
		StorageAccess.deleteTempDirectory(folder, false);
	}
}
