package com.ibm.ram.applet.example;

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
 * Does the browser plug-in's part for an applet of the web program: its page's parameters, the page's
 * cookies on the applet's requests, the page's window for its JavaScript calls, a frame, then init() and
 * start(). The page is the web program's root; the applet's jar is served from its folder applets/, which
 * the applets leave with "../" to reach the web program.
 */
public class AppletHost implements AppletStub, AppletContext {

	private final Applet applet;
	private final Map<String, String> params = new HashMap<String, String>();
	private final URL documentBase;
	private final URL codeBase;

	/**
	 * @param server the web program's URL, e.g. http://localhost:8080/ram
	 */
	public AppletHost(Applet applet, String server) throws Exception {
		this.applet = applet;
		documentBase = new URL(server + "/"); //$NON-NLS-1$
		codeBase = new URL(documentBase, "applets/"); //$NON-NLS-1$
		applet.setStub(this);
	}

	public void setParameter(String name, String value) {
		params.put(name, value);
	}

	/**
	 * The browser sends the page's cookies (its session) with the applet's requests: those given as the
	 * system property ram.cookie, e.g. JSESSIONID=... of a signed-in session.
	 */
	public static void useCookie() {
		final String cookie = System.getProperty("ram.cookie"); //$NON-NLS-1$
		if (cookie != null) {
			// Installed only when ram.cookie is given. It sends the same cookie to every URI.
			CookieHandler.setDefault(new CookieHandler() {
				public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) {
					return Collections.singletonMap("Cookie", Collections.singletonList(cookie)); //$NON-NLS-1$
				}

				// Cookies the server sets are dropped, so the requests keep the given session.
				public void put(URI uri, Map<String, List<String>> headers) {
				}
			});
		}
	}

	/**
	 * The page's JavaScript function of the name, which only prints its call.
	 */
	public void printCalls(final String function) {
		JSObject.getWindow(applet).setMember(function, new JSObject.Function() {
			public Object call(Object[] args) {
				System.out.println(function + "()"); //$NON-NLS-1$
				return null;
			}
		});
	}

	/**
	 * Shows the applet in a frame of the size, then starts it.
	 */
	public void show(final String title, final int width, final int height) throws Exception {
		// The frame is built and shown on the event thread. invokeAndWait returns only after that,
		// so init() and start() run on an applet that is already in a visible frame.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JFrame frame = new JFrame(title);
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.addWindowListener(new WindowAdapter() {
					public void windowClosing(WindowEvent e) {
						// Closing the window stops and destroys the applet before the frame's
						// EXIT_ON_CLOSE ends the program.
						applet.stop();
						applet.destroy();
					}
				});
				frame.add(applet);
				frame.setSize(width, height);
				frame.setVisible(true);
			}
		});
		applet.init();
		applet.start();
		applet.validate();
	}

	// AppletStub

	public boolean isActive() {
		// There is no page to leave, so the applet is always active.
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

	/**
	 * Resize requests are ignored; the frame's size stands.
	 */
	public void appletResize(int width, int height) {
	}

	// AppletContext

	public AudioClip getAudioClip(URL url) {
		// No audio, images, streams or other applets are provided. getStreamKeys returns null, not
		// an empty iterator.
		return null;
	}

	public Image getImage(URL url) {
		return null;
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.enumeration(Collections.singletonList(applet));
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
