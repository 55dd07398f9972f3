package com.ibm.ram.internal.rest;

import javax.servlet.http.HttpServletResponse;

/**
 * The resource was changed by someone else since the client read it, or a resource of the same
 * identity exists already: answered with 409.
 */
public class ResourceCollisionException extends RAMRestException {

	private static final long serialVersionUID = 1L;

	public ResourceCollisionException(String message) {
		// Status 409. Unlike the 304 and 412 exceptions, this one takes a message, not a URI.
		super(message, HttpServletResponse.SC_CONFLICT);
	}
}
