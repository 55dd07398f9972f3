package com.ibm.ram.internal.rest;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * The answer of a REST service: status, value and the format it is written in (the context's,
 * unless the service chose another), with the headers that go with it.
 */
public class Response {

	private final RestContext context;

	/**
	 * 200 until the service sets another status.
	 */
	private int status = HttpServletResponse.SC_OK;

	private Object value;

	private RestContext.SerializationFormat serializationFormat;

	/**
	 * Keeps headers in the order first set. Setting a name again replaces its value in place.
	 * Names are case-sensitive here, so "ETag" and "Etag" are two entries.
	 */
	private final Map<String, String> headers = new LinkedHashMap<String, String>();

	private String etag;

	/**
	 * 0 until set, which stands for unknown.
	 */
	private long lastModified;

	private final Map<String, Object> redirectAttributes = new HashMap<String, Object>();

	private Type respondingType;

	private String xslStyleSheet;

	public Response(RestContext context) {
		this.context = context;
		// Read once, when the response is made. A later change to the context's format does not
		// reach this response; only setSerializationFormat changes it.
		this.serializationFormat = context.getSerializationFormat();
	}

	public RestContext getContext() {
		return context;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * @return what is written: a JAXB element for XML and Atom, the object itself for JSON, an
	 *         InputStreamInformation for the streamed formats; null for no body
	 */
	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public RestContext.SerializationFormat getSerializationFormat() {
		return serializationFormat;
	}

	public void setSerializationFormat(RestContext.SerializationFormat serializationFormat) {
		this.serializationFormat = serializationFormat;
	}

	/**
	 * @return true if the service set headers of its own
	 */
	public boolean isCustomHeaderSet() {
		// True once any header is set, even one set to a null value.
		return !headers.isEmpty();
	}

	/**
	 * @return the headers the service set, by name
	 */
	public Map<String, String> getHeaders() {
		// The live map, so changes made through it are kept.
		return headers;
	}

	public void setHeader(String name, String value) {
		headers.put(name, value);
	}

	/**
	 * @return the entity tag of the value (quoted), or null
	 */
	public String getEtag() {
		return etag;
	}

	public void setEtag(String etag) {
		this.etag = etag;
	}

	/**
	 * @return when the value last changed in milliseconds, 0 if unknown
	 */
	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	/**
	 * @return the request attributes set before a REDIRECT response is forwarded
	 */
	public Map<String, Object> getRedirectAttributes() {
		return redirectAttributes;
	}

	/**
	 * @return the type the JSON value is written as, or null for the value's own class
	 */
	public Type getRespondingType() {
		return respondingType;
	}

	/**
	 * @return the stylesheet that makes XHTML or WML of the value, relative to the base URI
	 */
	public String getXslStyleSheet() {
		return xslStyleSheet;
	}
}
