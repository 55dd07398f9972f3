package com.ibm.ram.common.emf;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * Use of a custom attribute (by name) in an asset type.
 */
public class AttributeConstraint extends EObjectImpl {

	protected EClass eStaticClass() {
		return EMFPackage.ATTRIBUTE_CONSTRAINT;
	}

	protected int eStaticFeatureCount() {
		return 0;
	}

	/**
	 * The attribute is referenced by name only, so renaming the attribute leaves this name
	 * unchanged.
	 */
	public String getAttributeName() {
		return (String) eGet(EMFPackage.ATTRIBUTE_CONSTRAINT__ATTRIBUTE_NAME);
	}

	public void setAttributeName(String value) {
		eSet(EMFPackage.ATTRIBUTE_CONSTRAINT__ATTRIBUTE_NAME, value);
	}
}
