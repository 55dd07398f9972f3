package com.ibm.ram.defaultprofile;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * A named group of classification nodes, with the schemas they come from.
 */
public class DescriptorGroup extends EObjectImpl {

	protected EClass eStaticClass() {
		return DefaultprofilePackage.DESCRIPTOR_GROUP;
	}

	/**
	 * Returns 0, so the class declares no features of its own; every feature goes through eGet and
	 * eSet with the package's features.
	 */
	protected int eStaticFeatureCount() {
		return 0;
	}

	public String getName() {
		return (String) eGet(DefaultprofilePackage.DESCRIPTOR_GROUP__NAME);
	}

	public void setName(String value) {
		eSet(DefaultprofilePackage.DESCRIPTOR_GROUP__NAME, value);
	}

	/**
	 * The lists returned by these getters are the group's own lists, not copies, so adding to or
	 * removing from them changes the group.
	 */
	@SuppressWarnings("unchecked")
	public EList<ClassificationSchema> getClassificationSchema() {
		return (EList<ClassificationSchema>) eGet(DefaultprofilePackage.DESCRIPTOR_GROUP__CLASSIFICATION_SCHEMA);
	}

	@SuppressWarnings("unchecked")
	public EList<NodeDescriptor> getNodeDescriptor() {
		return (EList<NodeDescriptor>) eGet(DefaultprofilePackage.DESCRIPTOR_GROUP__NODE_DESCRIPTOR);
	}

	/**
	 * @return the values of the group that are free text rather than nodes of a schema
	 */
	@SuppressWarnings("unchecked")
	public EList<Description> getFreeFormValue() {
		return (EList<Description>) eGet(DefaultprofilePackage.DESCRIPTOR_GROUP__FREE_FORM_VALUE);
	}
}
