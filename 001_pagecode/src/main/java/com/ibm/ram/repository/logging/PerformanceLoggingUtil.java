package com.ibm.ram.repository.logging;

import org.apache.log4j.Logger;

/**
 * Logs how long operations take, to loggers of their own (named <code>performance.</code> and the
 * class name), so that they can be switched on apart from the other logging.
 */
public class PerformanceLoggingUtil {

	private static final String PREFIX = "performance."; //$NON-NLS-1$

	/**
	 * @return the name of the performance logger of the class
	 */
	public static String getLoggerName(Class<?> c) {
		return PREFIX + c.getName();
	}

	/**
	 * Logs (at debug level) the time since the start.
	 * 
	 * @param startTime when the operation started, in milliseconds
	 * @param message what was done, or null
	 */
	public static void logPerformance(Logger logger, long startTime, String message) {
		// The clock is read only when debug is on, so a disabled performance logger costs only
		// this check.
		if (logger.isDebugEnabled()) {
			long elapsed = System.currentTimeMillis() - startTime;
			// A null message gives just the time, as "125 ms"; otherwise it reads "save: 125 ms".
			logger.debug((message == null ? "" : message + ": ") + elapsed + " ms"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}
}
