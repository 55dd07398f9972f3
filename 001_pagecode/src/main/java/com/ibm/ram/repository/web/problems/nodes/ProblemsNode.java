package com.ibm.ram.repository.web.problems.nodes;

import java.io.Serializable;

/**
 * A node of the tree of a problem tracker's queries, charts and reports, which the administrator
 * browses folder by folder to choose one.
 */
public abstract class ProblemsNode implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;

	private final ProblemsNode parent;

	/**
	 * Null until set.
	 */
	private String iconPath;

	/**
	 * @param parent the folder the node is in, or null for the root
	 */
	protected ProblemsNode(String name, ProblemsNode parent) {
		this.name = name;
		this.parent = parent;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the path of the node: the names from the root's child down to the node, joined with
	 *         '/' (such as "Public Queries/Defects"); "" for the root
	 */
	public String getPath() {
		// The root's path is "", and its children leave that empty name out.
		if (parent == null) {
			return ""; //$NON-NLS-1$
		}
		// A root child's path is its name alone, so no path starts with '/'. For example, root,
		// then "Public Queries", then "Defects" gives "Public Queries/Defects".
		return parent.isRoot() ? name : parent.getPath() + '/' + name;
	}

	public boolean isRoot() {
		return parent == null;
	}

	public abstract boolean isFolder();

	/**
	 * @return the nodes in the folder; none for a node that is not a folder
	 */
	public ProblemsNode[] getChildren() {
		// A new empty array on each call, never null.
		return new ProblemsNode[0];
	}

	/**
	 * @return the type of the query the node stands for ("query", "chart", "report"), or null for a
	 *         folder
	 */
	public String getType() {
		return null;
	}

	public String getIconPath() {
		return iconPath;
	}

	public void setIconPath(String iconPath) {
		this.iconPath = iconPath;
	}
}
