package com.ibm.ram.client;

/**
 * An artifact that points at a URL instead of holding content. It may be made for a new asset
 * (with no asset yet) and added to its artifact folders.
 */
public class RAMURLArtifact extends RAMArtifact {

	private String url;

	public RAMURLArtifact(RAMAsset asset, String name, String url) {
		super(asset);
		setName(name);
		// The type is always "url" for this class, and the URL has no setter.
		setType("url"); //$NON-NLS-1$
		this.url = url;
	}

	public String getURL() {
		return url;
	}
}
