package com.ibm.ram.extension;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps, for the custom review processes the repository makes, what their own code does not hold:
 * the id of the extension each was made from.
 */
public class CustomReviewProcessAccessor {

	/**
	 * Weak keys let a process be collected once nothing else holds it. The synchronized wrapper
	 * lets several threads read and set ids at once.
	 */
	private static final Map<CustomReviewProcess, String> extensionIDs = Collections
			.synchronizedMap(new WeakHashMap<CustomReviewProcess, String>());

	/**
	 * @return the id of the extension the process was made from, or null if it was not made from one
	 */
	public static String getExtensionID(CustomReviewProcess process) {
		return extensionIDs.get(process);
	}

	public static void setExtensionID(CustomReviewProcess process, String extensionID) {
		extensionIDs.put(process, extensionID);
	}
}
