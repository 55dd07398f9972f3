/*
 * Holds a single free-text value as an EMF object; its getter and setter pass DESCRIPTION__VALUE
 * to the reflective eGet and eSet.
 */
package com.ibm.ram.defaultprofile;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * A text description.
 */
public class Description extends EObjectImpl {

	protected EClass eStaticClass() {
		return DefaultprofilePackage.DESCRIPTION;
	}

	protected int eStaticFeatureCount() {
		return 0;
	}

	public String getValue() {
		return (String) eGet(DefaultprofilePackage.DESCRIPTION__VALUE);
	}

	public void setValue(String value) {
		eSet(DefaultprofilePackage.DESCRIPTION__VALUE, value);
	}
}
