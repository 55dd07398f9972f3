package com.ibm.ram.repository.security;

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
}
