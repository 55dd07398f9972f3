package com.ibm.ram.internal.rest;

import javax.servlet.http.HttpServletResponse;

/**
 * A failure of a REST or download request, with the HTTP status to answer it with.
 */
public class RAMRestException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int statusCode;

	/**
	 * A failure answered with 500 (internal server error).
	 */
	public RAMRestException(Throwable cause) {
		super(cause);
		// A failure wrapped without a status is a server error. Its message is taken from the
		// cause.
		this.statusCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
	}

	/**
	 * Protected, so a status other than 500 is set only by a subclass or this package.
	 */
	protected RAMRestException(String message, int statusCode) {
		super(message);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
