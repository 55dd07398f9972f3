/*
 * Describes where an artifact's content is found as an EMF object: a string value plus a reference
 * kind and a description. Each is a single-valued feature read and written through eGet and eSet.
 */
package com.ibm.ram.defaultprofile;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * A reference to content held outside the asset (a URL or an SCM location).
 */
public class Reference extends EObjectImpl {

	protected EClass eStaticClass() {
		return DefaultprofilePackage.REFERENCE;
	}

	protected int eStaticFeatureCount() {
		return 0;
	}

	public String getValue() {
		return (String) eGet(DefaultprofilePackage.REFERENCE__VALUE);
	}

	public void setValue(String value) {
		eSet(DefaultprofilePackage.REFERENCE__VALUE, value);
	}

	public ReferenceKind getReferenceKind() {
		// Returns null while no kind has been set.
		return (ReferenceKind) eGet(DefaultprofilePackage.REFERENCE__REFERENCE_KIND);
	}

	public void setReferenceKind(ReferenceKind value) {
		eSet(DefaultprofilePackage.REFERENCE__REFERENCE_KIND, value);
	}

	public Description getDescription() {
		return (Description) eGet(DefaultprofilePackage.REFERENCE__DESCRIPTION);
	}

	public void setDescription(Description value) {
		eSet(DefaultprofilePackage.REFERENCE__DESCRIPTION, value);
	}
}
