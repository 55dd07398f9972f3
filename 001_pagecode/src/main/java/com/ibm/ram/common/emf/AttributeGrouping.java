package com.ibm.ram.common.emf;

import java.util.ArrayList;
import java.util.List;

/**
 * The custom attributes an asset type gives its assets, as {@link AttributeConstraint}s in the order
 * the type shows them.
 */
public class AttributeGrouping extends ConstraintGrouping {

	private final List<AttributeConstraint> attributeConstraints = new ArrayList<AttributeConstraint>();

	/**
	 * @return the attributes' constraints; changes to the list change them
	 */
	@Override
	public List<AttributeConstraint> getConstraints() {
		// The live list is returned, not a copy, so callers add and remove constraints through it.
		return attributeConstraints;
	}
}
