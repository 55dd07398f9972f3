package com.ibm.ram.repository.audit;

import com.ibm.ram.repository.security.IUserInformation;

import java.sql.Timestamp;
import java.util.Locale;

/**
 * An activity recorded in the repository: who did what, to what, and when. Its type is one of the
 * activity types of {@link com.ibm.ram.internal.common.util.ActivityTypes}.
 */
public interface IActivity {

	/**
	 * @return the number of the activity's type
	 */
	int getActivityTypeId();

	/**
	 * @return the number the repository gave the record
	 */
	long getActivityId();

	/**
	 * @return the name of the activity's type, in the session's language
	 */
	String getName();

	/**
	 * As getName(), but in the given locale rather than the session's.
	 */
	String getName(Locale locale);

	/**
	 * @return what the activity was about, in the session's language
	 */
	String getDescription();

	/**
	 * As getDescription(), but in the given locale rather than the session's.
	 */
	String getDescription(Locale locale);

	/**
	 * @return a title for the activity, in the session's language
	 */
	String getTitle();

	/**
	 * As getTitle(), but in the given locale rather than the session's.
	 */
	String getTitle(Locale locale);

	/**
	 * @return the path of a page about the activity's target (from the server's path), or null
	 */
	String getLink();

	/**
	 * @return what the activity was done to (an asset's name and version), or null
	 */
	String getTarget();

	/**
	 * When the activity was recorded.
	 */
	Timestamp getTimestamp();

	/**
	 * @return the user who did it, or null if nobody signed in did
	 */
	IUserInformation getUser();
}
