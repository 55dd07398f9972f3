/*
 * Launches a build of a named Build Forge project through the services client API and reports
 * where to find it. A caller sets the project name, host URL, user ID and password, then calls
 * run. run checks all four, opens and authenticates a connection, looks up the project and rejects
 * a library project. It then fires the build and keeps its UUID and tag for getBuildUID,
 * getBuildTag and getJobURL. The connection, project and environment are each looked up once and
 * cached in fields, so setEnvValue can run before run and opens the connection itself.
 */
package com.ibm.ram.buildforge.policy;

import com.buildforge.services.client.api.APIClientConnection;
import com.buildforge.services.client.dbo.Build;
import com.buildforge.services.client.dbo.Environment;
import com.buildforge.services.client.dbo.EnvironmentEntry;
import com.buildforge.services.client.dbo.Project;
import com.buildforge.services.common.ServiceException;
import com.ibm.ram.buildforge.policy.bundles.Messages;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class ProjectLauncher {

	/**
	 * The logger is static and shared, so its FileHandler is added only by the first
	 * ProjectLauncher.
	 */
	private final static Logger logger = Logger.getLogger(ProjectLauncher.class.getCanonicalName());
	/**
	 * Guarded by the logger's monitor in initLogging; once it is true, later instances skip
	 * creating another FileHandler.
	 */
	private static boolean fileHandlerAdded = false;
	private static final String JOB_URL = "/fullcontrol/index.php?mod=jobs&action=build.bom&bf_id=";
	
	/**
	 * Filled once by getLocalInfo and reused by later calls.
	 */
	private String _localhost = null;
	private String _localIPAddress = null;
	/**
	 * Cached after the first successful lookup by getProject or getEnv and never reset, so
	 * changing launchProject afterwards does not change them.
	 */
	private Project project = null;
	private Environment env = null;
	
	private boolean debug = false;
	/**
	 * Created and authenticated once by getConnection, then shared by every later lookup and build
	 * request.
	 */
	private APIClientConnection conn = null;
	private URL hostUrl = null;
	private String uid;
	private String pwd;
	private String launchProject = null;
	private String logFileName = ProjectLauncher.class.getName() + ".txt"; //$NON-NLS-1$
	/**
	 * Copied from the fired Build by fireProject, so it stays null until run succeeds.
	 */
	private String buildUID = null;
	private String buildTag = null;
	public String getBuildUID() {
		return buildUID;
	}

	public ProjectLauncher() {
		initLogging();
	}
	
	/**
	 * A FileHandler on logFileName is opened once per process, and the formatter of the parent
	 * logger's first handler is replaced, which changes output for every logger using that
	 * handler.
	 */
	private void initLogging() {
		
		try {
			Formatter simple = new SimpleFormatter();
			// Locking the shared logger makes the check and set of fileHandlerAdded one step, so
			// two launchers constructed at once cannot both add a FileHandler.
			synchronized (logger) {
				if (!fileHandlerAdded) {
					FileHandler fh = new FileHandler(logFileName);
					fh.setFormatter(simple);
					logger.addHandler(fh);
					fileHandlerAdded = true;
				}
			}
			Formatter _formatter = new ProjectLauncherLogFormatter();
			
			Logger lgr = logger.getParent();
		
			Handler[] handles = lgr.getHandlers();
			if (handles.length > 0 && handles[0] != null) {
				handles[0].setFormatter(_formatter);
			}
			// Level.ALL lets every message past the logger itself; each handler still applies its
			// own level.
			logger.setLevel(Level.ALL);
			logger.info(Messages.getString("ProjectLauncher.0"));
		} 
		catch (SecurityException e) {
			// A failure to open the log file is only logged, so construction still completes.
			handleException(e);
		} 
		catch (IOException e) {
			handleException(e);
		}
	}

	/**
	 * Writes the level name, a space and the formatted message on one line. If a throwable is
	 * attached, its localized message follows, then each stack frame indented by a tab.
	 */
	public class ProjectLauncherLogFormatter extends SimpleFormatter {

		/* (non-Javadoc)
		 * @see java.util.logging.SimpleFormatter#format(java.util.logging.LogRecord)
		 */
		@Override
		public String format(LogRecord record) {
			System.out.flush();
			StringBuffer sb = new StringBuffer();

			sb.append(record.getLevel().getName());
			sb.append(" "); //$NON-NLS-1$
			sb.append(formatMessage(record));
			sb.append("\n");

			Throwable t = record.getThrown();
			if (t != null) {
				sb.append(t.getLocalizedMessage() + "\n"); //$NON-NLS-1$

				StackTraceElement[] stack = t.getStackTrace();
				for (int i = 0; i < stack.length; i++) {
					sb.append("\t" + stack[i].toString() + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			return sb.toString();
		}

	}
	
	/**
	 * Logs at WARNING with the throwable attached; callers other than initLogging rethrow
	 * afterwards.
	 */
	private static void handleException(Throwable e) {
		logger.log(Level.WARNING, Messages.getString("ProjectLauncher.1"), e); //$NON-NLS-1$
	}
	

	/**
	 * Checks the project name, host URL, user ID and password in that order. The first one still
	 * null is logged as severe and thrown as IllegalStateException; an empty string passes.
	 */
	private void validateArgs() {
		if (this.launchProject == null) {
			String msg = Messages.getString("ProjectLauncher.4");
			logger.severe(msg);
			throw new IllegalStateException(msg);
		}
		if (this.hostUrl == null) {
			String msg = Messages.getString("ProjectLauncher.5");
			logger.severe(msg);
			throw new IllegalStateException(msg);
		}
		if (this.uid == null) {
			String msg = Messages.getString("ProjectLauncher.6");
			logger.severe(msg);
			throw new IllegalStateException(msg);
		}
		if (this.pwd == null) {
			String msg = Messages.getString("ProjectLauncher.7");
			logger.severe(msg);
			throw new IllegalStateException(msg);
		}
	}
	
	/**
	 * validateArgs throws before any network use, and getConnection throws rather than leave conn
	 * null. A normal return therefore means a build was fired and its UUID and tag are stored.
	 */
	public void run() throws IOException, ServiceException {
		validateArgs();
		this.getConnection();
		if (null != this.conn) {
			if (null != this.launchProject) {
				fireProject(launchProject);
			} else {
				logger.warning(Messages.getString("ProjectLauncher.8")); //$NON-NLS-1$
			}
		}
	}

	/**
	 * A library project cannot be launched and raises IllegalStateException; a missing project has
	 * already raised one in getProject, so the else branch is not reached.
	 */
	private void fireProject(String projectName)  throws IOException, ServiceException {
		Project proj = this.getProject();
		if (null != proj) {
			if( proj.isLibrary() ) {
				String msg = MessageFormat.format(Messages.getString("ProjectLauncher.9"), projectName);
				logger.severe(msg);
				throw new IllegalStateException(msg);
			}
			Build b = launchProject(proj);
			if (debug) {
				logger.info(Messages.getString("ProjectLauncher.2")); //$NON-NLS-1$
				if (b != null) {
					logger.info(MessageFormat.format(Messages.getString("ProjectLauncher.11"),
							  b.getTag())); //$NON-NLS-1$
				} else {
					logger.warning(Messages.getString("ProjectLauncher.12"));
				}
			}
			// These values feed getBuildUID, getBuildTag and getJobURL.
			this.buildUID = b.getUuid();
			this.buildTag = b.getTag();
		} else {
			logger.severe( MessageFormat.format( Messages.getString("ProjectLauncher.13"), projectName ) ); //$NON-NLS-1$
			Runtime.getRuntime().exit(-1);
		}
	}

	/**
	 * Sets each field only while it is null, so repeated calls reuse the first answer. A lookup
	 * failure is logged and rethrown.
	 */
	public void getLocalInfo() throws UnknownHostException {
		try {
	
			InetAddress thisComputer = InetAddress.getLocalHost();
	
			if (_localhost == null) {
				this._localhost = thisComputer.getHostName();
				if (debug) {
					logger.info("_localhost = " + this._localhost); //$NON-NLS-1$
				}
			}
	
			// Build the dotted-decimal form of the local address
			if (_localIPAddress == null) {
				byte[] address = thisComputer.getAddress();
				StringBuffer buf = new StringBuffer();
				for (int i = 0; i < address.length; i++) {
					// Java bytes are signed, so a negative byte gets 256 added: -64 becomes 192.
					int unsignedByte = address[i];
					if (address[i] < 0) {
						unsignedByte = address[i] + 256;
					}
					buf.append(unsignedByte + "."); //$NON-NLS-1$
				}
				// Drops the trailing dot, so a four-byte address ends with three separators.
				buf.deleteCharAt(buf.length() - 1);
				
				this._localIPAddress = buf.toString();
				if (debug) {
					logger.info(MessageFormat.format(Messages.getString("ProjectLauncher.3"), _localIPAddress)); //$NON-NLS-1$
				}
			}
		} catch (UnknownHostException e) {
			handleException(e);
			throw e;
		}
	}

	/**
	 * Builds the connection from the URL's host and, when given, its port, then logs in with the
	 * stored user ID and password. An IOException or ServiceException is logged and rethrown.
	 */
	private APIClientConnection getConnection() throws IOException, ServiceException {
		if (conn == null) {
			try {
				// getPort is null when hostUrl names no port, and the connection then uses the
				// default port.
				Integer port = getPort();
				if (port == null) {
					conn = new APIClientConnection(getHostName());
				} else {
					if( debug ) {
						logger.info( MessageFormat.format( Messages.getString("ProjectLauncher.10"), port ) ); //$NON-NLS-1$
					}
					
					conn = new APIClientConnection(getHostName(), port);
				}
	
				if (conn != null) {
					conn.authUser(getUid(), getPwd());
				}
				if (debug) {
					logger.info(Messages.getString("ProjectLauncher.14")); //$NON-NLS-1$
				}
			} catch (IOException e) {
				handleException(e);
				throw e;
			} catch (ServiceException e) {
				handleException(e);
				throw e;
			}
		}
		return conn;
	}

	/**
	 * Returns only the host part of hostUrl, without scheme, port or path, or null when no URL is
	 * set.
	 */
	private String getHostName() {
		if (getHostUrl() != null) {
			return getHostUrl().getHost();
		}
		return null;
	}

	/**
	 * Fires one build of the project, by its UUID, on the already open connection and returns the
	 * Build the server gives back.
	 */
	private Build launchProject(Project p) throws IOException, ServiceException {
		Build b = null;
		try {
			Build.Request buildRequest = new Build.Request(conn, p.getUuid());
			buildRequest.setLevel(6);
			if (debug) {
				logger.info(Messages.getString("ProjectLauncher.15")); //$NON-NLS-1$
			}
			b = Build.fire(buildRequest);
			if (debug) {
				logger.info(Messages.getString("ProjectLauncher.16")); //$NON-NLS-1$
			}
		} catch (IOException e) {
			handleException(e);
			throw e;
		} catch (ServiceException e) {
			handleException(e);
			throw e;
		}
	
		return (b);
	}

	/**
	 * Opens the connection through getConnection when needed. An unknown name throws
	 * IllegalStateException, which passes through because the catch clauses take only the checked
	 * exceptions.
	 */
	protected Project getProject() throws ServiceException, IOException {

		if (project == null) {
			try {
				if (debug) {
					logger.info( MessageFormat.format( Messages.getString("ProjectLauncher.17"), launchProject )); //$NON-NLS-1$
				}
	
				project = Project.findByName(getConnection(), launchProject);
				if (project == null) {
					String msg = MessageFormat.format(Messages.getString("ProjectLauncher.22"), launchProject); //$NON-NLS-1$
					logger.warning(msg);
					throw new IllegalStateException(msg);
				}
			} catch (IOException e) {
				handleException(e);
				throw e;
			} catch (ServiceException e) {
				handleException(e);
				throw e;
			}
		}
		return project;
	}

	/**
	 * Returns null without error when the project has no environment UUID. A UUID that matches no
	 * environment throws IllegalStateException.
	 */
	protected Environment getEnv() throws ServiceException, IOException {
		if (env == null) {
			Project p = getProject();
			String envId = p.getEnvironmentUuid();
			if (envId != null) {
				// getProject above has already opened conn, which findEnvGroup uses directly.
				env = findEnvGroup(envId);
				if (env == null) {
					String msg = MessageFormat.format(Messages.getString("ProjectLauncher.23"), envId); //$NON-NLS-1$
					logger.warning(msg);
					throw new IllegalStateException(msg);
				}
			}
		}
		return env;
	}

	/**
	 * Only changes an entry that already exists in the project's environment. A missing
	 * environment or key throws IllegalStateException, and update sends the new value to the
	 * server.
	 */
	protected void setEnvValue(String key, String val)
			throws ServiceException, IOException {
		
		Environment e = getEnv();
		if (e != null) {
			EnvironmentEntry entry = e.getEntry(key);
			if (entry == null) {
				String msg = MessageFormat
						.format(Messages.getString("ProjectLauncher.24"), key, e.getName()); //$NON-NLS-1$
				logger.warning(msg);
				throw new IllegalStateException(msg);
			}
			entry.setParameterValue(val);
			// An update failure becomes an IllegalStateException carrying only a message, without
			// the original exception.
			try {
				entry.update();
			} catch (IOException e1) {
				String msg = MessageFormat.format(Messages.getString("ProjectLauncher.26"), key); //$NON-NLS-1$
				logger.warning(msg);
				throw new IllegalStateException(msg);
			} catch (ServiceException e1) {
				String msg = MessageFormat.format(Messages.getString("ProjectLauncher.26"), key); //$NON-NLS-1$
				logger.warning(msg);
				throw new IllegalStateException(msg);
			}
		} else {
			String msg = MessageFormat
					.format(Messages.getString("ProjectLauncher.23"), key); //$NON-NLS-1$
			logger.warning(msg);
			throw new IllegalStateException(msg);			
		}
	}

	/**
	 * Looks the argument up as an environment UUID and stores the result in env as well as
	 * returning it. The result is null when nothing matches.
	 */
	private Environment findEnvGroup(String envGroupName) throws ServiceException, IOException {
		try {
			if (debug) {
				logger.info(MessageFormat.format(Messages.getString("ProjectLauncher.18"), envGroupName));  //$NON-NLS-1$
			}
			env = Environment.findByUuid(conn, envGroupName);
			if (env == null) {
				if (debug) {
					logger.info(MessageFormat.format(Messages.getString("ProjectLauncher.19"), envGroupName)); //$NON-NLS-1$
				}
			}
		} catch (IOException e) {
			handleException(e);
			throw e;
		} catch (ServiceException e) {
			handleException(e);
			throw e;
		}

		return env;
	}

	public URL getHostUrl() {
		return hostUrl;
	}

	public void setHostUrl(URL hostUrl) {
		this.hostUrl = hostUrl;
	}

	/**
	 * URL.getPort gives -1 when the URL names no port, and this method maps that to null. A URL
	 * ending in ":8080" gives 8080.
	 */
	public Integer getPort() {
		if (getHostUrl() != null && getHostUrl().getPort() != -1) {
			return new Integer(getHostUrl().getPort());
		}
		return null;
	}
	
	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getLaunchProject() {
		return launchProject;
	}

	public void setLaunchProject(String launchProject) {
		this.launchProject = launchProject;
	}

	public String getBuildTag() {
		return buildTag;
	}

	/**
	 * Meaningful only after run has stored buildUID. The host URL's full string form, including
	 * any path, comes first.
	 */
	public String getJobURL() {
		return getHostUrl() + JOB_URL + getBuildUID();
	}
	
}
