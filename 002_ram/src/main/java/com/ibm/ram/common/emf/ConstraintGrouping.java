package com.ibm.ram.common.emf;

import java.util.Collections;
import java.util.List;

/**
 * A group of the constraints an asset type sets on its assets: on its custom attributes, its
 * categories or its relationships (see the subclasses).
 */
public class ConstraintGrouping {

	/**
	 * @return the constraints of the group; none here
	 */
	public List<?> getConstraints() {
		// The shared immutable empty list: adding to it throws UnsupportedOperationException.
		return Collections.emptyList();
	}
}
