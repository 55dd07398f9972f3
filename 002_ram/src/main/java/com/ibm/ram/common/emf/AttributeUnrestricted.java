/*
 * A free-valued attribute with its own single-setting flag; unlike the restricted kind, it has no
 * settings list.
 */
package com.ibm.ram.common.emf;

import org.eclipse.emf.ecore.EClass;

/**
 * A custom attribute whose values are entered freely.
 */
public class AttributeUnrestricted extends Attribute {

	protected EClass eStaticClass() {
		return EMFPackage.ATTRIBUTE_UNRESTRICTED;
	}

	/**
	 * Reads ATTRIBUTE_UNRESTRICTED's own singleSetting feature, which is distinct from the
	 * restricted feature of the same name.
	 */
	public boolean isSingleSetting() {
		return ((Boolean) eGet(EMFPackage.ATTRIBUTE_UNRESTRICTED__SINGLE_SETTING)).booleanValue();
	}

	public void setSingleSetting(boolean value) {
		eSet(EMFPackage.ATTRIBUTE_UNRESTRICTED__SINGLE_SETTING, Boolean.valueOf(value));
	}

	public boolean isRestricted() {
		return false;
	}
}
