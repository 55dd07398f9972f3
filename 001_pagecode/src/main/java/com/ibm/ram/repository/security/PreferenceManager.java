package com.ibm.ram.repository.security;

import com.ibm.ram.common.emf.SubscriptionFrequency;
import com.ibm.ram.internal.common.data.VisualBrowseFavoriteSO;
import com.ibm.ram.repository.sdo.EmailFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The users' preferences.
 */
public class PreferenceManager {

	/**
	 * The preferences the users set, by user id and then by preference; kept while the server runs.
	 */
	private static final Map<String, Map<String, Object>> preferences = new HashMap<String, Map<String, Object>>();

	/**
	 * Every preference of a user is looked up by the user's id, so two IUser objects with the same
	 * id share their preferences. The result is null when the user set nothing or never set this
	 * preference.
	 */
	private static synchronized Object get(IUser user, String preference) {
		Map<String, Object> set = preferences.get(user.getUid());
		return set == null ? null : set.get(preference);
	}

	/**
	 * The user's map is made on the first preference he or she sets. get and put hold the class
	 * lock, so the plain HashMaps are never read and changed at once.
	 */
	private static synchronized void put(IUser user, String preference, Object value) {
		Map<String, Object> set = preferences.get(user.getUid());
		if (set == null) {
			set = new HashMap<String, Object>();
			preferences.put(user.getUid(), set);
		}
		set.put(preference, value);
	}

	/**
	 * @return the time zone to show times in for the user: the one he or she chose, or the server's.
	 */
	public static TimeZone getLocalTimeZone(IUser user) {
		// TimeZone can be changed, so a clone is returned: a caller who changes it does not change
		// the stored zone.
		TimeZone zone = (TimeZone) get(user, "timeZone"); //$NON-NLS-1$
		return zone != null ? (TimeZone) zone.clone() : TimeZone.getDefault();
	}

	public static void setLocalTimeZone(IUser user, TimeZone zone) {
		// A clone is stored, so later changes to the caller's zone do not reach it. A null zone
		// throws a NullPointerException here.
		put(user, "timeZone", zone.clone()); //$NON-NLS-1$
	}

	/**
	 * @return the language the user chose for the pages and mail, or null if he or she chose none
	 */
	public static Locale getLocale(IUser user) {
		return (Locale) get(user, "locale"); //$NON-NLS-1$
	}

	public static void setLocale(IUser user, Locale locale) {
		put(user, "locale", locale); //$NON-NLS-1$
	}

	/**
	 * @return whether the user subscribes to the assets he or she submits; false unless he or she
	 *         chose it
	 */
	public static boolean isAutoSubscribe(IUser user) {
		// Boolean.TRUE.equals gives false for an unset (null) preference, where unboxing would
		// throw.
		return Boolean.TRUE.equals(get(user, "autoSubscribe")); //$NON-NLS-1$
	}

	public static void setAutoSubscribe(IUser user, boolean autoSubscribe) {
		put(user, "autoSubscribe", Boolean.valueOf(autoSubscribe)); //$NON-NLS-1$
	}

	/**
	 * @return the user's job title, or null
	 */
	public static String getTitle(IUser user) {
		return (String) get(user, "title"); //$NON-NLS-1$
	}

	public static void setTitle(IUser user, String title) {
		put(user, "title", title); //$NON-NLS-1$
	}

	/**
	 * @return where the user works, or null
	 */
	public static String getLocation(IUser user) {
		return (String) get(user, "location"); //$NON-NLS-1$
	}

	public static void setLocation(IUser user, String location) {
		put(user, "location", location); //$NON-NLS-1$
	}

	/**
	 * @return the form of the mail the user chose, or null
	 */
	public static EmailFormat getEmailFormat(IUser user) {
		return (EmailFormat) get(user, "emailFormat"); //$NON-NLS-1$
	}

	public static void setEmailFormat(IUser user, EmailFormat format) {
		put(user, "emailFormat", format); //$NON-NLS-1$
	}

	/**
	 * @return how often the user chose to be told of what his or her subscriptions find, or null
	 */
	public static SubscriptionFrequency getSubscriptionFrequency(IUser user) {
		return (SubscriptionFrequency) get(user, "subscriptionFrequency"); //$NON-NLS-1$
	}

	public static void setSubscriptionFrequency(IUser user, SubscriptionFrequency frequency) {
		put(user, "subscriptionFrequency", frequency); //$NON-NLS-1$
	}

	/**
	 * @return the user's phone number, or null
	 */
	public static String getPhone(IUser user) {
		return (String) get(user, "phone"); //$NON-NLS-1$
	}

	public static void setPhone(IUser user, String phone) {
		put(user, "phone", phone); //$NON-NLS-1$
	}

	/**
	 * The search result columns shown unless the user chose otherwise: name, version, state, type,
	 * community and date modified.
	 */
	private static final String DEFAULT_SEARCH_RESULT_COLUMNS = ":0,1:1,1:2,1:3,1:4,1:5,0:6,1:7,0:8,0:9,0:10,0:11,0:12,0:13,0:14,0:15,0:16,0"; //$NON-NLS-1$

	/**
	 * @return the columns of the search results the user sees, as entries ":&lt;column&gt;,&lt;1 to
	 *         show, 0 to hide&gt;", one for each column (0 name, 1 version, 2 state, 3 type, 4
	 *         community, 5 rating, 6 date modified, 7 to 16 the dates and submitter of the states)
	 */
	public static String getSearchResultColumns(IUser user) {
		String columns = (String) get(user, "searchResultColumns"); //$NON-NLS-1$
		// Setting null puts the user back on the default columns.
		return columns != null ? columns : DEFAULT_SEARCH_RESULT_COLUMNS;
	}

	public static void setSearchResultColumns(IUser user, String columns) {
		put(user, "searchResultColumns", columns); //$NON-NLS-1$
	}

	/**
	 * @return the address of the user's picture; no picture is kept for the users, so null
	 */
	public static String getUserImageURL(IUser user) {
		return null;
	}

	/**
	 * @return the address of the picture shown for a user who has none, in the web program
	 */
	public static String getDefaultUserImage() {
		return "/images/user.gif"; //$NON-NLS-1$
	}

	/**
	 * @return the OAuth access tokens the user holds at friend servers, by the friend's URL: for each,
	 *         its properties (<code>server url</code>, the token and its secret). The map is a copy.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Map<String, String>> getOAuthTokens(IUser user) {
		Map<String, Map<String, String>> tokens = (Map<String, Map<String, String>>) get(user, "oauthTokens"); //$NON-NLS-1$
		// The outer map and each token's map are copied, so the caller can change the result
		// without changing what is stored. The LinkedHashMap keeps the stored order of the
		// friends.
		Map<String, Map<String, String>> copy = new LinkedHashMap<String, Map<String, String>>();
		if (tokens != null) {
			for (Map.Entry<String, Map<String, String>> token : tokens.entrySet()) {
				copy.put(token.getKey(), new LinkedHashMap<String, String>(token.getValue()));
			}
		}
		return copy;
	}

	/**
	 * Replaces the user's OAuth access tokens.
	 * 
	 * @see #getOAuthTokens(IUser)
	 */
	public static void setOAuthTokens(IUser user, Map<String, Map<String, String>> tokens) {
		// Only the outer map is copied here; getOAuthTokens copies each token's map when it is
		// read. Null tokens throw a NullPointerException.
		put(user, "oauthTokens", new LinkedHashMap<String, Map<String, String>>(tokens)); //$NON-NLS-1$
	}

	/**
	 * @return the credentials the user keeps for the service registry connections, in the form
	 *         UserCredentialsHelper writes, or null if he or she keeps none
	 */
	public static String getWSRRCredentials(IUser user) {
		return (String) get(user, "wsrrCredentials"); //$NON-NLS-1$
	}

	/**
	 * @param credentials the credentials, or null to keep none
	 */
	public static void setWSRRCredentials(IUser user, String credentials) {
		put(user, "wsrrCredentials", credentials); //$NON-NLS-1$
	}

	/**
	 * @return the diagrams the user saved in the visual browse, in the order saved; a copy
	 */
	public static List<VisualBrowseFavoriteSO> getVisualBrowseFavorites(IUser user) {
		List<VisualBrowseFavoriteSO> favorites = (List<VisualBrowseFavoriteSO>) get(user, "visualBrowseFavorites"); //$NON-NLS-1$
		// An empty list rather than null, so callers need not test. A copy, so changes to it are
		// not stored.
		return (favorites == null) ? new ArrayList<VisualBrowseFavoriteSO>() : new ArrayList<VisualBrowseFavoriteSO>(favorites);
	}

	/**
	 * Replaces the diagrams the user saved in the visual browse.
	 */
	public static void setVisualBrowseFavorites(IUser user, List<VisualBrowseFavoriteSO> favorites) {
		// A copy is stored, so later changes to the caller's list are not kept. A null list throws
		// a NullPointerException.
		put(user, "visualBrowseFavorites", new ArrayList<VisualBrowseFavoriteSO>(favorites)); //$NON-NLS-1$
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
		// This map is apart from the other preferences but is under the same class lock, because
		// these methods are static synchronized. Unset means TRUE.
		Boolean show = showArtifactDownloadWarning.get(user.getUid());
		return show == null ? Boolean.TRUE : show;
	}

	public static synchronized void setShowArtifactDownloadWarning(IUser user, boolean show) {
		showArtifactDownloadWarning.put(user.getUid(), Boolean.valueOf(show));
	}
}
