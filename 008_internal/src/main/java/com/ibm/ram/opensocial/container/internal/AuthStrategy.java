package com.ibm.ram.opensocial.container.internal;

import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.log4j.Logger;

/**
 * How a request that a gadget asks the container to make is authorized. This base strategy sends
 * the request as it is; {@link OAuth} signs it.
 */
class AuthStrategy {

	static final Logger LOGGER = Logger.getLogger(AuthStrategy.class);

	/**
	 * Prepares the request.
	 * 
	 * @return false if the request must not be sent
	 */
	public boolean authorize(HttpRequest request) {
		return true;
	}

	/**
	 * @return false if the answer shows that the authorization was refused
	 */
	public boolean checkAuthSuccessful(HttpResponse response) {
		// HTTPRequestOperation.run calls this but does not use the returned value.
		return true;
	}

	/**
	 * Puts what the gadget needs to know about a failed authorization into its answer.
	 * 
	 * @return true if the authorization failed, so the answer's body is not passed on
	 */
	public boolean recordFailedAuth(Map<String, Object> json) {
		// The base strategy never fails, so the body is always passed on.
		return false;
	}

	/**
	 * @return the URL where the user can authorize the request, or null
	 */
	public String getAuthUrl() {
		return null;
	}
}
