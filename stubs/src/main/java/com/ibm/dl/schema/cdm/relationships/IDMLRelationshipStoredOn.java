/*
 * Stand-in for the IdML toolkit (com.ibm.dl.*), which has no served package; it writes the IdML
 * book's XML itself. IDMLRelationshipStoredOn is the CDM relationship storedOn: the source is
 * stored on the target.
 */
package com.ibm.dl.schema.cdm.relationships;

import com.ibm.dl.production.IDMLManagedElement;
import com.ibm.dl.production.IDMLRelationship;

public class IDMLRelationshipStoredOn extends IDMLRelationship {

	public IDMLRelationshipStoredOn(IDMLManagedElement source, IDMLManagedElement target) {
		super("storedOn", source, target);
	}
}
