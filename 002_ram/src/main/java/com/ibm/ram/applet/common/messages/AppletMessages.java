package com.ibm.ram.applet.common.messages;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The message bundle of an applet, loaded for the locale the page passes as a parameter.
 */
public class AppletMessages {

	private ResourceBundle bundle;

	/**
	 * @param bundleName
	 *            The base name of the bundle, e.g. "com.ibm.ram.applet.lifecycle.bundles.lifecycleMessages".
	 * @param locale
	 *            The locale as text: "en", "en_US" or "en-US". Null, empty or unknown values fall
	 *            back to the default locale and then to the base bundle.
	 */
	public AppletMessages(String bundleName, String locale) {
		try {
			// getBundle falls back to the default locale and then to the base bundle itself, so
			// this throws only when no bundle of that name exists at all.
			bundle = ResourceBundle.getBundle(bundleName, toLocale(locale));
		} catch (MissingResourceException e) {
			// getString gives the key between '!' for every key
			bundle = null;
		}
	}

	private static Locale toLocale(String locale) {
		if (locale == null || locale.trim().length() == 0)
			return Locale.getDefault();
		// The limit of 3 keeps a variant whole, so "en_US_POSIX_x" gives language "en", country
		// "US" and variant "POSIX_x".
		String[] parts = locale.trim().split("[_-]", 3); //$NON-NLS-1$
		if (parts.length == 1)
			return new Locale(parts[0]);
		if (parts.length == 2)
			return new Locale(parts[0], parts[1]);
		return new Locale(parts[0], parts[1], parts[2]);
	}

	/**
	 * @return The message for the key, or the key between '!' if it is not in the bundle.
	 */
	public String getString(String key) {
		try {
			if (bundle != null)
				return bundle.getString(key);
		} catch (MissingResourceException e) {
			// fall through
		}
		// A missing key shows as "!key!" on screen instead of throwing.
		return '!' + key + '!';
	}
}
