package com.ibm.ram.applet.upload;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

/**
 * Does the browser plug-in's part for the upload applet: a frame for it, its page's parameters,
 * the page's window for its JavaScript calls, the page's cookies on the applet's requests, then
 * init() and start().
 * Argument: the server URL, e.g. http://localhost:8080/ram. System property ram.cookie: the
 * cookies of the page, e.g. JSESSIONID=... of the signed-in session whose asset wizard gets the
 * upload.
 */
public class RAMUploadExample implements AppletStub, AppletContext {

	private final RAMUpload applet = new RAMUpload();
	private final Map<String, String> params = new HashMap<String, String>();
	private URL documentBase;
	private URL codeBase;

	public static void main(String[] args) throws Exception {
		final RAMUploadExample host = new RAMUploadExample();
		host.documentBase = new URL(args[0] + "/"); //$NON-NLS-1$
		// the page serves the applet's jar from a folder of the web program, which the applet
		// leaves with "../" to reach uploadZip/
		host.codeBase = new URL(host.documentBase, "applets/"); //$NON-NLS-1$
		host.params.put(RAMUpload.LOCALE_PARAM, "en"); //$NON-NLS-1$
		// the browser sends the page's cookies (its session) with the applet's requests
		final String cookie = System.getProperty("ram.cookie"); //$NON-NLS-1$
		if (cookie != null) {
			CookieHandler.setDefault(new CookieHandler() {
				public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) {
					return Collections.singletonMap("Cookie", Collections.singletonList(cookie)); //$NON-NLS-1$
				}

				public void put(URI uri, Map<String, List<String>> headers) {
				}
			});
		}
		host.applet.setStub(host);
		// the page's function that the applet calls after an upload
		JSObject.getWindow(host.applet).setMember("uploadComplete", new JSObject.Function() { //$NON-NLS-1$
			public Object call(Object[] args) {
				System.out.println("uploadComplete()"); //$NON-NLS-1$
				return null;
			}
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JFrame frame = new JFrame("Upload"); //$NON-NLS-1$
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.addWindowListener(new WindowAdapter() {
					public void windowClosing(WindowEvent e) {
						host.applet.stop();
						host.applet.destroy();
					}
				});
				frame.add(host.applet);
				frame.setSize(500, 250);
				frame.setVisible(true);
			}
		});
		host.applet.init();
		host.applet.start();
		host.applet.validate();
	}

	// AppletStub

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return documentBase;
	}

	public URL getCodeBase() {
		return codeBase;
	}

	public String getParameter(String name) {
		return params.get(name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
	}

	// AppletContext

	public AudioClip getAudioClip(URL url) {
		return null;
	}

	public Image getImage(URL url) {
		return null;
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.enumeration(Collections.<Applet> singletonList(applet));
	}

	public void showDocument(URL url) {
		System.out.println("showDocument " + url); //$NON-NLS-1$
	}

	public void showDocument(URL url, String target) {
		System.out.println("showDocument " + url + " " + target); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public void showStatus(String status) {
		System.out.println(status);
	}

	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return null;
	}
}
