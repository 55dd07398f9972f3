package com.ibm.ram.repository.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * The https sockets of commons-httpclient: made by the JVM's default SSL socket factory, and so
 * checked against the JVM's trust store (see {@link RAM1AccessUtils}).
 */
public class HttpclientSecureProtocolSocketFactory implements SecureProtocolSocketFactory {

	private SSLSocketFactory getFactory() {
		// The default factory is fetched on every call, so sockets follow the JVM's current SSL
		// setup.
		return (SSLSocketFactory) SSLSocketFactory.getDefault();
	}

	/**
	 * Layers SSL over an already connected socket; autoClose decides whether closing the SSL
	 * socket also closes that one.
	 */
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return getFactory().createSocket(socket, host, port, autoClose);
	}

	public Socket createSocket(String host, int port) throws IOException {
		return getFactory().createSocket(host, port);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
		return getFactory().createSocket(host, port, localAddress, localPort);
	}

	/**
	 * The connection timeout of the parameters (0: none) bounds the connection.
	 */
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
			HttpConnectionParams params) throws IOException {
		// Without parameters the timeout is 0, so connecting may wait without bound.
		int timeout = params == null ? 0 : params.getConnectionTimeout();
		// The socket is made unconnected so that the timeout can be given to connect.
		Socket socket = getFactory().createSocket();
		// A null local address binds to any local address; local port 0 takes any free port.
		socket.bind(new InetSocketAddress(localAddress, localPort));
		socket.connect(new InetSocketAddress(host, port), timeout);
		return socket;
	}
}
