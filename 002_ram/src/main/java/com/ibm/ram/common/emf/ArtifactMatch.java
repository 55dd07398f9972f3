/*
 * Stores a match pattern and its constraint type reflectively, under the features EMFPackage
 * declares for ARTIFACT_MATCH.
 */
package com.ibm.ram.common.emf;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * A pattern an artifact has to match, and how it is matched.
 */
public class ArtifactMatch extends EObjectImpl {

	protected EClass eStaticClass() {
		return EMFPackage.ARTIFACT_MATCH;
	}

	protected int eStaticFeatureCount() {
		return 0;
	}

	/**
	 * The cast holds because EMFPackage registers each Java constant as the instance of its EEnum
	 * literal.
	 */
	public ArtifactConstraintType getMatchType() {
		return (ArtifactConstraintType) eGet(EMFPackage.ARTIFACT_MATCH__MATCH_TYPE);
	}

	public void setMatchType(ArtifactConstraintType value) {
		eSet(EMFPackage.ARTIFACT_MATCH__MATCH_TYPE, value);
	}

	/**
	 * The meaning depends on the type; for FILE_EXTENSION_LITERAL it is the extension the file
	 * name must end with.
	 */
	public String getMatchPattern() {
		return (String) eGet(EMFPackage.ARTIFACT_MATCH__MATCH_PATTERN);
	}

	public void setMatchPattern(String value) {
		eSet(EMFPackage.ARTIFACT_MATCH__MATCH_PATTERN, value);
	}
}
