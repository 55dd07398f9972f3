package com.ibm.ram.rtc.access;

import com.ibm.ram.jazz.DefaultGetContextData;

import org.apache.log4j.Logger;

/**
 * The context of the Jazz (Rational Team Concert) client. No Jazz server is reached in this build:
 * starting and stopping the context only records whether it runs.
 */
public class JazzClient {

	private static final Logger LOGGER = Logger.getLogger(JazzClient.class);

	private static DefaultGetContextData contextData;

	/**
	 * Starts the client context with the given data.
	 */
	public static synchronized void startContext(DefaultGetContextData data) {
		contextData = data;
		LOGGER.debug("Jazz client context started; no Jazz server is reached"); //$NON-NLS-1$
	}

	/**
	 * Stops the client context, if it was started.
	 */
	public static synchronized void stopContext() {
		if (contextData != null) {
			contextData = null;
			LOGGER.debug("Jazz client context stopped"); //$NON-NLS-1$
		}
	}
}
