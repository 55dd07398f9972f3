package com.ibm.ram.internal.rest;

/**
 * Answers the requests for one resource of the REST API, one method per HTTP method. A method
 * returns the response to render, or null if it answered the request itself.
 */
public interface RestService {

	Response doGet();

	Response doPost();

	Response doPut();

	Response doDelete();

	/**
	 * AbstractRestService answers this by running doGet.
	 */
	Response doHead();
}
