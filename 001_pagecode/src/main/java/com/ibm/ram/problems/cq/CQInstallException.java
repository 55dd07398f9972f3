package com.ibm.ram.problems.cq;

/**
 * Thrown when this server lacks what it needs to reach ClearQuest.
 */
public class CQInstallException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * This is kept apart from the message, so the cause and what to do about it can be shown
	 * separately.
	 */
	private final String detailedHelp;

	/**
	 * @param detailedHelp what the administrator can do about it
	 */
	public CQInstallException(String message, String detailedHelp) {
		super(message);
		this.detailedHelp = detailedHelp;
	}

	public String getDetailedHelp() {
		return detailedHelp;
	}
}
