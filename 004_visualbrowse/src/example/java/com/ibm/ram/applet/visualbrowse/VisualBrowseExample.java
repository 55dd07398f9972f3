package com.ibm.ram.applet.visualbrowse;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

/**
 * Does the browser plug-in's part for the visual browse applet: a frame for it, the parameters of
 * its page (visualBrowse.faces?window=true), the page's window for its JavaScript calls, then
 * init() and start().
 * Argument: the server URL, e.g. http://localhost:8080/ram
 * The browser's session cookie, given as ram.cookie (e.g. -Dram.cookie=JSESSIONID=abc), goes with
 * the applet's requests, so that they run as the user signed in.
 */
public class VisualBrowseExample implements AppletStub, AppletContext {

	private final VisualBrowseApplet applet = new VisualBrowseApplet();
	private final Map<String, String> params = new HashMap<String, String>();
	private URL documentBase;
	private URL codeBase;

	public static void main(String[] args) throws Exception {
		final VisualBrowseExample host = new VisualBrowseExample();
		host.documentBase = new URL(args[0] + "/"); //$NON-NLS-1$
		String cookie = System.getProperty("ram.cookie"); //$NON-NLS-1$
		if (cookie != null) {
			CookieManager cookies = new CookieManager();
			cookies.put(host.documentBase.toURI(), Collections.singletonMap("Set-Cookie", //$NON-NLS-1$
					Collections.singletonList(cookie + "; Path=/"))); //$NON-NLS-1$
			CookieHandler.setDefault(cookies);
		}
		// the page serves the applet's jar from a folder of the web program; the applet's server is
		// the folder above
		host.codeBase = new URL(host.documentBase, "applets/"); //$NON-NLS-1$
		host.params.put(VisualBrowseApplet.LOCALE_PARAM, "en"); //$NON-NLS-1$
		host.params.put(VisualBrowseApplet.WINDOW_PARAM, "true"); //$NON-NLS-1$
		host.applet.setStub(host);
		// the page's function that the applet calls after opening asset details
		JSObject.getWindow(host.applet).setMember("showDetails", new JSObject.Function() { //$NON-NLS-1$
			public Object call(Object[] args) {
				System.out.println("showDetails()"); //$NON-NLS-1$
				return null;
			}
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JFrame frame = new JFrame("Visual browse"); //$NON-NLS-1$
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.addWindowListener(new WindowAdapter() {
					public void windowClosing(WindowEvent e) {
						host.applet.stop();
						host.applet.destroy();
					}
				});
				frame.add(host.applet);
				frame.setSize(1100, 750);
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
