package com.ibm.ram.internal.rest;

import com.ibm.ram.internal.jaxb.util.RestUrls;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * Base of the REST services: holds the request; a method the service does not answer is refused
 * with 405, and HEAD is answered as GET (the container sends no body).
 */
public abstract class AbstractRestService implements RestService {

	/**
	 * The media types the services write, the first being the one chosen for any type ("*&#47;*").
	 */
	public static final String[] SUPPORTED_MEDIA_TYPES = new String[] { RestUrls.MIME_TYPE_XML,
			RestUrls.MIME_TYPE_APP_XML, RestUrls.MIME_TYPE_JSON, RestUrls.MIME_TYPE_ATOM, RestUrls.MIME_TYPE_ZIP,
			RestUrls.MIME_TYPE_RAS };

	private final Request request;

	protected AbstractRestService(Request request) {
		this.request = request;
	}

	public Request getRequest() {
		return request;
	}

	public RestContext getContext() {
		return request.getContext();
	}

	/**
	 * @return the media types this service writes, in the order they are preferred
	 */
	public String[] getSupportedMediaTypes() {
		// The shared array itself. A service that writes other types overrides this, keeping its
		// preferred type first.
		return SUPPORTED_MEDIA_TYPES;
	}

	public Response doGet() {
		throw notAllowed();
	}

	public Response doPost() {
		throw notAllowed();
	}

	public Response doPut() {
		throw notAllowed();
	}

	public Response doDelete() {
		throw notAllowed();
	}

	public Response doHead() {
		// HEAD runs the whole GET, so a service that answers GET answers HEAD with the same status
		// and headers.
		return doGet();
	}

	/**
	 * Returned rather than thrown, so each doX can write "throw notAllowed()" and end. The message
	 * names the method and the full request URL, with status 405.
	 */
	private RAMRestException notAllowed() {
		return new RAMRestException(request.getMethod() + " is not allowed on " + request.getLink().getHref(), //$NON-NLS-1$
				HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	}

	/**
	 * @param parameters the servlet's parameters
	 * @return the first value of each parameter
	 */
	public static Map<String, String> copyParameterMap(Map<String, String[]> parameters) {
		Map<String, String> copy = new HashMap<String, String>();
		for (Map.Entry<String, String[]> entry : parameters.entrySet()) {
			String[] values = entry.getValue();
			// A parameter sent with no value maps to null. Later values of a repeated parameter
			// are dropped: a=1&a=2 gives a=1.
			copy.put(entry.getKey(), values != null && values.length > 0 ? values[0] : null);
		}
		return copy;
	}

	/**
	 * @param headers the values of each header
	 * @return the values of each header joined by ", ", as one header line would hold them
	 */
	public static Map<String, String> copyHeaderMap(Map<String, Enumeration<String>> headers) {
		Map<String, String> copy = new HashMap<String, String>();
		for (Map.Entry<String, Enumeration<String>> entry : headers.entrySet()) {
			StringBuilder value = new StringBuilder();
			Enumeration<String> values = entry.getValue();
			// A null enumeration gives an empty string, not null. Values "a" and "b" give "a, b".
			while (values != null && values.hasMoreElements()) {
				if (value.length() > 0) {
					value.append(", "); //$NON-NLS-1$
				}
				value.append(values.nextElement());
			}
			copy.put(entry.getKey(), value.toString());
		}
		return copy;
	}
}
