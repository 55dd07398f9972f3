package com.ibm.ram.defaultprofile;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An artifact of the asset's solution: a file, a folder (type "folder", holding nested
 * artifacts) or a reference such as a URL (type "url").
 */
public class Artifact extends EObjectImpl {

	protected EClass eStaticClass() {
		// This returns the EClass built by the package, so reflective eGet and eSet resolve their
		// features against it.
		return DefaultprofilePackage.ARTIFACT;
	}

	protected int eStaticFeatureCount() {
		// With zero static features, every value lives in the reflective settings store rather
		// than in fields.
		return 0;
	}

	public String getName() {
		// An attribute that was never set reads as null.
		return (String) eGet(DefaultprofilePackage.ARTIFACT__NAME);
	}

	public void setName(String value) {
		eSet(DefaultprofilePackage.ARTIFACT__NAME, value);
	}

	/**
	 * @return "folder", "url", "url_cache", or for a file its MIME type
	 */
	public String getType() {
		return (String) eGet(DefaultprofilePackage.ARTIFACT__TYPE);
	}

	public void setType(String value) {
		eSet(DefaultprofilePackage.ARTIFACT__TYPE, value);
	}

	public String getVersion() {
		return (String) eGet(DefaultprofilePackage.ARTIFACT__VERSION);
	}

	public void setVersion(String value) {
		eSet(DefaultprofilePackage.ARTIFACT__VERSION, value);
	}

	/**
	 * @return the display label, or null if none was given
	 */
	public String getLabel() {
		return (String) eGet(DefaultprofilePackage.ARTIFACT__LABEL);
	}

	public void setLabel(String value) {
		eSet(DefaultprofilePackage.ARTIFACT__LABEL, value);
	}

	public Description getDescription() {
		return (Description) eGet(DefaultprofilePackage.ARTIFACT__DESCRIPTION);
	}

	public void setDescription(Description value) {
		eSet(DefaultprofilePackage.ARTIFACT__DESCRIPTION, value);
	}

	public Reference getReference() {
		return (Reference) eGet(DefaultprofilePackage.ARTIFACT__REFERENCE);
	}

	public void setReference(Reference value) {
		eSet(DefaultprofilePackage.ARTIFACT__REFERENCE, value);
	}

	/**
	 * @return the nested artifacts (of a folder)
	 */
	@SuppressWarnings("unchecked")
	public EList<Artifact> getArtifact() {
		// This is the live containment list; adding an artifact here moves it out of its previous
		// container.
		return (EList<Artifact>) eGet(DefaultprofilePackage.ARTIFACT__ARTIFACT);
	}

	/**
	 * Returns the path of this artifact in the solution, including its own name: the names of the
	 * enclosing folders and of this artifact, each preceded by the separator. For a.txt in folder
	 * docs and separator "/" this gives "/docs/a.txt".
	 */
	public String computePathInSolution(String separator) {
		StringBuilder path = new StringBuilder();
		EObject current = this;
		// The walk stops at the first container that is not an Artifact, such as the Solution, or
		// at null for a detached artifact.
		while (current instanceof Artifact) {
			// Name and separator are both inserted at the front, so the separator ends up before
			// the name. A null name becomes "null". A detached artifact a.txt with separator "/"
			// gives "/a.txt".
			path.insert(0, ((Artifact) current).getName()).insert(0, separator);
			current = current.eContainer();
		}
		return path.toString();
	}
}
