/*
 * Wraps an asset's classification as an EMF object whose only feature, its list of descriptor
 * groups, lives in the reflective store and is read through eGet.
 */
package com.ibm.ram.defaultprofile;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * The classification of an asset: its descriptor groups.
 */
public class Classification extends EObjectImpl {

	protected EClass eStaticClass() {
		return DefaultprofilePackage.CLASSIFICATION;
	}

	protected int eStaticFeatureCount() {
		return 0;
	}

	@SuppressWarnings("unchecked")
	public EList<DescriptorGroup> getDescriptorGroup() {
		return (EList<DescriptorGroup>) eGet(DefaultprofilePackage.CLASSIFICATION__DESCRIPTOR_GROUP);
	}
}
