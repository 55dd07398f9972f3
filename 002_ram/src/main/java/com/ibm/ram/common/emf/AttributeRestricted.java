/*
 * Keeps a single-setting flag and an owned list of settings in the EMF reflective store, under the
 * features of ATTRIBUTE_RESTRICTED.
 */
package com.ibm.ram.common.emf;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;

/**
 * A custom attribute whose values are chosen from its settings.
 */
public class AttributeRestricted extends Attribute {

	/**
	 * Overrides Attribute's EClass so that the restricted features are found; the zero static
	 * feature count is inherited.
	 */
	protected EClass eStaticClass() {
		return EMFPackage.ATTRIBUTE_RESTRICTED;
	}

	public boolean isSingleSetting() {
		return ((Boolean) eGet(EMFPackage.ATTRIBUTE_RESTRICTED__SINGLE_SETTING)).booleanValue();
	}

	public void setSingleSetting(boolean value) {
		eSet(EMFPackage.ATTRIBUTE_RESTRICTED__SINGLE_SETTING, Boolean.valueOf(value));
	}

	@SuppressWarnings("unchecked")
	public EList<AttributeSetting> getSettings() {
		// Returns the live containment list, so any setting added here becomes owned by this
		// attribute.
		return (EList<AttributeSetting>) eGet(EMFPackage.ATTRIBUTE_RESTRICTED__SETTINGS);
	}

	public boolean isRestricted() {
		return true;
	}
}
