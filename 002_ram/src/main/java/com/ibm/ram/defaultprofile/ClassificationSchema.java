/*
 * Represents a named classification schema as an EMF object whose name and descriptor list live in
 * the reflective store, reached through the package's feature constants.
 */
package com.ibm.ram.defaultprofile;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * A classification schema: a tree of descriptors (categories).
 */
public class ClassificationSchema extends EObjectImpl {

	protected EClass eStaticClass() {
		return DefaultprofilePackage.CLASSIFICATION_SCHEMA;
	}

	protected int eStaticFeatureCount() {
		return 0;
	}

	public String getName() {
		return (String) eGet(DefaultprofilePackage.CLASSIFICATION_SCHEMA__NAME);
	}

	public void setName(String value) {
		eSet(DefaultprofilePackage.CLASSIFICATION_SCHEMA__NAME, value);
	}

	@SuppressWarnings("unchecked")
	public EList<Descriptor> getDescriptor() {
		// The live list may hold plain descriptors or node descriptors, since NODE_DESCRIPTOR has
		// DESCRIPTOR as its supertype.
		return (EList<Descriptor>) eGet(DefaultprofilePackage.CLASSIFICATION_SCHEMA__DESCRIPTOR);
	}
}
