package com.ibm.ram.common.data.exception;

import org.apache.log4j.Logger;

/**
 * Asset manager runtime exceptions.
 * @see {@link AssetException}
 */
public class RAMRuntimeException extends RuntimeException {

	/**
	 * One static logger is shared by all instances and is used whenever a constructor logs the
	 * exception.
	 */
	private static Logger logger = Logger.getLogger(RAMRuntimeException.class);
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 */
	public RAMRuntimeException() {
		super();
	}	
	
	/**
	 * Constructor.
	 * 
	 * @param message
	 *            String
	 */
	public RAMRuntimeException(String message) {
		this(message, false);
	}

	/**
	 * Constructor.
	 * 
	 * @param message
	 *            String
	 * @param suppressTrace
	 *            is {@code true} if the exception should not be logged.
	 */
	public RAMRuntimeException(String message, boolean suppressTrace) {
		super(message);
		if (!suppressTrace) {
			punchTrace();
		}
	}	
	
	/**
	 * Constructor.
	 * 
	 * @param cause
	 *            the cause.
	 */
	public RAMRuntimeException(Throwable cause) {
		this(cause, false);
	}

	/**
	 * Constructor.
	 * 
	 * @param cause
	 *            the cause.
	 * @param suppressTrace
	 *            is {@code true} if the exception should not be logged.
	 */
	public RAMRuntimeException(Throwable cause, boolean suppressTrace) {
		super(cause);
		if (!suppressTrace) {
			punchTrace();
		}
	}
	
	/**
	 * Constructor.
	 * 
	 * @param message
	 *            the message
	 * @param cause
	 *            the cause
	 */
	public RAMRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

    /**
     * Passes the exception itself as the throwable so the log shows the full stack trace at
     * construction time.
     */
    private void punchTrace() {
    	logger.error("RAM Runtime Exception.", this); //$NON-NLS-1$
    }
}
