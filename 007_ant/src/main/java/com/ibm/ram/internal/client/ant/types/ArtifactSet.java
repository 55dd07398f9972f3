package com.ibm.ram.internal.client.ant.types;

import org.apache.tools.ant.types.ZipFileSet;

/**
 * Files to add to an asset, chosen like a &lt;zipfileset&gt; (a directory or, with src, an
 * archive), put below the folder path="..." of the asset; a nested &lt;reference&gt; is given to
 * each of them.
 */
public class ArtifactSet extends ZipFileSet {

	/**
	 * Kept as given: it is not normalized the way Artifact.getPath normalizes its path.
	 */
	private String path;
	private Reference reference;

	public void setPath(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public void add(Reference reference) {
		this.reference = reference;
	}

	public Reference getReference() {
		return reference;
	}
}
