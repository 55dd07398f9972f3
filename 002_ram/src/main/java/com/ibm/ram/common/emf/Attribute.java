package com.ibm.ram.common.emf;

import com.ibm.ram.common.util.AttributeConstants;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * A custom attribute that asset types can use. Its values are either restricted to a set of
 * settings ({@link AttributeRestricted}) or free ({@link AttributeUnrestricted}).
 */
public abstract class Attribute extends EObjectImpl {

	/**
	 * EMFPackage also marks this class abstract, so EMFFactory only creates the restricted and
	 * unrestricted subclasses, which inherit these features.
	 */
	protected EClass eStaticClass() {
		return EMFPackage.ATTRIBUTE;
	}

	protected int eStaticFeatureCount() {
		return 0;
	}

	/**
	 * @return true if the values are restricted to the attribute's settings
	 */
	public abstract boolean isRestricted();

	public String getName() {
		return (String) eGet(EMFPackage.ATTRIBUTE__NAME);
	}

	public void setName(String value) {
		eSet(EMFPackage.ATTRIBUTE__NAME, value);
	}

	public String getDescription() {
		return (String) eGet(EMFPackage.ATTRIBUTE__DESCRIPTION);
	}

	public void setDescription(String value) {
		eSet(EMFPackage.ATTRIBUTE__DESCRIPTION, value);
	}

	/**
	 * @return the URI identifying the attribute
	 */
	public String getUriString() {
		return (String) eGet(EMFPackage.ATTRIBUTE__URI_STRING);
	}

	public void setUriString(String value) {
		eSet(EMFPackage.ATTRIBUTE__URI_STRING, value);
	}

	/**
	 * @return the type specific settings (default value, limits ...) as encoded by
	 *         Utilities.encodeToXML
	 */
	public String getConfiguration() {
		return (String) eGet(EMFPackage.ATTRIBUTE__CONFIGURATION);
	}

	public void setConfiguration(String value) {
		eSet(EMFPackage.ATTRIBUTE__CONFIGURATION, value);
	}

	/**
	 * A custom data type that EMFFactory writes with toString and reads with valueOf, so stored
	 * text must name an existing constant.
	 */
	public AttributeConstants.Type getAttributeType() {
		return (AttributeConstants.Type) eGet(EMFPackage.ATTRIBUTE__ATTRIBUTE_TYPE);
	}

	public void setAttributeType(AttributeConstants.Type value) {
		eSet(EMFPackage.ATTRIBUTE__ATTRIBUTE_TYPE, value);
	}
}
