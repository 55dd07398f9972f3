package com.ibm.ram.repository.security;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * The users' preferences.
 */
public class PreferenceManager {

	/**
	 * @return the time zone to show times in for the user. No user stores a time zone here, so it is
	 *         the server's.
	 */
	public static TimeZone getLocalTimeZone(IUser user) {
		return TimeZone.getDefault();
	}

	/**
	 * Whether each user who chose is warned before downloading a file that may run on his or her
	 * computer, by user id; kept while the server runs.
	 */
	private static final Map<String, Boolean> showArtifactDownloadWarning = new HashMap<String, Boolean>();

	/**
	 * @return whether the user is warned before downloading a file that may run on his or her
	 *         computer; true unless the user chose otherwise
	 */
	public static synchronized Boolean isShowArtifactDownloadWarning(IUser user) {
		Boolean show = showArtifactDownloadWarning.get(user.getUid());
		return show == null ? Boolean.TRUE : show;
	}

	public static synchronized void setShowArtifactDownloadWarning(IUser user, boolean show) {
		showArtifactDownloadWarning.put(user.getUid(), Boolean.valueOf(show));
	}
}
