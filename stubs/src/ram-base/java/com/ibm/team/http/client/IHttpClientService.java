/*
 * Stand-in for the Jazz Foundation HTTP client service (com.ibm.team.http.client), which cannot be
 * had: it sends a request to a host and gives back the answer. Kept with ram-base, whose class path
 * has the Apache HTTP client it is written on.
 */
package com.ibm.team.http.client;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public interface IHttpClientService {

	/**
	 * Sends the request to the host; the answer's entity is read into memory.
	 */
	HttpResponse send(HttpHost host, HttpRequest request) throws IOException, HttpException;
}
