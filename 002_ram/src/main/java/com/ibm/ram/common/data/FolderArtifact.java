package com.ibm.ram.common.data;

/**
 * An artifact that is a folder of other artifacts.
 */
public class FolderArtifact extends Artifact {

	/**
	 * Starts empty, not null. The array is returned and stored as given.
	 */
	private Artifact[] children = new Artifact[0];

	public FolderArtifact() {
		setType("folder"); //$NON-NLS-1$
	}

	public Artifact[] getChildren() {
		return children;
	}

	public void setChildren(Artifact[] children) {
		this.children = children;
	}
}
