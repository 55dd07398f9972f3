package com.ibm.ram.internal.rest;

import javax.servlet.http.HttpServletResponse;

/**
 * The resource has not changed since the client's copy: answered with 304.
 */
public class NotModifiedException extends RAMRestException {

	private static final long serialVersionUID = 1L;

	public NotModifiedException(String uri) {
		// The URI becomes the message. Thrown by throwStatus for status 304.
		super(uri, HttpServletResponse.SC_NOT_MODIFIED);
	}
}
