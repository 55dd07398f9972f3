/*
 * Stand-in for the Jazz Foundation HTTP failure (com.ibm.team.jfs.app.http): a server answered
 * with an error status.
 */
package com.ibm.team.jfs.app.http;

public class JfsHttpException extends Exception {

	private static final long serialVersionUID = 1L;

	public JfsHttpException(String message) {
		super(message);
	}
}
