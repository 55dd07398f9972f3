package com.ibm.ram.repository.ssl;

/**
 * The SSL settings of the repository's HTTP clients.
 */
public class RAM1AccessUtils {

	/**
	 * Sets the SSL properties that commons-httpclient uses for its https connections. It uses the
	 * JVM's default SSL socket factory, and with it the JVM's trust store (the
	 * <code>javax.net.ssl.*</code> system properties); no setting of the repository changes them,
	 * so there is nothing to update.
	 */
	public static void updateHTTPClientSSLProperties() {
	}
}
