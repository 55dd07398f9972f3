package com.ibm.ram.was;

import com.ibm.ram.internal.common.bundles.StoredMessage;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the web program needs from the application server it runs in. The program is written for
 * WebSphere but runs here in a plain servlet container, so the WebSphere parts answer as "not
 * WebSphere": no test fixes (WebSphere-installed fixes of the program) are installed.
 */
public class ServerAccess {

	/**
	 * The only instance, because the constructor is private.
	 */
	public static final ServerAccess INSTANCE = new ServerAccess();

	/**
	 * Why the server cannot serve; empty while it is healthy.
	 */
	private final Collection<StoredMessage> serverKaput = new CopyOnWriteArrayList<StoredMessage>();

	private ServerAccess() {
	}

	/**
	 * Runs the task on a new background thread.
	 */
	public void runThread(Runnable task) {
		Thread thread = new Thread(task, "RAM background task"); //$NON-NLS-1$
		// As a daemon the task does not keep the JVM from exiting, and nothing waits for it to
		// finish.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * @return false: the program does not run in WebSphere here.
	 */
	public boolean isWebsphereRunning() {
		return false;
	}

	/**
	 * @return false: the web program runs on one server, not in a cluster
	 */
	public boolean isNetworkEnvironment() {
		return false;
	}

	/**
	 * @return the name of the machine the server runs on
	 */
	public String getNodeName() {
		try {
			// Falls back to "localhost" when the local host name cannot be resolved.
			return java.net.InetAddress.getLocalHost().getHostName();
		} catch (java.net.UnknownHostException e) {
			return "localhost"; //$NON-NLS-1$
		}
	}

	/**
	 * @return the name the server is known by: the name of the machine, as there is one server
	 */
	public String getFullServerName() {
		return getNodeName();
	}

	/**
	 * @return the version of WebSphere the program runs in: none here, so null
	 */
	public String getServerVersion() {
		return null;
	}

	/**
	 * @param warbase the folder of the deployed web program
	 * @return the names of the test fixes installed in the web program: none, as test fixes are
	 *         installed through WebSphere.
	 */
	public Collection<String> getInstalledTestFixes(File warbase) {
		return Collections.emptyList();
	}

	/**
	 * @param warbase the folder of the deployed web program
	 * @return the errors found checking the installed test fixes: none, as there are none.
	 */
	public Collection<StoredMessage> getInstalledTestFixesErrors(File warbase) {
		return Collections.emptyList();
	}

	/**
	 * @return the modifiable list of reasons why the server is down; the web program refuses pages
	 *         while it is not empty.
	 */
	public Collection<StoredMessage> getServerKaput() {
		// This returns the live collection, not a copy. Being copy-on-write, it can be iterated
		// while other threads add or remove reasons; each iteration sees a snapshot.
		return serverKaput;
	}
}
