package com.ibm.ram.common.emf;

import java.util.ArrayList;
import java.util.List;

/**
 * The relationships an asset type asks its assets to have, as {@link RelationshipConstraint}s.
 */
public class RelationshipGrouping extends ConstraintGrouping {

	private final List<RelationshipConstraint> constraints = new ArrayList<RelationshipConstraint>();

	/**
	 * Defaults to false, which allows relationships beyond the listed ones.
	 */
	private boolean onlyThese;

	/**
	 * @return the relationships asked for; changes to the list change them
	 */
	public List<RelationshipConstraint> getConstraints() {
		return constraints;
	}

	/**
	 * @return true if the assets may have no other relationships than these
	 */
	public boolean isOnlyThese() {
		return onlyThese;
	}

	public void setOnlyThese(boolean onlyThese) {
		this.onlyThese = onlyThese;
	}
}
