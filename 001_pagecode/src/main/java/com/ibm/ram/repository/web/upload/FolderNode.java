package com.ibm.ram.repository.web.upload;

import com.ibm.ram.common.util.ManifestAccessor;
import com.ibm.ram.defaultprofile.Artifact;
import com.ibm.ram.repository.web.RAMImageRegistry;
import com.ibm.ram.repository.web.bundles.WebMessages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A folder artifact in the artifact tree of an asset; its children are read from the manifest.
 */
public class FolderNode extends Node {

	private List<Node> children;

	public FolderNode(Artifact artifact, FolderNode parent, int userId) {
		super(artifact, parent, userId);
	}

	/**
	 * Makes a folder that is no artifact (the root of the tree).
	 */
	protected FolderNode(String name, int userId) {
		super(name, userId);
	}

	/**
	 * @return the artifacts the folder holds, as nodes, in the manifest's order
	 */
	public List<Node> getChildren() {
		// The children are built once and cached; changes to the manifest show only after
		// refreshChildren.
		if (children == null) {
			children = new ArrayList<Node>();
			for (Artifact artifact : getChildArtifacts()) {
				// Folders are checked first. URL and URL-cache artifacts become UrlNodes, and
				// every other kind becomes a FileNode.
				if (ManifestAccessor.isFolder(artifact)) {
					children.add(new FolderNode(artifact, this, userId));
				} else if (ManifestAccessor.isURLArtifact(artifact) || ManifestAccessor.isURLCacheArtifact(artifact)) {
					children.add(new UrlNode(artifact, this, userId));
				} else {
					children.add(new FileNode(artifact, this, userId));
				}
			}
		}
		return children;
	}

	/**
	 * @return the artifacts of the folder
	 */
	protected List<Artifact> getChildArtifacts() {
		Artifact artifact = getArtifact();
		// A folder with no artifact has no children unless a subclass reads them elsewhere, as
		// RootNode does.
		return artifact == null ? Collections.<Artifact> emptyList() : artifact.getArtifact();
	}

	/**
	 * Drops the children, to be read again from the manifest (after the artifacts changed).
	 */
	public void refreshChildren() {
		// The next getChildren makes new node objects for the whole subtree, so nodes held from
		// before no longer belong to the tree.
		children = null;
	}

	public String getIconPath() {
		return RAMImageRegistry.getFileImagePath("folder"); //$NON-NLS-1$
	}

	public String getIconAlt() {
		return WebMessages.getString("Artifacts_folder"); //$NON-NLS-1$
	}

	public boolean isCanSelect() {
		return true;
	}

	public boolean isValidCallOutNode() {
		return false;
	}

	public Boolean getShowUpdatedVersionAnnotation() {
		return Boolean.FALSE;
	}

	public String getUpdatedVersionAnnotationMessage() {
		return ""; //$NON-NLS-1$
	}
}
