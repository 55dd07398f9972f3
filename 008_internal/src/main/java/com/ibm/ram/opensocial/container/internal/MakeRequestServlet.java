package com.ibm.ram.opensocial.container.internal;

import java.io.IOException;
import java.nio.charset.Charset;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * Makes a request for a gadget (gadgets.io.makeRequest) and answers with the response wrapped as
 * {@link MakeRequestOperation} does. Request parameters: url, httpMethod (GET by default), headers
 * (form encoded), postData, authz ("oauth" to sign the request with the viewer's OAuth access; see
 * {@link OAuth}, which also reads st and OAUTH_RECEIVED_CALLBACK).
 */
public class MakeRequestServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Charset UTF8 = Charset.forName("UTF-8"); //$NON-NLS-1$

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String url = req.getParameter("url"); //$NON-NLS-1$
		if (url == null) {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "url is missing"); //$NON-NLS-1$
			return;
		}
		String method = req.getParameter("httpMethod"); //$NON-NLS-1$
		// Upper-cased so that a gadget's "post" gives the standard method name.
		RequestBuilder builder = RequestBuilder.create(method == null ? "GET" : method.toUpperCase()).setUri(url); //$NON-NLS-1$
		String headers = req.getParameter("headers"); //$NON-NLS-1$
		String contentType = null;
		if (headers != null) {
			// The headers parameter is itself form encoded, e.g. "Accept=text%2Fhtml&X-A=1" gives
			// two headers. Content-Type is held back as the body's type rather than sent as a
			// header.
			for (NameValuePair header : URLEncodedUtils.parse(headers, UTF8)) {
				if ("Content-Type".equalsIgnoreCase(header.getName())) { //$NON-NLS-1$
					contentType = header.getValue();
				} else {
					builder.addHeader(header.getName(), header.getValue());
				}
			}
		}
		String postData = req.getParameter("postData"); //$NON-NLS-1$
		// An empty postData sends no body, and the Content-Type header is then dropped.
		if (postData != null && postData.length() > 0) {
			ContentType type = ContentType.parse(contentType == null ? "application/x-www-form-urlencoded" : contentType); //$NON-NLS-1$
			// A type without a charset gets UTF-8, e.g. "text/plain" becomes "text/plain;
			// charset=UTF-8", matching how the text is encoded.
			builder.setEntity(new StringEntity(postData, type.getCharset() == null ? type.withCharset(UTF8) : type));
		}
		MakeRequestOperation operation = new MakeRequestOperation();
		operation.request = builder.build();
		if ("oauth".equalsIgnoreCase(req.getParameter("authz"))) { //$NON-NLS-1$ //$NON-NLS-2$
			operation.authStrategy = new OAuth(req);
		}
		operation.run(resp);
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// GET takes the same parameters as POST.
		doPost(req, resp);
	}
}
