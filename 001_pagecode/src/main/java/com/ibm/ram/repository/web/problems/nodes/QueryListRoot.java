package com.ibm.ram.repository.web.problems.nodes;

/**
 * The root of the tree of a problem tracker's queries, charts and reports, built from their paths
 * (such as "Public Queries/Defects/All Defects"): the names before the last '/' are folders, which
 * queries, charts and reports share.
 */
public class QueryListRoot extends FolderNode {

	private static final long serialVersionUID = 1L;

	public QueryListRoot(String[] queries, String[] charts, String[] reports) {
		// The root has an empty name and no parent, so isRoot() is true and its path is "".
		super("", null); //$NON-NLS-1$
		for (int i = 0; i < queries.length; i++) {
			// split drops trailing empty names, so "A/B/" gives ["A", "B"]. A path with no '/'
			// gives one name, and its item goes straight into the root.
			String[] names = queries[i].split("/"); //$NON-NLS-1$
			FolderNode folder = folder(names);
			// The last name is the item. The same path given twice adds two nodes.
			folder.addChild(new QueryNode(names[names.length - 1], folder));
		}
		for (int i = 0; i < charts.length; i++) {
			String[] names = charts[i].split("/"); //$NON-NLS-1$
			FolderNode folder = folder(names);
			folder.addChild(new ChartNode(names[names.length - 1], folder));
		}
		for (int i = 0; i < reports.length; i++) {
			String[] names = reports[i].split("/"); //$NON-NLS-1$
			FolderNode folder = folder(names);
			folder.addChild(new ReportNode(names[names.length - 1], folder));
		}
	}

	/**
	 * @return the folder that holds the item with the path's names, made if need be
	 */
	private FolderNode folder(String[] names) {
		FolderNode folder = this;
		for (int i = 0; i < names.length - 1; i++) {
			ProblemsNode child = folder.getChild(names[i]);
			// Only a folder with the name is reused. If a query, chart or report has that name, a
			// new folder is added beside it.
			if (!(child instanceof FolderNode)) {
				child = new FolderNode(names[i], folder);
				folder.addChild(child);
			}
			folder = (FolderNode) child;
		}
		return folder;
	}

	/**
	 * @param path a node's path (see {@link ProblemsNode#getPath()}); "" for the root
	 * @return the node, or null if the tree has none with the path
	 */
	public ProblemsNode getChildNode(String path) {
		// "".split("/") gives one empty name, which no child has, so the root is returned before
		// splitting.
		if (path.length() == 0) {
			return this;
		}
		ProblemsNode node = this;
		String[] names = path.split("/"); //$NON-NLS-1$
		for (int i = 0; i < names.length; i++) {
			// A query, chart or report in the middle of the path ends the walk with null.
			if (!(node instanceof FolderNode)) {
				return null;
			}
			node = ((FolderNode) node).getChild(names[i]);
		}
		// Null also when the last name is not found.
		return node;
	}
}
