/*
 * An EMF object holding a namespace prefix and its URI, each read and written by eGet and eSet
 * through the EMFPackage features.
 */
package com.ibm.ram.common.emf;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * Maps an XML namespace prefix to its namespace URI.
 */
public class NamespaceMapping extends EObjectImpl {

	protected EClass eStaticClass() {
		return EMFPackage.NAMESPACE_MAPPING;
	}

	/**
	 * Zero static features makes EMF keep every feature value in its dynamic settings.
	 */
	protected int eStaticFeatureCount() {
		return 0;
	}

	public String getPrefix() {
		return (String) eGet(EMFPackage.NAMESPACE_MAPPING__PREFIX);
	}

	public void setPrefix(String value) {
		eSet(EMFPackage.NAMESPACE_MAPPING__PREFIX, value);
	}

	public String getURI() {
		return (String) eGet(EMFPackage.NAMESPACE_MAPPING__URI);
	}

	public void setURI(String value) {
		eSet(EMFPackage.NAMESPACE_MAPPING__URI, value);
	}
}
