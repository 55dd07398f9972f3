/*
 * Leaf node that QueryListRoot makes from the last name of each report path; reports share folders
 * with queries and charts.
 */
package com.ibm.ram.repository.web.problems.nodes;

import com.ibm.ram.defects.cq.CQQueryConfig;

/**
 * A report of the problem tracker.
 */
public class ReportNode extends ProblemsNode {

	private static final long serialVersionUID = 1L;

	public ReportNode(String name, ProblemsNode parent) {
		super(name, parent);
	}

	public boolean isFolder() {
		return false;
	}

	public String getType() {
		return CQQueryConfig.REPORT;
	}
}
