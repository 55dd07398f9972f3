/*
 * Stand-in for the Jazz Foundation servlet helper (com.ibm.team.jfs.app.servlet.util), which cannot be
 * had: it turns a servlet request into an Apache HTTP request with the same method, URL (with its
 * query) and headers.
 */
package com.ibm.team.jfs.app.servlet.util;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.message.BasicHttpRequest;

public class HttpTransformUtil {

	/**
	 * The request's body is not read, so that the servlet can still read it.
	 * 
	 * @param servlet the servlet that serves the request
	 * @param unused1 not used here (the callers give null)
	 * @param unused2 not used here (the callers give null)
	 */
	public static HttpRequest createHttpRequest(HttpServlet servlet, HttpServletRequest request, String unused1,
			String unused2) throws IOException, HttpException {
		StringBuffer url = request.getRequestURL();
		if (request.getQueryString() != null) {
			url.append('?').append(request.getQueryString());
		}
		HttpRequest result = new BasicHttpRequest(request.getMethod(), url.toString());
		Enumeration<?> names = request.getHeaderNames();
		while (names != null && names.hasMoreElements()) {
			String name = (String) names.nextElement();
			Enumeration<?> values = request.getHeaders(name);
			while (values.hasMoreElements()) {
				result.addHeader(name, (String) values.nextElement());
			}
		}
		return result;
	}
}
