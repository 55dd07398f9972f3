package com.ibm.ram.repository.web.upload;

import com.ibm.ram.common.emf.ManagementStyle;
import com.ibm.ram.common.util.ManifestAccessor;
import com.ibm.ram.defaultprofile.Artifact;
import com.ibm.ram.repository.assets.IInternalAsset;

import java.util.Collections;
import java.util.List;

/**
 * The root of the artifact tree of the asset the wizard submits or updates: the top level of its
 * manifest's solution.
 */
public class RootNode extends FolderNode {

	private final SubmitAssetHandler handler;
	private final ManagementStyle style;

	/**
	 * @param binding the expression of the wizard's bean
	 * @param handler the wizard
	 * @param style how the asset is managed
	 * @param userId the number of the user who browses the tree
	 */
	public RootNode(String binding, SubmitAssetHandler handler, ManagementStyle style, int userId) {
		// The root has no artifact, so getChildArtifacts reads the manifest's solution instead.
		super("", userId); //$NON-NLS-1$
		this.handler = handler;
		this.style = style;
	}

	/**
	 * @return false: the tree shows the artifacts being edited, not those of a stored asset
	 */
	public boolean isBrowsingArtifacts() {
		return false;
	}

	public ManagementStyle getAssetManagementStyle() {
		return style;
	}

	/**
	 * @return the manifest the wizard changes
	 */
	public ManifestAccessor getManifestAccessor() {
		return handler.getManifestBuilder();
	}

	/**
	 * @return the number of the stored asset being updated, or 0 for a new asset
	 */
	public int getAssetDbId() {
		// When updating, the asset must be an IInternalAsset, or this cast throws.
		return handler.isUpdateMode() ? ((IInternalAsset) handler.getAssetForUpdate()).getAssetSDO().getId() : 0;
	}

	protected List<Artifact> getChildArtifacts() {
		// A manifest without a solution gives an empty tree instead of failing.
		return getManifestAccessor().getSolution() == null ? Collections.<Artifact> emptyList()
				: getManifestAccessor().getSolution().getArtifact();
	}

	/**
	 * @param path a folder path ("/docs/img"); "/", "" or null for the root
	 * @return the node at the path, or null if there is none
	 */
	public Node getChildNode(String path) {
		Node node = this;
		if (path != null) {
			for (String name : path.split("/")) { //$NON-NLS-1$
				// Empty names from leading, trailing or doubled slashes are skipped, so
				// "/docs//img/" finds the same node as "docs/img".
				if (name.length() == 0) {
					continue;
				}
				Node found = null;
				if (node instanceof FolderNode) {
					for (Node child : ((FolderNode) node).getChildren()) {
						// Only folders match, so a file of that name ends the walk with null. The
						// loop does not stop at a match, so of two folders with the same name the
						// last one wins.
						if (child.isFolder() && name.equals(child.getName())) {
							found = child;
						}
					}
				}
				if (found == null) {
					return null;
				}
				node = found;
			}
		}
		return node;
	}
}
