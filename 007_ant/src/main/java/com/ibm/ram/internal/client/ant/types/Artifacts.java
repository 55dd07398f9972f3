/*
 * Collects the nested artifact elements in order; commitModel gives each one this group's asset
 * before it adds its file, folder or URL.
 */
package com.ibm.ram.internal.client.ant.types;

import com.ibm.ram.client.RAMAsset;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A group of &lt;artifact&gt; elements added to an asset together.
 */
public class Artifacts extends RAMDataType {

	private List artifacts = new ArrayList();
	private RAMAsset asset;

	public void add(Artifact artifact) {
		artifact.setParent(this);
		artifacts.add(artifact);
	}

	public void setAsset(RAMAsset asset) {
		this.asset = asset;
	}

	public void commitModel() {
		for (Iterator iter = artifacts.iterator(); iter.hasNext();) {
			Artifact artifact = (Artifact) iter.next();
			// A non-null asset set here takes precedence over any guid on the artifact, since its
			// getAsset looks the guid up only while its asset is null.
			artifact.setAsset(asset);
			artifact.commitModel();
		}
	}

	public Object getModel() {
		return asset;
	}

	public List getChildren() {
		return artifacts;
	}
}
