/*
 * Wraps one many-valued containment list of artifact details, held in the EMF reflective store.
 */
package com.ibm.ram.common.emf;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * The artifact details of an asset.
 */
public class ArtifactDetails extends EObjectImpl {

	protected EClass eStaticClass() {
		return EMFPackage.ARTIFACT_DETAILS;
	}

	protected int eStaticFeatureCount() {
		return 0;
	}

	@SuppressWarnings("unchecked")
	public EList<ArtifactDetail> getArtifactDetails() {
		// Returns EMF's live list, so adding a detail makes this object its container.
		return (EList<ArtifactDetail>) eGet(EMFPackage.ARTIFACT_DETAILS__ARTIFACT_DETAILS);
	}
}
