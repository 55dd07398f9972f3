package com.ibm.ram.opensocial.stubs;

/**
 * The outcome of a check, in the manner of Eclipse's IStatus but with a named severity, and able to
 * take the outcomes of further checks.
 */
public interface IStatus {

	/** severity of a status that reports nothing wrong */
	String OK = "ok"; //$NON-NLS-1$

	/** severity of a status that reports an error */
	String ERROR = "error"; //$NON-NLS-1$

	/**
	 * @return {@link #OK} or {@link #ERROR}
	 */
	String getSeverity();

	String getMessage();

	/**
	 * Adds the outcome of a further check.
	 */
	void add(IStatus status);
}
