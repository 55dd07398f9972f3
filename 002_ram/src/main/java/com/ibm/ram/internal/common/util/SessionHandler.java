package com.ibm.ram.internal.common.util;

import java.text.Collator;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This handler contains session data and methods to access this data.
 * This handler is used as a facade for the thread-based session data of this application.
 */
public class SessionHandler implements Cloneable {
	/**
	 * Returns ThreadLocal session data.  If the current thread has not had
	 * a SessionHandler established, a new SessionHandler is created and set.
	 * 
	 * @return SessionHandler object to represent the session data for this thread
	 */
	public static SessionHandler getSessionHandler() {
		/* Note: the method is not synchronized; the underlying thread storage
		 * is already per thread.
		 */
		SessionHandler s = primGetSessionHandler();
		// Lazily creates and installs a handler, so this method always returns a non-null handler
		// for the current thread.
		if (s == null) {
			setSessionHandler(s = new SessionHandler());
		}
		return s;
	}
	
	/**
	 * Notifies the thread that it is going to start a task that can leave thread data that must be cleaned up.
	 * Thread resources are used to store state data that must be removed before the underlying thread is
	 * given up.  The start/end mechanism for threads is callable if the user wants to 
	 * establish session data for the thread, do something with it, and then clean it up.
	 * 
	 * @return true once for the first start 
	 */
	public boolean startForThread() {
		// Make sure the local request variable is the current request in use by the thread
		SessionHandler s = primGetSessionHandler();
		// Counts only when this instance is the one installed on the calling thread. Other
		// instances always return false and leave their counter untouched.
		if (s == this) {
			// We are the local request, so see how many outstanding usages are out there.
			if (threadUsageCnt++ == 0) {
				// The first one so we should start the local data
				return true;
			}
		}
		return false;		// Not the first start
	}
	
	/**
	 * Notifies the thread that a task associated with a call to startForThread is complete.
	 * This method matches a previous call to startForThread.  Only the matching call for the
	 * first start performs the actual cleanup.
	 * 
	 * @return true once for the outermost thread invocation
	 */
	public boolean endForThread() {
		// Make sure the local request is the current request in use by the thread
		SessionHandler s = primGetSessionHandler();
		// Nested start/end pairs balance the counter. Only the end that brings it to zero clears
		// the thread's handler. Unmatched extra ends are clamped at zero.
		if (s == this) {
			// We are the local request, so see how many outstanding usages are out there.
			if (--threadUsageCnt <= 0) {
				// The last one so we should remove the local data
				threadUsageCnt = 0;	// Avoid negative numbers
				return removeSession();
			}
		}
		return false;		// Nothing to do, not the matching one
	}
	
	protected static SessionHandler primGetSessionHandler() {
		return threadSessionData.get();
	}
	
	protected static void setSessionHandler(SessionHandler s) {
		threadSessionData.set(s);
	}
	
	/**
	 * Each thread sees its own value, so the counter and fields are used by one thread at a time
	 * while installed.
	 */
	private static ThreadLocal<SessionHandler> threadSessionData = new ThreadLocal<SessionHandler>();

	// Data items
	private transient int threadUsageCnt;
	protected java.util.Locale locale;
	protected java.util.TimeZone timezone;

	/**
	 * Creates an empty SessionHandler.
	 */
	protected SessionHandler() {
	}
	
	/**
	 * Creates a SessionHandler from the data of another SessionHandler.
	 * 
	 * @param fromHandler
	 *            SessionHandler object to use as the data initializer
	 */
	protected SessionHandler(SessionHandler fromHandler ) {
		// Only the locale is copied. The time zone stays null, and the usage counter starts at
		// zero.
		this.locale = fromHandler.locale;
	}
	
	/**
	 * Removes the thread-based data associated with this thread.
	 * Derived classes must still perform an "endForThread" to properly remove the thread 
	 * based data.
	 * 
	 * @return true if the data was removed
	 */
	public boolean removeSession() {
		// Clears the thread slot only if this instance is the installed one, so a stale handler
		// cannot remove a newer one.
		if (primGetSessionHandler() == this) {
			setSessionHandler(null);
			return true;
		}
		// Another handler is attached to this thread, nothing to remove.
		return false;
	}

	/**
	 * Makes a copy of this SessionHandler, such that the new SessionHandler has
	 * the same data characteristics.
	 * @return Object pointer to cloned SessionHandler
	 * @throws CloneNotSupportedException 
	 */
	public Object clone() throws CloneNotSupportedException {
		SessionHandler s = (SessionHandler) super.clone();
		// The field copy from super.clone would carry over the original's usage count, so it is
		// reset to zero here.
		s.threadUsageCnt = 0;		// The cloned instance is not attached to a thread at first
		return s;
	}
	
	/**
	 * Sets the per thread Locale.
	 * 
	 * @param locale
	 *            the locale to set
	 * @return Locale old locale (possibly null)
	 */
	public java.util.Locale setLocale(java.util.Locale locale) {
		Locale old = this.locale;
		this.locale = locale;
		return old;
	}
	
	/**
	 * Returns the per thread Locale.  If a Locale has not been established, the default Locale is
	 * returned.
	 * 
	 * @return Locale
	 */
	public java.util.Locale getLocale() {
		return (locale != null) ? locale : Locale.getDefault();
	}
	
	/**
	 * Gets a collator to be used in language specific, case insensitive sorting
	 * of strings.  The collator is based on the SessionHandler Locale setting. 
	 *  
	 * @return Collator
	 */
	public Collator getIgnoreCaseCollator() {
		// A new Collator is created on each call, using the session locale, or the default locale
		// if none is set.
		Collator c = Collator.getInstance(getLocale());
		// PRIMARY strength compares base letters only, so case and accent differences compare as
		// equal.
		c.setStrength(Collator.PRIMARY);
		return c;
	}
	

	/**
	 * Clears the per thread Locale.
	 * 
	 * @return Locale old locale (possibly null)
	 */
	public java.util.Locale resetLocale() {
		return this.setLocale(null);
	}

	/**
	 * Sets the per thread TimeZone.
	 * 
	 * @param timezone
	 *            the TimeZone to set
	 * @return TimeZone old TimeZone (possibly null)
	 */
	public java.util.TimeZone setTimeZone(java.util.TimeZone timezone) {
		TimeZone old = this.timezone;
		this.timezone = timezone;
		return old;
	}
	
	/**
	 * Returns the per thread TimeZone.  If a TimeZone has not been established, the default TimeZone is
	 * returned.
	 * 
	 * @return TimeZone
	 */
	public java.util.TimeZone getTimeZone() {
		return (timezone != null) ? timezone : TimeZone.getDefault();
	}
	

	/**
	 * Clears the per thread TimeZone.
	 * 
	 * @return TimeZone old TimeZone (possibly null)
	 */
	public java.util.TimeZone resetTimeZone() {
		return this.setTimeZone(null);
	}

}
