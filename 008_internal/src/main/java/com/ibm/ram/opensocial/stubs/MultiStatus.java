package com.ibm.ram.opensocial.stubs;

import java.util.ArrayList;
import java.util.List;

/**
 * A status with the statuses added to it; its severity is the worst of its own and theirs.
 */
public class MultiStatus implements IStatus {

	private final String severity;

	private final String message;

	private final List<IStatus> children = new ArrayList<IStatus>();

	/**
	 * @param plugin the reporter, as in Eclipse (not kept)
	 * @param severity its own severity: {@link IStatus#ERROR}, else none
	 */
	public MultiStatus(String plugin, String severity, String message) {
		this.severity = ERROR.equals(severity) ? ERROR : OK;
		this.message = message;
	}

	public void add(IStatus status) {
		children.add(status);
	}

	public List<IStatus> getChildren() {
		return children;
	}

	/**
	 * Worked out from the children on each call; Eclipse's MultiStatus raises its severity when
	 * add is called.
	 */
	public String getSeverity() {
		for (IStatus child : children) {
			if (ERROR.equals(child.getSeverity())) {
				return ERROR;
			}
		}
		return severity;
	}

	public String getMessage() {
		return message;
	}
}
