package com.ibm.ram.defaultprofile;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * The kind of a reference, for example "url" or an SCM system name.
 */
public class ReferenceKind extends EObjectImpl {

	protected EClass eStaticClass() {
		return DefaultprofilePackage.REFERENCE_KIND;
	}

	/**
	 * Returns 0, so the name is read and written through eGet and eSet with the package's feature.
	 */
	protected int eStaticFeatureCount() {
		return 0;
	}

	public String getName() {
		return (String) eGet(DefaultprofilePackage.REFERENCE_KIND__NAME);
	}

	public void setName(String value) {
		eSet(DefaultprofilePackage.REFERENCE_KIND__NAME, value);
	}
}
