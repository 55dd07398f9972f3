package com.ibm.ram.rtc.access;

import com.ibm.ram.jazz.DefaultGetContextData;

import org.apache.log4j.Logger;

/**
 * The context of the Jazz (Rational Team Concert) client. No Jazz server is reached in this build:
 * starting and stopping the context only records whether it runs.
 */
public class JazzClient {

	private static final Logger LOGGER = Logger.getLogger(JazzClient.class);

	/**
	 * One value shared by all callers; it is null until startContext and again after stopContext.
	 */
	private static DefaultGetContextData contextData;

	private static final JazzClient INSTANCE = new JazzClient();

	/**
	 * Thrown when no migration leads from the version of the Rational Team Concert repository to the
	 * one this program works with.
	 */
	public static class JazzMigrationNoPathException extends Exception {
		private static final long serialVersionUID = 1L;

		private final String fromVersion;
		private final String toVersion;

		public JazzMigrationNoPathException(String message, String fromVersion, String toVersion) {
			super(message);
			this.fromVersion = fromVersion;
			this.toVersion = toVersion;
		}

		public String getFromVersion() {
			return fromVersion;
		}

		public String getToVersion() {
			return toVersion;
		}
	}

	/**
	 * Thrown when no Rational Team Concert project area is set up to migrate.
	 */
	public static class JazzMigrationNotConfiguredException extends Exception {
		private static final long serialVersionUID = 1L;

		public JazzMigrationNotConfiguredException(String message) {
			super(message);
		}
	}

	public static JazzClient getInstance() {
		return INSTANCE;
	}

	/**
	 * @param handleId the stored id of a project area
	 * @return the handle of the project area
	 */
	public String createHandle(String handleId) {
		// The stored id is used as the handle as it is; nothing is looked up.
		return handleId;
	}

	/**
	 * Migrates the project area to the version this program works with. No Jazz server is reached in
	 * this build, so none is set up to migrate.
	 * 
	 * @throws JazzMigrationNotConfiguredException always
	 */
	public void migrate(String projectArea) throws JazzClientException, JazzMigrationNoPathException,
			JazzMigrationNotConfiguredException {
		// Every call ends here, so callers always take the not-configured path. The message names
		// the project area.
		throw new JazzMigrationNotConfiguredException("No Rational Team Concert project area is set up: " + projectArea); //$NON-NLS-1$
	}

	/**
	 * Starts the client context with the given data.
	 */
	public static synchronized void startContext(DefaultGetContextData data) {
		// Synchronized on the class together with stopContext. Starting again without stopping
		// replaces the earlier data.
		contextData = data;
		LOGGER.debug("Jazz client context started; no Jazz server is reached"); //$NON-NLS-1$
	}

	/**
	 * Stops the client context, if it was started.
	 */
	public static synchronized void stopContext() {
		// A second stop, or a stop without a start, does nothing and logs nothing.
		if (contextData != null) {
			contextData = null;
			LOGGER.debug("Jazz client context stopped"); //$NON-NLS-1$
		}
	}
}
