package com.ibm.ram.opensocial.container.internal;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Makes a request for a gadget and answers the gadget with the processed response. The request is
 * sent only if the {@link AuthStrategy} authorizes it; otherwise the response processed is an
 * empty 401. Redirects are not followed and no cookies are kept, so the gadget sees them.
 */
abstract class HTTPRequestOperation {

	/**
	 * One client is shared by all operations. It takes proxy settings from the system properties.
	 */
	static final HttpClient CLIENT = HttpClients.custom().useSystemProperties().disableRedirectHandling()
			.disableCookieManagement().build();

	/** the request to make; its URI is absolute */
	HttpRequest request;

	AuthStrategy authStrategy = new AuthStrategy();

	/**
	 * Turns the response into the answer for the gadget, which is the response's entity afterwards.
	 */
	abstract void processResponse(HttpResponse response) throws IOException;

	/**
	 * Makes the request and writes the processed response's entity as the servlet's (successful)
	 * answer.
	 */
	void run(HttpServletResponse servletResponse) throws IOException {
		HttpResponse response;
		if (authStrategy.authorize(request)) {
			try {
				// The target host comes from the absolute URI, and the request keeps that URI as
				// it is.
				HttpHost target = URIUtils.extractHost(new URI(request.getRequestLine().getUri()));
				response = CLIENT.execute(target, request);
			} catch (URISyntaxException e) {
				throw new IOException(e.getMessage(), e);
			}
			authStrategy.checkAuthSuccessful(response);
		} else {
			// The request is not sent. This 401 has no entity until one is set below.
			response = new BasicHttpResponse(HttpVersion.HTTP_1_1, HttpStatus.SC_UNAUTHORIZED, "Unauthorized"); //$NON-NLS-1$
		}
		HttpEntity received = response.getEntity();
		// This guarantees that processResponse always finds an entity.
		if (received == null) {
			response.setEntity(new ByteArrayEntity(new byte[0]));
		}
		try {
			processResponse(response);
		} finally {
			// The original entity is consumed even if processResponse throws. A null entity is
			// ignored.
			EntityUtils.consume(received);
		}
		HttpEntity answer = response.getEntity();
		// The answer is read fully so that its length can be set before writing.
		byte[] bytes = EntityUtils.toByteArray(answer);
		// The answer is always 200. The remote status reaches the gadget only through what
		// processResponse writes.
		servletResponse.setStatus(HttpServletResponse.SC_OK);
		if (answer.getContentType() != null) {
			servletResponse.setContentType(answer.getContentType().getValue());
		}
		servletResponse.setContentLength(bytes.length);
		servletResponse.getOutputStream().write(bytes);
	}
}
