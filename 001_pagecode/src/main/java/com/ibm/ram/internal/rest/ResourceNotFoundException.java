package com.ibm.ram.internal.rest;

import javax.servlet.http.HttpServletResponse;

/**
 * The resource asked for does not exist: answered with 404.
 */
public class ResourceNotFoundException extends RAMRestException {

	private static final long serialVersionUID = 1L;

	public ResourceNotFoundException(String message) {
		// Status 404. The message is kept as given, not built from a URI.
		super(message, HttpServletResponse.SC_NOT_FOUND);
	}
}
