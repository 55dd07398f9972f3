package com.ibm.ram.internal.rest;

import java.io.InputStream;

/**
 * A REST request with a body (the content of a PUT or POST), read from a stream.
 */
public class InputStreamRequest extends Request {

	/**
	 * Null until setInputStream is called. The request itself never reads or closes it.
	 */
	private InputStream inputStream;

	public InputStreamRequest(RestContext context, String method) {
		super(context, method);
	}

	/**
	 * @return the body of the request
	 */
	public InputStream getInputStream() {
		return inputStream;
	}

	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}
}
