package com.ibm.ram.repository.web.problems.nodes;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder of queries, charts and reports.
 */
public class FolderNode extends ProblemsNode {

	private static final long serialVersionUID = 1L;

	private final List<ProblemsNode> children = new ArrayList<ProblemsNode>();

	public FolderNode(String name, ProblemsNode parent) {
		super(name, parent);
	}

	public boolean isFolder() {
		return true;
	}

	public ProblemsNode[] getChildren() {
		// A fresh array, so changing it leaves the folder's children as they are.
		return children.toArray(new ProblemsNode[children.size()]);
	}

	/**
	 * @return the folder's node with the name, or null
	 */
	ProblemsNode getChild(String name) {
		for (ProblemsNode child : children) {
			// The first child with the name wins, compared exactly, so names that differ only in
			// case are different.
			if (child.getName().equals(name)) {
				return child;
			}
		}
		return null;
	}

	void addChild(ProblemsNode child) {
		// Duplicate names are not checked here; the caller looks a name up first.
		children.add(child);
	}
}
