package com.ibm.ram.repository.assets;

import com.ibm.ram.common.emf.ArtifactDetail;
import com.ibm.ram.common.util.ManifestBuilder;

/**
 * A file artifact of an asset being submitted or updated, as the file details the manifest keeps
 * for it tell.
 */
public class RAMArtifactUpdatable implements IArtifactUpdatable {

	private final ArtifactDetail detail;

	/**
	 * @param asset the stored asset the artifact belongs to, or null for one not stored yet
	 * @param detail the file details of the artifact
	 * @param builder the manifest being changed
	 */
	public RAMArtifactUpdatable(IAsset asset, ArtifactDetail detail, ManifestBuilder builder) {
		this.detail = detail;
	}

	public String getPath() {
		return detail.getPath();
	}

	public String getName() {
		// The name comes from the artifact the details belong to, the path from the details
		// themselves.
		return detail.getArtifact().getName();
	}

	public long getSize() {
		// The size the file details record, in bytes.
		return detail.getSize();
	}
}
