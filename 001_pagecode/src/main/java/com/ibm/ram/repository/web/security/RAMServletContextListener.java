/*
 * Brings the web application's services up when the servlet context starts and releases them when
 * it stops. Startup runs on a background thread from ServerAccess and publishes a CountDownLatch
 * under CONTEXT_INITIALIZED_KEY, so other threads can wait until that thread finishes, whether it
 * succeeded or failed. In order, the thread sets up the cache, applies and watches log levels,
 * starts the Jazz context, deletes temp directories, starts the license manager and cleans up the
 * repository, checking shutDownStarted between steps. Shutdown sets that flag first, then stops
 * Jazz, the job servers, the license manager and the cache under a session handler and NDC for
 * WAR_ID.
 */
package com.ibm.ram.repository.web.security;

import com.ibm.ram.cache.Cache;
import com.ibm.ram.cache.NotificationManager;
import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.internal.common.bundles.AbstractMessages;
import com.ibm.ram.internal.common.bundles.StoredMessage;
import com.ibm.ram.jazz.DefaultGetContextData;
import com.ibm.ram.logging.Log4JController;
import com.ibm.ram.repository.configuration.ConfigurationManager;
import com.ibm.ram.repository.configuration.SimpleConfiguration;
import com.ibm.ram.repository.core.CoreMessages;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.core.RepositorySessionHandler;
import com.ibm.ram.repository.core.sdo.RAMSchemaAccess;
import com.ibm.ram.repository.jobs.server.JobServerManager;
import com.ibm.ram.repository.security.SecurityManager;
import com.ibm.ram.repository.storage.StorageAccess;
import com.ibm.ram.rtc.access.JazzClient;
import com.ibm.ram.was.ServerAccess;

import java.io.File;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class RAMServletContextListener implements ServletContextListener {
	
	private static class LoggerHolder {
		// logger is created lazily on first use
		static final Logger _instance = Logger.getLogger(RAMServletContextListener.class);
	}
	private static Logger getLOGGER() {
		return LoggerHolder._instance;
	}

	/**
	 * Key shared by the cache, notification manager, log4j context, session handler and NDC of
	 * this web application.
	 */
	public static final String WAR_ID = "web";
	
	public void contextDestroyed(ServletContextEvent arg0) {
		// Set before anything else so the startup thread, which polls this flag between steps,
		// stops before it starts services that this method is about to release.
		shutDownStarted = true;
		final int ndc = UtilitiesCommon.pushNDC(WAR_ID);
		RepositorySessionHandler s = RepositorySessionHandler.getRepositorySessionHandler(WAR_ID);
		s.startForThread();
		try {
			JazzClient.stopContext();
			// The manager is checked first, so shutdown never creates job servers just to stop
			// them.
			if (JobServerManager.isInstanceCreated()) {
				JobServerManager manager = JobServerManager.getInstance();
				manager.stopServers();
			}
			SecurityManager.releaseLicenseManager();
			
			destroyCache();
			
		} finally {
			// Runs even if a shutdown step throws, so the session handler is ended, the NDC popped
			// and the logging context released.
			s.endForThread();
			UtilitiesCommon.popNDC(ndc);
			Log4JController.INSTANCE.releaseForContext(WAR_ID);
		}
		
	}

	private void destroyCache() {
		// The notification manager is released before the cache for WAR_ID is removed.
		NotificationManager.getManager().releaseForContext();
		// clear out the cache. We are going down.
		Cache.removeCache(WAR_ID);
	}

	private void initializeCache() {
		NotificationManager.getManager().initializeForContext(WAR_ID);
		// create a new instance of a cache
		Cache webCache = new Cache();
		try {
			// If a cache already exists for WAR_ID, the exception is only logged and the existing
			// cache stays in place, so the new one is discarded.
			Cache.setCache(WAR_ID, webCache);
		} catch (Cache.CacheAlreadyExistsException e) {
			getLOGGER().error("", e); //$NON-NLS-1$
		}
	}

	public static final String CONTEXT_INITIALIZED_KEY =
		"com.ibm.ram.context.initialized"; //$NON-NLS-1$

	/**
	 * Volatile because contextDestroyed writes it on a container thread while the startup thread
	 * reads it.
	 */
	private volatile boolean shutDownStarted = false;
	
	public void contextInitialized(ServletContextEvent arg0) {
		Log4JController.INSTANCE.initializeForContext(WAR_ID);

		// Count of one, released in the thread's finally block, so waiters are freed after
		// success, failure or an early return.
		final CountDownLatch initialized = new CountDownLatch(1);
		// we need to make sure the latch is available to waiting threads immediately.
		// Note: this is spawning a thread and a root RepositorySessionHandler
		final ServletContext servletContext = arg0.getServletContext();
		// Stored before the thread is started, so any request that arrives meanwhile can find the
		// latch and wait on it.
		servletContext.setAttribute(CONTEXT_INITIALIZED_KEY, initialized);
		ServerAccess.INSTANCE.runThread(new Runnable() {

			public void run() {
				final long start = System.currentTimeMillis();
				RepositorySessionHandler s = null;
				final int ndc = UtilitiesCommon.pushNDC(WAR_ID);
				
				try {
					s = RepositorySessionHandler.getRepositorySessionHandler(WAR_ID);
					s.startForThread();
					getLOGGER().info("Starting initialization of context " + WAR_ID); //$NON-NLS-1$
					
					//
					// check on test fixes.
					//
					final File warbase = new File(servletContext.getRealPath("")); //$NON-NLS-1$
					ServerAccess.INSTANCE.getInstalledTestFixes(warbase);

					Collection<StoredMessage> errors =
							ServerAccess.INSTANCE.getInstalledTestFixesErrors(warbase);

					// Test fix errors are logged message by message, but startup still continues.
					if (!errors.isEmpty()) {
						Logger logger = RAMServletContextListener.getLOGGER();
						logger.error("Test fix installation had failed. Because of this Rational Asset Manager may not come up at all. Must fix these before continuing."); //$NON-NLS-1$
						for (StoredMessage error : errors) {
							for (String msg : AbstractMessages.formatStoredMessage(error)) {
								RAMServletContextListener.getLOGGER().error(msg);
							}
						}
					}
					
					// Returning here still runs the finally block, which releases the latch and
					// ends the session.
					if (shutDownStarted) {
						return;
					}

					//
					// get the cache going early
					//
					initializeCache();
					
					if (shutDownStarted) {
						return;
					}

					//
					// we are going to register an invalidation listener 
					// on the log levels and set them when we need to.
					//
					SimpleConfiguration logConfig = (SimpleConfiguration) ConfigurationManager.getInstance().getConfiguration("com.ibm.ram.logs"); //$NON-NLS-1$
					setLoggingLevels(logConfig.getProperty());
					// Whenever the log configuration is touched, the log4j context is
					// reinitialized and the levels from the current property are applied again.
					logConfig.addInvalidationListener(new SimpleConfiguration.ConfigurationInvalidationAdapter() {
						
						@Override
						protected void touched(Cache.ICacheEntry cacheEntry, boolean local) {
							Log4JController.INSTANCE.reinitializeForContext(WAR_ID);
							setLoggingLevels(this.getConfiguration().getProperty());
						}
					});
					
					if (shutDownStarted) {
						return;
					}
					
					//
					// start the jazz context
					//
					JazzClient.startContext(new DefaultGetContextData());

					if (shutDownStarted) {
						return;
					}
					
					//
					// tidy up any old temp directories
					//
					StorageAccess.deleteTempDirectory(null, false);
	
					if (shutDownStarted) {
						return;
					}
					//
					// start the license manager
					//
					SecurityManager.initializeLicenseManager();
	
					if (shutDownStarted) {
						return;
					}
					
					//
					// repository cleanup
					//
					RAMSchemaAccess repo = (RAMSchemaAccess) IRepositoryAccess.FACTORY.getInstance();
					repo.startupCleanup(null);
				} catch (IRepositoryAccess.RepositoryDown x) {
					// ignore
				} catch (Throwable t) {
					// Other failures are logged and added to the server's down list as a
					// serverdown message. RepositoryDown, by contrast, is swallowed without a
					// record.
					getLOGGER().error("Could not start the web servlet.", t); //$NON-NLS-1$
					StoredMessage msg = new StoredMessage(CoreMessages.class);
					msg.addMessage("serverdown.exception", new Object [] { t }); //$NON-NLS-1$
					ServerAccess.INSTANCE.getServerKaput().add(msg);
				} finally {
					initialized.countDown();
					getLOGGER().info("Ending initialization of context " + WAR_ID + //$NON-NLS-1$
							". It took " + (System.currentTimeMillis() - start) + " ms."); //$NON-NLS-1$ //$NON-NLS-2$
					// Null when getting the session handler threw, so there is nothing to end.
					if (s != null) {
						s.endForThread();
					}
					UtilitiesCommon.popNDC(ndc);
				}

			}
		});
		

	}
	
	/**
	 * Parses colon-separated name and level pairs. For example, "com.ibm.ram:DEBUG:org.x:null"
	 * sets com.ibm.ram to DEBUG and clears the level of org.x so it inherits from its parent.
	 */
	private void setLoggingLevels(String logLevels) {
		if (logLevels != null) {
			String[] levels = logLevels.split(":"); //$NON-NLS-1$
			// The i + 1 check drops a trailing name that has no level.
			for (int i = 0; i + 1 < levels.length; i = i + 2) {
				Logger logger = Logger.getLogger(levels[i]);
				if (logger != null) {
					String levelName = levels[i + 1];
					if ("null".equals(levelName)) { //$NON-NLS-1$
						logger.setLevel(null);
					} else {
						// Unknown level names map to null and leave the logger unchanged.
						Level level = Level.toLevel(levelName, null);
						if (level != null) {
							logger.setLevel(level);
						}
					}
				}
			}
		}
	}

}
