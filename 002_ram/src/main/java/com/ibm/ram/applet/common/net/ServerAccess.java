package com.ibm.ram.applet.common.net;

import com.ibm.ram.internal.common.util.AppletServerAccess;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

/**
 * Base class of the applets' server requests. A request body, when there is one, is JSON sent by
 * POST; without a body the URL is fetched by GET. The connection of the last request stays
 * available to subclasses for its status and headers.
 */
public class ServerAccess {

	/** The URL the requests are sent to. Subclasses may replace it before a request. */
	protected URL url;

	/** The connection of the last request, or null before the first one. */
	protected HttpURLConnection connection;

	public ServerAccess(URL url) {
		this.url = url;
	}

	/**
	 * @param accessor
	 *            Gives the server path.
	 * @param uri
	 *            The path of the request below the server path, with or without a leading '/'.
	 */
	public ServerAccess(AppletServerAccess accessor, String uri) {
		String serverPath = accessor.getServerPath();
		if (serverPath.endsWith("/") && uri.startsWith("/")) //$NON-NLS-1$ //$NON-NLS-2$
			uri = uri.substring(1);
		else if (!serverPath.endsWith("/") && !uri.startsWith("/")) //$NON-NLS-1$ //$NON-NLS-2$
			uri = "/" + uri; //$NON-NLS-1$
		try {
			this.url = new URL(serverPath + uri);
		} catch (MalformedURLException e) {
			// A malformed URL becomes an unchecked exception, so this constructor declares none.
			throw new IllegalArgumentException("Invalid server URL: " + serverPath + uri, e); //$NON-NLS-1$
		}
	}

	/**
	 * Send the request and return the body of the reply.
	 * 
	 * @param requestInput
	 *            The JSON body to POST, or null to GET the URL.
	 * @throws IOException
	 *             if the server cannot be reached or answers with an error status.
	 */
	public InputStream getResponse(String requestInput) throws IOException {
		if (requestInput == null) {
			// Each request opens a new connection and replaces the one kept in connection.
			connection = (HttpURLConnection) url.openConnection();
			setHttpConnectionHeaders(connection, "GET"); //$NON-NLS-1$
			return connection.getInputStream();
		}
		return getServerResponse(requestInput);
	}

	/**
	 * POST the JSON body and return the body of the reply.
	 * 
	 * @throws IOException
	 *             if the server cannot be reached or answers with an error status.
	 */
	public InputStream getServerResponse(String postBody) throws IOException {
		connection = (HttpURLConnection) url.openConnection();
		setHttpConnectionHeaders(connection, "POST"); //$NON-NLS-1$
		// Output must be enabled before getOutputStream, which opens the connection. The method
		// and headers must therefore be set before that point too.
		connection.setDoOutput(true);
		OutputStream out = connection.getOutputStream();
		try {
			// The body is encoded as UTF-8 to match the charset in the Content-Type header.
			out.write(postBody.getBytes("UTF-8")); //$NON-NLS-1$
		} finally {
			// The stream is closed even when the write fails.
			out.close();
		}
		// HttpURLConnection throws an IOException here for error statuses (400 and above).
		return connection.getInputStream();
	}

	/**
	 * Set the method and headers of a request before it is sent.
	 */
	protected void setHttpConnectionHeaders(HttpURLConnection hc, String method) {
		try {
			hc.setRequestMethod(method);
		} catch (ProtocolException e) {
			// GET and POST are always valid HTTP methods
			throw new IllegalArgumentException(e);
		}
		// Caches are turned off so every request reaches the server.
		hc.setUseCaches(false);
		hc.setRequestProperty("Accept", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
		if ("POST".equals(method)) //$NON-NLS-1$
			hc.setRequestProperty("Content-Type", "application/json; charset=UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
