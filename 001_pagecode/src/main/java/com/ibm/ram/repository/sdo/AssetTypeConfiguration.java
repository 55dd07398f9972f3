package com.ibm.ram.repository.sdo;

import com.ibm.ram.common.emf.ConstraintGrouping;

import java.util.ArrayList;
import java.util.List;

/**
 * What an asset type asks of its assets: its attributes, categories and relationships.
 */
public class AssetTypeConfiguration {

	/**
	 * Final and never null; it is empty until callers add groups through getConstraints.
	 */
	private final List<ConstraintGrouping> constraints = new ArrayList<ConstraintGrouping>();

	/**
	 * @return the groups of constraints; changes to the list change them
	 */
	public List<ConstraintGrouping> getConstraints() {
		return constraints;
	}
}
