package com.ibm.ram.internal.client.bundles;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages of the client and its Ant tasks, from the clientMessages bundle in the default locale.
 */
public class ClientMessages {

	private static final String BUNDLE_NAME = "com.ibm.ram.internal.client.bundles.clientMessages"; //$NON-NLS-1$

	/**
	 * @return the text for key, or the key between '!' when the bundle lacks it
	 */
	public static String getString(String key) {
		try {
			// A key the bundle lacks gives "!key!" rather than an error, so log messages are still
			// written. For example "Ant.ErrorGettingAsset" gives "!Ant.ErrorGettingAsset!".
			return ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
