package com.ibm.ram.repository.util;

import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.repository.security.IUser;

import java.io.FileOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.log4j.Logger;

/**
 * Reads what a URL gives into a file, for the artifacts whose URLs the repository caches.
 */
public class RemoteFileUtilities {

	private static final Logger LOGGER = Logger.getLogger(RemoteFileUtilities.class);

	/**
	 * @param file the file to write
	 * @param url the URL to read
	 * @param user the user who reads it
	 * @param credentials the id of the user's credentials to sign in with (BASIC), or null, "" or
	 *            "NONE" for none
	 * @return the file written, or null if the URL could not be read
	 * @throws IllegalArgumentException if the URL is not one that can be read
	 */
	public static File getRemoteFile(File file, URL url, IUser user, String credentials) {
		try {
			URLConnection connection = url.openConnection();
			// Only null skips the lookup. "" or "NONE" give no credentials unless the user saved
			// credentials under that id.
			UserCredentialsUtil.UserCredential credential = credentials == null ? null : UserCredentialsUtil.INSTANCE
					.getCredential(user, credentials);
			if (credential != null) {
				// BASIC sign-in sends "user:password" as UTF-8, then Base64.
				String auth = credential.getUsername() + ':' + credential.getPassword();
				connection.setRequestProperty("Authorization", "Basic " //$NON-NLS-1$ //$NON-NLS-2$
						+ Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
			}
			// The timeouts are 15 s to connect and 60 s per read. They must be set before
			// getInputStream opens the connection.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(60000);
			UtilitiesCommon.copyStreams(connection.getInputStream(), new FileOutputStream(file), null, true, true);
			return file;
		} catch (IOException e) {
			LOGGER.info("Could not read " + url, e); //$NON-NLS-1$
			// Removes a partly written file, so that a failed read leaves no file behind.
			file.delete();
			return null;
		}
	}
}
