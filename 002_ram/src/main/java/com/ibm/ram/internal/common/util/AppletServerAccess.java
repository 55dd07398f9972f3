package com.ibm.ram.internal.common.util;

import java.net.URL;
import java.util.Observable;

/**
 * Base of the objects that connect an applet's model to the server and to its host. It holds the
 * server URL that the applet's requests are made against (see ServerAccess).
 */
public class AppletServerAccess extends Observable {

	private URL url;

	/**
	 * @param url
	 *            The server URL, or null when a subclass gives the server path itself.
	 */
	public AppletServerAccess(URL url) {
		this.url = url;
	}

	/**
	 * @return The server URL given to the constructor.
	 */
	public URL getUrl() {
		return url;
	}

	/**
	 * Get the absolute server path that request URIs are appended to.
	 * 
	 * @return The server URL as a string, or null if there is none.
	 */
	public String getServerPath() {
		// With no URL this returns null rather than the text "null", so callers can tell that the
		// server path is missing.
		return (url == null) ? null : url.toString();
	}
}
