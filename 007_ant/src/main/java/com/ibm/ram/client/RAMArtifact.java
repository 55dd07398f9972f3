package com.ibm.ram.client;

import com.ibm.ram.common.data.Artifact;
import com.ibm.ram.internal.client.IRAMArtifact;

import java.io.InputStream;

/**
 * A file artifact of an asset stored in the repository.
 */
public class RAMArtifact extends Artifact implements IRAMArtifact {

	private RAMAsset asset;

	public RAMArtifact(RAMAsset asset) {
		this.asset = asset;
	}

	public RAMAsset getAsset() {
		return asset;
	}

	/**
	 * @return the artifact's content, read from the server; the caller closes it
	 */
	public InputStream downloadContents() {
		// Each call makes a new request through the asset's session, which signs in first if it
		// has not yet.
		return asset.getSession().downloadArtifact(this);
	}
}
