package pagecode.includes;

import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.web.upload.FolderNode;
import com.ibm.ram.repository.web.upload.Node;
import com.ibm.ram.repository.web.upload.RootNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pagecode.PageCodeBase;

/**
 * The artifact tree of an asset, browsed a folder at a time: the current folder's artifacts,
 * which a name filter may narrow.
 */
public abstract class BrowseArtifacts extends PageCodeBase {

	/** the path of the folder shown ("/" for the top level) */
	protected String currentPath;

	/** the nodes of the folder shown, or null until they are read */
	protected Node[] currentNodes;

	/** the tree; made by {@link #getRootNode()} */
	protected RootNode root;

	private String nameFilter;

	/**
	 * @return the tree of the asset's artifacts
	 */
	protected abstract RootNode getRootNode();

	/**
	 * @return the asset whose artifacts are shown, or null for one not stored yet
	 */
	public abstract IAsset getAsset();

	/**
	 * @return the path of the folder shown; "/" for the top level
	 */
	public String getCurrentPath() {
		// A path never set reads as the top level.
		if (currentPath == null) {
			currentPath = "/"; //$NON-NLS-1$
		}
		return currentPath;
	}

	public void setCurrentPath(String path) {
		currentPath = path;
		// The nodes read belong to the old folder, so they are read again on next use.
		currentNodes = null;
	}

	/**
	 * @return the folder shown; the top level if there is no folder at the current path
	 */
	public FolderNode getCurrentNode() {
		Node node = getRootNode().getChildNode(getCurrentPath());
		// A path that names no folder, because it names a file or nothing (null), falls back to
		// the top level.
		return node instanceof FolderNode ? (FolderNode) node : getRootNode();
	}

	/**
	 * @return the artifacts of the folder shown
	 */
	public Node[] getCurrentNodes() {
		// The nodes are read once per folder; setCurrentPath clears them.
		if (currentNodes == null) {
			List<Node> children = getCurrentNode().getChildren();
			currentNodes = children.toArray(new Node[children.size()]);
		}
		return currentNodes;
	}

	/**
	 * @return the artifacts of the folder shown whose names hold the name filter (case ignored)
	 */
	public Node[] getFilteredNodes() {
		// Locale.ENGLISH keeps lowercasing the same whatever the server's locale is. With no
		// filter, every node matches.
		String filter = getNameFilter().toLowerCase(Locale.ENGLISH);
		List<Node> filtered = new ArrayList<Node>();
		for (Node node : getCurrentNodes()) {
			if (node.getName().toLowerCase(Locale.ENGLISH).indexOf(filter) >= 0) {
				filtered.add(node);
			}
		}
		// A new array is made on each call; filtered results are not kept.
		return filtered.toArray(new Node[filtered.size()]);
	}

	/**
	 * @return the text the artifacts' names are filtered by; "" for none
	 */
	public String getNameFilter() {
		return nameFilter == null ? "" : nameFilter; //$NON-NLS-1$
	}

	public void setNameFilter(String nameFilter) {
		this.nameFilter = nameFilter;
	}

	/**
	 * @return true if the artifacts' contents may be searched (they are those of a stored asset)
	 */
	protected boolean isSearchable() {
		return false;
	}

	/**
	 * @return true if the artifacts are only browsed, not edited
	 */
	protected boolean isBrowse() {
		return true;
	}

	/**
	 * @return the address of the web program with a closing '/', against which relative URLs are
	 *         resolved
	 */
	protected String getServerPath() {
		// The closing '/' lets a relative URL resolve under the program's path rather than beside
		// it.
		return getServerRequestPath() + '/';
	}
}
