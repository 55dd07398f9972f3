package com.ibm.ram.internal.rest;

import javax.servlet.http.HttpServletResponse;

/**
 * A condition of the request (If-Match, If-Unmodified-Since, If-None-Match) does not hold for the
 * resource: answered with 412.
 */
public class PreconditionFailedException extends RAMRestException {

	private static final long serialVersionUID = 1L;

	public PreconditionFailedException(String uri) {
		// The URI becomes the message. Thrown by throwStatus for status 412, for any method.
		super(uri, HttpServletResponse.SC_PRECONDITION_FAILED);
	}
}
