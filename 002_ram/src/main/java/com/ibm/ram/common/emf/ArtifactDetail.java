/*
 * Keeps an artifact's folder path, last-modified timestamp and size in the EMF reflective store
 * under the features EMFPackage declares for ARTIFACT_DETAIL; no Java fields hold them.
 */
package com.ibm.ram.common.emf;

import com.ibm.ram.defaultprofile.Artifact;

import java.sql.Timestamp;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * File details of an artifact of an asset manifest: its folder path, last modification date and size.
 */
public class ArtifactDetail extends EObjectImpl {

	protected EClass eStaticClass() {
		return EMFPackage.ARTIFACT_DETAIL;
	}

	/**
	 * A zero static feature count sends every eGet and eSet to the dynamic features of the EClass.
	 */
	protected int eStaticFeatureCount() {
		return 0;
	}

	/**
	 * This is a non-containment reference, so the detail points at the manifest artifact without
	 * owning it.
	 */
	public Artifact getArtifact() {
		return (Artifact) eGet(EMFPackage.ARTIFACT_DETAIL__ARTIFACT);
	}

	public void setArtifact(Artifact value) {
		eSet(EMFPackage.ARTIFACT_DETAIL__ARTIFACT, value);
	}

	public String getPath() {
		return (String) eGet(EMFPackage.ARTIFACT_DETAIL__PATH);
	}

	public void setPath(String value) {
		eSet(EMFPackage.ARTIFACT_DETAIL__PATH, value);
	}

	public Timestamp getLastModifiedDate() {
		return (Timestamp) eGet(EMFPackage.ARTIFACT_DETAIL__LAST_MODIFIED_DATE);
	}

	public void setLastModifiedDate(Timestamp value) {
		eSet(EMFPackage.ARTIFACT_DETAIL__LAST_MODIFIED_DATE, value);
	}

	public long getSize() {
		// The ELONG feature is stored boxed, so it is unboxed here and boxed again in setSize.
		return ((Long) eGet(EMFPackage.ARTIFACT_DETAIL__SIZE)).longValue();
	}

	public void setSize(long value) {
		eSet(EMFPackage.ARTIFACT_DETAIL__SIZE, Long.valueOf(value));
	}
}
