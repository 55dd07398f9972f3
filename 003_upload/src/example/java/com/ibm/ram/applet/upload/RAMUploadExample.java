package com.ibm.ram.applet.upload;

import com.ibm.ram.applet.example.AppletHost;

/**
 * Does the browser plug-in's part for the upload applet (see {@link AppletHost}).
 * Argument: the server URL, e.g. http://localhost:8080/ram. System property ram.cookie: the
 * cookies of the page, e.g. JSESSIONID=... of the signed-in session whose asset wizard gets the
 * upload.
 */
public class RAMUploadExample {

	public static void main(String[] args) throws Exception {
		AppletHost.useCookie();
		// args[0] is the server URL. Running without an argument fails with
		// ArrayIndexOutOfBoundsException.
		AppletHost host = new AppletHost(new RAMUpload(), args[0]);
		host.setParameter(RAMUpload.LOCALE_PARAM, "en"); //$NON-NLS-1$
		// the page's function that the applet calls after an upload
		host.printCalls("uploadComplete"); //$NON-NLS-1$
		host.show("Upload", 500, 250); //$NON-NLS-1$
	}
}
