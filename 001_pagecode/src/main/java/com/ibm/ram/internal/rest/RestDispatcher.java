package com.ibm.ram.internal.rest;

/**
 * Finds the service that answers a REST request.
 */
public abstract class RestDispatcher {

	private final RestContext context;

	protected RestDispatcher(RestContext context) {
		// Fixed for the dispatcher's life and never replaced.
		this.context = context;
	}

	public RestContext getContext() {
		return context;
	}

	/**
	 * @return the service for the resource the request asks for, or null if no service answers it
	 */
	public abstract AbstractRestService getRestService(Request request);
}
