package com.ibm.ram.common.data;

/**
 * An asset with its artifacts.
 */
public class Asset extends AssetInformation {

	/**
	 * Null until set, unlike the arrays of the other data classes, which start empty.
	 */
	private FolderArtifact artifactsRoot;

	/**
	 * @return the root folder of the asset's artifacts
	 */
	public FolderArtifact getArtifactsRoot() {
		return artifactsRoot;
	}

	public void setArtifactsRoot(FolderArtifact artifactsRoot) {
		this.artifactsRoot = artifactsRoot;
	}
}
