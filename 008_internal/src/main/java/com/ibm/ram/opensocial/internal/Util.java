package com.ibm.ram.opensocial.internal;

import java.util.Collection;
import java.util.Iterator;

/**
 * Small helpers of the container.
 */
public class Util {

	/**
	 * Appends the items to the buffer with the separator between them.
	 */
	public static void join(StringBuilder buffer, String separator, Collection<?> items) {
		// The separator goes only between items, e.g. [a, b] with ", " gives "a, b"; no items
		// append nothing.
		for (Iterator<?> i = items.iterator(); i.hasNext();) {
			buffer.append(i.next());
			if (i.hasNext()) {
				buffer.append(separator);
			}
		}
	}
}
