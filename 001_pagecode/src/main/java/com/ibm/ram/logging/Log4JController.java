package com.ibm.ram.logging;

import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Sets log4j up for the web program's contexts. The configuration is the <code>log4j.properties</code>
 * on the class path when there is one (log4j reads it by itself on first use), else a plain console
 * configuration.
 */
public class Log4JController {

	/**
	 * The one controller. It counts contexts so that logging is shut down only when the last one
	 * stops.
	 */
	public static final Log4JController INSTANCE = new Log4JController();

	private static final String CONFIGURATION_FILE = "log4j.properties"; //$NON-NLS-1$

	private final Set<String> contexts = new HashSet<String>();

	private Log4JController() {
	}

	/**
	 * Sets logging up for a context that starts. Logging that log4j has already set up is kept.
	 */
	public synchronized void initializeForContext(String contextId) {
		contexts.add(contextId);
		// If the root logger has no appender, nothing has configured log4j yet. A set-up that
		// already exists is kept as it is.
		if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
			configure();
		}
	}

	/**
	 * Throws away the current logging set-up, levels included, and sets it up again from the
	 * configuration.
	 */
	public synchronized void reinitializeForContext(String contextId) {
		// Resetting first removes the old appenders, so configure does not add a second appender
		// beside them.
		LogManager.resetConfiguration();
		configure();
	}

	/**
	 * Ends logging for a context that stops; when no context is left, the appenders are closed.
	 */
	public synchronized void releaseForContext(String contextId) {
		contexts.remove(contextId);
		if (contexts.isEmpty()) {
			// Shutdown closes and removes the appenders. A context that starts later finds none
			// and configures again.
			LogManager.shutdown();
		}
	}

	private void configure() {
		URL url = Log4JController.class.getClassLoader().getResource(CONFIGURATION_FILE);
		if (url != null) {
			PropertyConfigurator.configure(url);
		} else {
			BasicConfigurator.configure();
		}
	}
}
