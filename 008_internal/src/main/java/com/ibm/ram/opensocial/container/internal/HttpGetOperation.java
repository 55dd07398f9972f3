package com.ibm.ram.opensocial.container.internal;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Fetches a URL over HTTP and turns a successful (200) answer into a result. A failure is logged
 * and leaves the result null.
 */
public abstract class HttpGetOperation<T> {

	static final Logger LOGGER = Logger.getLogger(HttpGetOperation.class);

	/* no cookies: the fetches of all users share the client */
	static final HttpClient CLIENT = HttpClients.custom().useSystemProperties().disableCookieManagement().build();

	private final URI url;

	private final String accept;

	private T result;

	/**
	 * @param accept the media types asked for (the Accept header)
	 */
	public HttpGetOperation(URI url, String accept) {
		this.url = url;
		this.accept = accept;
	}

	public URI getUrl() {
		return url;
	}

	/**
	 * @return the result, or null if the fetch failed
	 */
	public T getResult() {
		return result;
	}

	/**
	 * @return the result of a successful answer
	 */
	protected abstract T processResponse(HttpResponse response) throws IOException;

	/**
	 * @return the request to send
	 */
	protected HttpGet newRequest() {
		HttpGet get = new HttpGet(url);
		get.setHeader("Accept", accept); //$NON-NLS-1$
		return get;
	}

	/**
	 * Fetches the URL and keeps the result.
	 */
	public void run() {
		try {
			// A non-2xx status is not an IOException here, so it takes the warning branch below,
			// and only transport errors reach the catch.
			HttpResponse response = CLIENT.execute(newRequest());
			try {
				// A 200 without a body counts as a failure, so processResponse always gets an
				// entity.
				if (response.getStatusLine().getStatusCode() == 200 && response.getEntity() != null) {
					result = processResponse(response);
				} else {
					LOGGER.warn(response.getStatusLine() + " " + url); //$NON-NLS-1$
				}
			} finally {
				// Consuming the body releases the connection of the shared client. This also
				// happens when processResponse throws or reads only part of it, and it does
				// nothing when there is no entity.
				EntityUtils.consume(response.getEntity());
			}
		} catch (IOException e) {
			LOGGER.warn("Could not fetch " + url, e); //$NON-NLS-1$
		} catch (RuntimeException e) {
			/* such as a URL that is not http(s), or an answer that cannot be read */
			LOGGER.warn("Could not fetch " + url, e); //$NON-NLS-1$
		}
	}
}
