package com.ibm.ram.applet.visualbrowse;

import com.ibm.ram.applet.example.AppletHost;

/**
 * Does the browser plug-in's part for the visual browse applet, with the parameters of its page
 * (visualBrowse.faces?window=true) (see {@link AppletHost}).
 * Argument: the server URL, e.g. http://localhost:8080/ram
 * The browser's session cookie, given as ram.cookie (e.g. -Dram.cookie=JSESSIONID=abc), goes with
 * the applet's requests, so that they run as the user signed in.
 */
public class VisualBrowseExample {

	public static void main(String[] args) throws Exception {
		AppletHost.useCookie();
		// The server URL argument is required. Without it, main fails before anything is shown.
		AppletHost host = new AppletHost(new VisualBrowseApplet(), args[0]);
		host.setParameter(VisualBrowseApplet.LOCALE_PARAM, "en"); //$NON-NLS-1$
		// With window true, the applet opens details in "primaryWindow" and calls showDetails,
		// which printCalls then reports.
		host.setParameter(VisualBrowseApplet.WINDOW_PARAM, "true"); //$NON-NLS-1$
		// the page's function that the applet calls after opening asset details
		host.printCalls("showDetails"); //$NON-NLS-1$
		host.show("Visual browse", 1100, 750); //$NON-NLS-1$
	}
}
