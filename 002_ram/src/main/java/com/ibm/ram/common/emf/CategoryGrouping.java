package com.ibm.ram.common.emf;

import java.util.ArrayList;
import java.util.List;

/**
 * The category schemas an asset type offers its assets: only these, of those of the community.
 */
public class CategoryGrouping extends ConstraintGrouping {

	/**
	 * Final and created empty, so the getter never returns null; duplicate URIs are not filtered.
	 */
	private final List<String> classificationSchemaURIs = new ArrayList<String>();

	/**
	 * @return the URIs of the schemas; changes to the list change them
	 */
	public List<String> getClassificationSchemaURIs() {
		return classificationSchemaURIs;
	}
}
