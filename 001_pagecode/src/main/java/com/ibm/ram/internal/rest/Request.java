package com.ibm.ram.internal.rest;

import com.ibm.ram.internal.jaxb.Link;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * A request to the REST API: the resource asked for (its link), the method, the parameters and
 * headers, and the conditional headers, which the request checks as its {@link RequestStatus}.
 */
public class Request extends RequestStatus.BasicRequestStatus {

	private final RestContext context;

	private final HTTPMethod method;

	private Link link;

	/**
	 * Sorted by name. setParameterMap replaces it with the given map itself, not a copy.
	 */
	private Map<String, String> parameterMap = new TreeMap<String, String>();

	/** header names are looked up in any case */
	private Map<String, String> headersMap = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

	/**
	 * 0 means no If-Modified-Since was sent. The check skips values not above 0.
	 */
	private long ifModifiedSince;

	private String[] ifNoneMatch;

	private long ifUnmodifiedSince;

	private String[] ifMatch;

	/**
	 * @param method the HTTP method, e.g. "GET"
	 */
	public Request(RestContext context, String method) {
		this.context = context;
		// Upper-cased with the English locale so "options" becomes OPTIONS whatever the default
		// locale. A method outside HTTPMethod throws IllegalArgumentException, and a null method
		// throws NullPointerException.
		this.method = HTTPMethod.valueOf(method.toUpperCase(Locale.ENGLISH));
	}

	public RestContext getContext() {
		return context;
	}

	public HTTPMethod getMethod() {
		return method;
	}

	public boolean isGetOrHead() {
		return method == HTTPMethod.GET || method == HTTPMethod.HEAD;
	}

	/**
	 * @return the link of the resource asked for: its href is the full request URL
	 */
	public Link getLink() {
		return link;
	}

	public void setLink(Link link) {
		this.link = link;
	}

	/**
	 * @return the request's parameters, one value each
	 */
	public Map<String, String> getParameterMap() {
		return parameterMap;
	}

	public void setParameterMap(Map<String, String> parameterMap) {
		this.parameterMap = parameterMap;
	}

	/**
	 * @return the value of the header (all its values, comma separated), or null if it was not sent
	 */
	public String getHeader(String name) {
		return headersMap.get(name);
	}

	public void setHeadersMap(Map<String, String> headersMap) {
		// Copied into a new case-insensitive map, so "if-match" and "If-Match" find the same
		// value. Of two names that differ only in case, the one put last wins.
		this.headersMap = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		this.headersMap.putAll(headersMap);
	}

	protected long getIfModifiedSince() {
		return ifModifiedSince;
	}

	public void setIfModifiedSince(long ifModifiedSince) {
		this.ifModifiedSince = ifModifiedSince;
	}

	protected String[] getIfNoneMatch() {
		return ifNoneMatch;
	}

	/**
	 * @param ifNoneMatch the value of the If-None-Match header
	 */
	public void setIfNoneMatch(String ifNoneMatch) {
		// The header must not be null, since parseIfETAG splits it. Leave the setter uncalled when
		// the header is absent.
		this.ifNoneMatch = parseIfETAG(ifNoneMatch);
	}

	protected long getIfUnmodifiedSince() {
		return ifUnmodifiedSince;
	}

	public void setIfUnmodifiedSince(long ifUnmodifiedSince) {
		this.ifUnmodifiedSince = ifUnmodifiedSince;
	}

	protected String[] getIfMatch() {
		return ifMatch;
	}

	/**
	 * @param ifMatch the value of the If-Match header
	 */
	public void setIfMatch(String ifMatch) {
		// As with If-None-Match, pass only a header that was sent. Null here means no If-Match
		// condition.
		this.ifMatch = parseIfETAG(ifMatch);
	}
}
