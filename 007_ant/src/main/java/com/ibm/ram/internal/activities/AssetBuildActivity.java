package com.ibm.ram.internal.activities;

import com.ibm.ram.common.data.AssetActivity;

/**
 * Records that a build used an asset, or one artifact of it.
 */
public class AssetBuildActivity extends AssetActivity {

	/**
	 * Both fields are null until set, and a null artifact stands for the whole asset.
	 */
	private String label;
	private String artifact;

	/**
	 * @return the build's label, for example its name and number
	 */
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * @return the path and name of the artifact used, or null for the whole asset
	 */
	public String getArtifact() {
		return artifact;
	}

	public void setArtifact(String artifact) {
		this.artifact = artifact;
	}
}
