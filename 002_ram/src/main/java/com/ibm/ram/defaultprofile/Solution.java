/*
 * Holds the top-level artifacts of an asset as an EMF object with one live list feature. Each
 * artifact in that list may hold further artifacts through ARTIFACT__ARTIFACT.
 */
package com.ibm.ram.defaultprofile;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * The solution of an asset: its top-level artifacts.
 */
public class Solution extends EObjectImpl {

	protected EClass eStaticClass() {
		return DefaultprofilePackage.SOLUTION;
	}

	protected int eStaticFeatureCount() {
		return 0;
	}

	@SuppressWarnings("unchecked")
	public EList<Artifact> getArtifact() {
		return (EList<Artifact>) eGet(DefaultprofilePackage.SOLUTION__ARTIFACT);
	}
}
