package com.ibm.ram.repository.wsrr;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Base64;

/**
 * Tests a connection to a server reached over HTTP, such as a service registry or a configuration
 * database.
 */
public class TestWebServiceConnection {

	private static final Charset UTF8 = Charset.forName("UTF-8"); //$NON-NLS-1$

	/**
	 * Reads the address, signing in as the user (basic authentication) when one is given.
	 * 
	 * @throws java.net.UnknownHostException if the server's host is not known
	 * @throws java.io.FileNotFoundException if the server has nothing at the address
	 * @throws IOException if the server cannot be reached or refuses the user
	 */
	public static void testConnection(String url, String username, String password) throws IOException {
		// The address is trimmed. An address that is not HTTP or HTTPS fails the cast.
		HttpURLConnection connection = (HttpURLConnection) new URL(url.trim()).openConnection();
		try {
			if (username != null && username.length() > 0) {
				// Sends "name:password" as UTF-8 in Base64, with a null password sent as empty. An
				// empty name sends no credentials.
				connection.setRequestProperty("Authorization", "Basic " //$NON-NLS-1$ //$NON-NLS-2$
						+ Base64.getEncoder().encodeToString((username + ':' + (password == null ? "" : password)).getBytes(UTF8))); //$NON-NLS-1$
			}
			// Opening the stream sends the request, and an error status throws here. The body is
			// never read.
			InputStream in = connection.getInputStream();
			in.close();
		} finally {
			connection.disconnect();
		}
	}
}
