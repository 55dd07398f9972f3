package com.ibm.ram.common.util;

import com.ibm.ram.defaultprofile.Artifact;
import com.ibm.ram.defaultprofile.DefaultprofileFactory;
import com.ibm.ram.defaultprofile.Description;
import com.ibm.ram.internal.common.util.Utilities;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * A URL artifact may be cached: the repository then keeps a copy of what the URL gives as a file
 * artifact (the cache file) next to it. Both carry their ties in their descriptions, as settings
 * encoded by {@link Utilities#encodeToXML(Map)}: the URL artifact (type "url_cache") names its
 * cache file, the cache file names the URL artifact and the URL.
 */
public class ArtifactCacheUtil {

	/** in a URL artifact's description: the name of its cache file */
	public static final String CACHE_FILE = "CACHE_FILE"; //$NON-NLS-1$

	/** in a URL artifact's description: who cached it */
	public static final String CACHE_USER = "CACHE_USER"; //$NON-NLS-1$

	/** in a URL artifact's description: the id of the user's credentials used to read the URL */
	public static final String CACHE_CREDENTIALS = "CACHE_CREDENTIALS"; //$NON-NLS-1$

	/** in a URL artifact's description: "true" if the URL's content was downloaded */
	public static final String CACHE_DOWNLOAD = "CACHE_DOWNLOAD"; //$NON-NLS-1$

	/** in a cache file's description: the name of the URL artifact it caches */
	public static final String CACHE_OF = "CACHE_OF"; //$NON-NLS-1$

	/** in a cache file's description: the URL */
	public static final String CACHE_URL = "CACHE_URL"; //$NON-NLS-1$

	/**
	 * @return the description of a cached URL artifact
	 * @param remoteFile the cache file, or null if the content was not downloaded
	 */
	public static Description createCachedArtifactDescription(String uid, String credentials, File remoteFile,
			boolean download) {
		// uid is always put, even if null; credentials and the file only when given; download is
		// stored as "true" or "false".
		Map<String, String> settings = new HashMap<String, String>();
		settings.put(CACHE_USER, uid);
		if (credentials != null) {
			settings.put(CACHE_CREDENTIALS, credentials);
		}
		if (remoteFile != null) {
			// Only the file name is stored, not its folder.
			settings.put(CACHE_FILE, remoteFile.getName());
		}
		settings.put(CACHE_DOWNLOAD, Boolean.toString(download));
		return description(settings);
	}

	/**
	 * @param name the name of the URL artifact cached
	 * @return the description of the cache file of the URL
	 */
	public static Description createArtifactCacheDescription(String name, String url) {
		Map<String, String> settings = new HashMap<String, String>();
		settings.put(CACHE_OF, name);
		settings.put(CACHE_URL, url);
		return description(settings);
	}

	private static Description description(Map<String, String> settings) {
		Description description = DefaultprofileFactory.eINSTANCE.createDescription();
		description.setValue(Utilities.encodeToXML(settings));
		return description;
	}

	/**
	 * @return the settings a description holds; empty if it holds none
	 */
	public static HashMap deserialize(Description description) {
		HashMap settings = null;
		// Only values starting with '<' are decoded as settings; null, empty or plain text gives
		// an empty map.
		if (description != null && description.getValue() != null && description.getValue().startsWith("<")) { //$NON-NLS-1$
			try {
				// If decoding fails with a RuntimeException, the text is treated as a description
				// the user wrote.
				settings = Utilities.decodeXML(description.getValue());
			} catch (RuntimeException e) {
				// not settings: a description the user wrote
			}
		}
		// Never returns null, so callers such as isCacheFile can call containsKey on the result
		// directly.
		return settings != null ? settings : new HashMap();
	}

	/**
	 * @return true if the artifact is the cache file of a URL artifact
	 */
	public static boolean isCacheFile(Artifact artifact) {
		return deserialize(artifact.getDescription()).containsKey(CACHE_OF);
	}

	/**
	 * @param count how many names were taken already
	 * @return the file name itself for 0, else the name with the count before its extension
	 *         ("page.html", "page_1.html" ...)
	 */
	public static String getCacheFileName(String fileName, int count) {
		if (count == 0) {
			return fileName;
		}
		// dot > 0 keeps a leading dot as part of the name: ".profile" with 2 gives ".profile_2",
		// "archive.tar.gz" with 1 gives "archive.tar_1.gz", and "README" with 3 gives "README_3".
		int dot = fileName.lastIndexOf('.');
		return dot > 0 ? fileName.substring(0, dot) + '_' + count + fileName.substring(dot) : fileName + '_' + count;
	}
}
