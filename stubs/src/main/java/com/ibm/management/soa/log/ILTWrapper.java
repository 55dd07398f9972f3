/*
 * Stand-in for the Tivoli logging wrapper (com.ibm.management.soa.log.ILTWrapper), which has no
 * served package. It logs through java.util.logging: debug at FINE, entry and exit at FINER,
 * info at INFO with its message read from a resource bundle by key, exceptions at SEVERE.
 */
package com.ibm.management.soa.log;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ILTWrapper {

	private Logger logger;
	private String bundleName;

	/**
	 * @param name the logger's name
	 * @param bundleName the resource bundle that holds the messages info is given by key
	 */
	public ILTWrapper(String name, String bundleName) {
		this.logger = Logger.getLogger(name);
		this.bundleName = bundleName;
	}

	public void debug(String className, String method, String message) {
		logger.logp(Level.FINE, className, method, message);
	}

	/**
	 * Logs the bundle's message for key, with {0}... filled from params; an unknown key is logged
	 * as it is.
	 */
	public void info(String className, String method, String key, Object[] params) {
		String pattern = key;
		try {
			pattern = ResourceBundle.getBundle(bundleName, Locale.getDefault()).getString(key);
		} catch (MissingResourceException e) {
			// the key itself is logged
		}
		logger.logp(Level.INFO, className, method, MessageFormat.format(pattern, params));
	}

	public void exception(String className, String method, Throwable t) {
		logger.logp(Level.SEVERE, className, method, t.getLocalizedMessage(), t);
	}

	public void entry(String className, String method, Object[] params) {
		logger.entering(className, method, params);
	}

	public void exit(String className, String method, Object result) {
		logger.exiting(className, method, result);
	}
}
