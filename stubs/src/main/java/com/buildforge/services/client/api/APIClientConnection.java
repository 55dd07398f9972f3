/*
 * Stand-in for the Build Forge Services Layer Java client (com.buildforge.services.*), which has no
 * served package. A single Build Forge server is kept in memory, whatever host and port are named.
 * APIClientConnection is a connection to it, which must sign in before it is used.
 */
package com.buildforge.services.client.api;

import com.buildforge.services.common.ServiceException;

import java.io.IOException;

public class APIClientConnection {

	private String host;
	private String user;

	/**
	 * Connects to the host on the services layer's default port.
	 */
	public APIClientConnection(String host) {
		this.host = host;
	}

	/**
	 * @throws IllegalArgumentException if the port is out of range, as a socket would
	 */
	public APIClientConnection(String host, int port) {
		if (port < 0 || port > 0xFFFF) {
			throw new IllegalArgumentException("port out of range: " + port); //$NON-NLS-1$
		}
		this.host = host;
	}

	/**
	 * Signs in; this stand-in accepts any user with a password.
	 */
	public void authUser(String uid, String pwd) throws IOException, ServiceException {
		if (host == null) {
			throw new IOException("no host"); //$NON-NLS-1$
		}
		if (uid == null || pwd == null) {
			throw new ServiceException("authentication failed"); //$NON-NLS-1$
		}
		this.user = uid;
	}

	/**
	 * @throws ServiceException if the connection has not signed in
	 */
	public void checkAuthenticated() throws ServiceException {
		if (user == null) {
			throw new ServiceException("not authenticated"); //$NON-NLS-1$
		}
	}
}
