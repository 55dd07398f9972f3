/*
 * Holds one named entry of a classification schema as an EMF object, its name kept in the
 * reflective store. NodeDescriptor extends it and inherits the zero static feature count.
 */
package com.ibm.ram.defaultprofile;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * A named descriptor of a classification schema.
 */
public class Descriptor extends EObjectImpl {

	protected EClass eStaticClass() {
		return DefaultprofilePackage.DESCRIPTOR;
	}

	protected int eStaticFeatureCount() {
		return 0;
	}

	public String getName() {
		return (String) eGet(DefaultprofilePackage.DESCRIPTOR__NAME);
	}

	public void setName(String value) {
		eSet(DefaultprofilePackage.DESCRIPTOR__NAME, value);
	}
}
