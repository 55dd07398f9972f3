package com.ibm.ram.internal.client.ant.types;

import com.ibm.ram.common.data.ArtifactReference;

import org.apache.tools.ant.ProjectComponent;

/**
 * Where an artifact's content is held outside the repository, for example
 * &lt;reference kind="url" value="http://..."/&gt;.
 */
public class Reference extends ProjectComponent {

	/**
	 * Without a kind attribute the reference is a URL.
	 */
	private String kind = "url"; //$NON-NLS-1$
	private String value;
	private String description;
	private com.ibm.ram.common.data.Artifact artifact;

	public void setKind(String kind) {
		this.kind = kind;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setArtifact(com.ibm.ram.common.data.Artifact artifact) {
		this.artifact = artifact;
	}

	/**
	 * Gives the reference to the artifact.
	 */
	public void commitModel() {
		// A new ArtifactReference on every call; it replaces the one the artifact had.
		ArtifactReference reference = new ArtifactReference();
		reference.setKind(kind);
		reference.setValue(value);
		reference.setDescription(description);
		// setArtifact must come first. Artifact.commitModel does this just before calling here.
		artifact.setReference(reference);
	}
}
