/*
 * Stand-in for the Jazz Foundation HTTP client service (com.ibm.team.http.client.impl), which cannot
 * be had: requests go out through the Apache HTTP client with the system's settings (proxies,
 * certificates), and the answer's entity is kept in memory so that it can be read after the
 * connection is released.
 */
package com.ibm.team.http.client.impl;

import com.ibm.team.http.client.IHttpClientService;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.HttpClients;

public class HttpClientService implements IHttpClientService {

	private static final HttpClient CLIENT = HttpClients.createSystem();

	/**
	 * The request's Host, Content-Length and Transfer-Encoding headers (such as a proxied request
	 * brings along) are dropped: the client sets them from the host and the request's entity.
	 */
	public HttpResponse send(HttpHost host, HttpRequest request) throws IOException, HttpException {
		request.removeHeaders("Host"); //$NON-NLS-1$
		request.removeHeaders("Content-Length"); //$NON-NLS-1$
		request.removeHeaders("Transfer-Encoding"); //$NON-NLS-1$
		HttpResponse response = CLIENT.execute(host, request);
		if (response.getEntity() != null) {
			response.setEntity(new BufferedHttpEntity(response.getEntity()));
		}
		return response;
	}
}
