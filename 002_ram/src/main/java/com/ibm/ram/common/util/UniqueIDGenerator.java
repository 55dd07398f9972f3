package com.ibm.ram.common.util;

import java.util.UUID;

/**
 * Generates globally unique identifiers, for example for new asset GUIDs.
 */
public class UniqueIDGenerator {

	/**
	 * @return a new unique id in the form {XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX} (upper case)
	 */
	public static String getUniqueID() {
		// The braces wrap the 36-character UUID; upper-casing only affects its hex letters a to f.
		return "{" + UUID.randomUUID().toString().toUpperCase() + "}"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
