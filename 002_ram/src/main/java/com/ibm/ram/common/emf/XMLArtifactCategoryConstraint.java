package com.ibm.ram.common.emf;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * Limits a category to XML artifacts that match one of its artifact matches.
 */
public class XMLArtifactCategoryConstraint extends EObjectImpl {

	protected EClass eStaticClass() {
		return EMFPackage.XML_ARTIFACT_CATEGORY_CONSTRAINT;
	}

	protected int eStaticFeatureCount() {
		return 0;
	}

	/**
	 * Returns the live contained list, never null; adding a match moves it out of any constraint
	 * that held it.
	 */
	@SuppressWarnings("unchecked")
	public EList<ArtifactMatch> getArtifactMatches() {
		return (EList<ArtifactMatch>) eGet(EMFPackage.XML_ARTIFACT_CATEGORY_CONSTRAINT__ARTIFACT_MATCHES);
	}
}
