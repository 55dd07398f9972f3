package com.ibm.ram.defaultprofile;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;

/**
 * A node (category) of a classification schema. Its child nodes are its specific descriptors,
 * and the node containing it is its general node (null for a top-level node of the schema).
 */
public class NodeDescriptor extends Descriptor {

	protected EClass eStaticClass() {
		return DefaultprofilePackage.NODE_DESCRIPTOR;
	}

	@SuppressWarnings("unchecked")
	public EList<Descriptor> getSpecific() {
		return (EList<Descriptor>) eGet(DefaultprofilePackage.NODE_DESCRIPTOR__SPECIFIC);
	}

	/**
	 * @return the node that holds this node among its specific descriptors, or null
	 */
	public NodeDescriptor getGeneral() {
		// Only a node held in another node's specific list has a general node. A node held under
		// any other containment, or not held at all, gives null.
		if (eContainmentFeature() == DefaultprofilePackage.NODE_DESCRIPTOR__SPECIFIC) {
			return (NodeDescriptor) eContainer();
		}
		return null;
	}
}
