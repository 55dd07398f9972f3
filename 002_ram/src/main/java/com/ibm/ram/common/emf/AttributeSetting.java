/*
 * Stores the name and description of one allowed value reflectively; the settings containment list
 * of a restricted attribute holds instances of it.
 */
package com.ibm.ram.common.emf;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * One of the values a restricted attribute allows.
 */
public class AttributeSetting extends EObjectImpl {

	protected EClass eStaticClass() {
		return EMFPackage.ATTRIBUTE_SETTING;
	}

	/**
	 * Zero static features keeps both values in the dynamic store rather than in Java fields.
	 */
	protected int eStaticFeatureCount() {
		return 0;
	}

	public String getName() {
		return (String) eGet(EMFPackage.ATTRIBUTE_SETTING__NAME);
	}

	public void setName(String value) {
		eSet(EMFPackage.ATTRIBUTE_SETTING__NAME, value);
	}

	public String getDescription() {
		return (String) eGet(EMFPackage.ATTRIBUTE_SETTING__DESCRIPTION);
	}

	public void setDescription(String value) {
		eSet(EMFPackage.ATTRIBUTE_SETTING__DESCRIPTION, value);
	}
}
