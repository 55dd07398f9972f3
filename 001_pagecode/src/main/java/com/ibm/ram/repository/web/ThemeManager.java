package com.ibm.ram.repository.web;

import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.repository.sdo.Entitlement;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.SecurityManager;
import com.ibm.ram.repository.storage.StorageAccess;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

/**
 * The theme of the web program: the files of its <code>theme</code> folder (style sheets and
 * images). A theme is uploaded as a zip of files laid out as in that folder; they are written over
 * the folder's. Before the first upload, the folder as shipped is kept as the default theme, a zip
 * in the storage folder's <code>theme</code> folder.
 */
public class ThemeManager {

	private static final Logger LOGGER = Logger.getLogger(ThemeManager.class);

	/**
	 * Thrown when a theme cannot be set.
	 */
	public static class ThemeException extends Exception {
		private static final long serialVersionUID = 1L;

		public ThemeException(String message) {
			super(message);
		}

		public ThemeException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	private final File themeFolder;

	/**
	 * The zip of the current theme, made for a download, or null.
	 */
	private File zip;

	/**
	 * @param warPath the folder of the web program
	 */
	public ThemeManager(String warPath) {
		this.themeFolder = new File(warPath, "theme"); //$NON-NLS-1$
	}

	private static File getDefaultThemeZip() {
		// The default zip sits in a "theme" folder next to the storage temp directory, outside the
		// web program. Unzipping into the theme folder never touches it.
		return new File(new File(StorageAccess.getTempDirectory().getParentFile(), "theme"), "defaultTheme.zip"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static void assertAdministrator(IUser user) {
		user.assertEntitled(SecurityManager.getManager().getConsoleGroup(), Entitlement.ADMIN_LITERAL);
	}

	/**
	 * Writes the files of a theme zip over the theme folder's.
	 * 
	 * @throws ZipException if the file is not a zip
	 * @throws ThemeException if the zip holds no file, or a file outside the theme folder
	 */
	public void updateTheme(IUser user, File themeZip) throws ZipException, ThemeException, IOException {
		assertAdministrator(user);
		if (themeZip == null) {
			throw new ThemeException("No theme was uploaded"); //$NON-NLS-1$
		}
		// the file must be a zip; this throws ZipException otherwise
		ZipFile check = new ZipFile(themeZip);
		// Checked before anything is written, so an empty zip leaves both the theme folder and the
		// default zip as they were.
		boolean empty = check.size() == 0;
		check.close();
		if (empty) {
			throw new ThemeException("The theme zip holds no file"); //$NON-NLS-1$
		}
		File defaultTheme = getDefaultThemeZip();
		// The default is saved only once, before the first upload overwrites the shipped files.
		// Rewriting it later would make restore bring back an uploaded theme.
		if (!defaultTheme.exists()) {
			defaultTheme.getParentFile().mkdirs();
			writeZip(defaultTheme);
		}
		// Files missing from the zip keep their current content. Only the zip's own entries are
		// written.
		unzip(themeZip);
		LOGGER.info("User " + user.getUid() + " uploaded a theme"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Puts back the theme as shipped, if a theme was uploaded since.
	 */
	public void restoreDefaultTheme(IUser user) throws ThemeException {
		assertAdministrator(user);
		File defaultTheme = getDefaultThemeZip();
		if (defaultTheme.exists()) {
			try {
				// The folder is deleted first, so files that only uploaded themes added do not
				// remain beside the shipped ones.
				StorageAccess.deleteTempDirectory(themeFolder, true);
				unzip(defaultTheme);
			} catch (IOException e) {
				throw new ThemeException("Could not restore the default theme: " + e.getMessage(), e); //$NON-NLS-1$
			}
			LOGGER.info("User " + user.getUid() + " restored the default theme"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * @return the current theme as a zip, to be removed with {@link #removeZip()} when read; null if
	 *         there is no theme folder
	 */
	public InputStream getCurrentThemeZip() throws IOException {
		if (!themeFolder.isDirectory()) {
			return null;
		}
		// Only the last zip made is remembered. Calling this again before removeZip() leaves the
		// earlier file undeleted by removeZip().
		zip = StorageAccess.createTempFile("theme", ".zip", true); //$NON-NLS-1$ //$NON-NLS-2$
		writeZip(zip);
		return new FileInputStream(zip);
	}

	/**
	 * Removes the zip made by {@link #getCurrentThemeZip()}.
	 */
	public void removeZip() {
		if (zip != null) {
			zip.delete();
			zip = null;
		}
	}

	private void writeZip(File file) throws IOException {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
		try {
			// Entry names are relative to the theme folder, so unzip() writes them back to the
			// same places.
			addFiles(out, themeFolder, ""); //$NON-NLS-1$
		} finally {
			out.close();
		}
	}

	private static void addFiles(ZipOutputStream out, File folder, String path) throws IOException {
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					// Folders get no entry of their own. Their files' names carry the path with
					// '/' separators, as zip entry names use.
					addFiles(out, file, path + file.getName() + '/');
				} else {
					out.putNextEntry(new ZipEntry(path + file.getName()));
					UtilitiesCommon.copyStreams(new FileInputStream(file), out, null, true, false);
					out.closeEntry();
				}
			}
		}
	}

	private void unzip(File file) throws IOException, ThemeException {
		ZipInputStream in = new ZipInputStream(new FileInputStream(file));
		try {
			// The trailing separator keeps a sibling such as "theme2" from passing as inside
			// "theme". Canonical paths resolve "..", so an entry "../x" is refused.
			String folder = themeFolder.getCanonicalPath() + File.separator;
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				File target = new File(themeFolder, entry.getName());
				// Checked per entry as it is read, so entries before a refused one are already
				// written.
				if (!target.getCanonicalPath().startsWith(folder)) {
					throw new ThemeException("The theme zip holds a file outside the theme: " + entry.getName()); //$NON-NLS-1$
				}
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					target.getParentFile().mkdirs();
					// Reading the ZipInputStream ends at the end of the current entry, so the next
					// getNextEntry() continues with the following file.
					UtilitiesCommon.copyStreams(in, new FileOutputStream(target), null, false, true);
				}
			}
		} finally {
			in.close();
		}
	}
}
