package com.ibm.ram.applet.lifecycle.example;

import com.ibm.ram.applet.lifecycle.LifecycleApplet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;

import javax.swing.JButton;
import javax.swing.JFrame;

import netscape.javascript.JSObject;

/**
 * Does the browser plug-in's part for the lifecycle applet: a frame, the applet's stub and
 * context, the page's window with the JavaScript functions the applet calls, then init() and
 * start(). The applet shows the lifecycle of lifecycle.json (three states, two transitions), or the
 * one saved on the server under the identifier given as ram.lifecycle.id, passed URL-encoded as the
 * visualLifecycle parameter. The Save button saves it to the server (as the page's does); the user
 * and password given as ram.user and ram.password answer the server's sign-in.
 * <p>
 * Usage: java [-Dram.user=admin -Dram.password=admin] [-Dram.lifecycle.id=example]
 * LifecycleAppletExample [server URL, e.g. http://localhost:8080/ram]
 */
public class LifecycleAppletExample implements AppletStub, AppletContext {

	private final Map<String, String> params = new HashMap<String, String>();

	private final URL codeBase;

	private final Applet applet;

	/**
	 * Only main() builds a host, with the applet and its code base.
	 */
	private LifecycleAppletExample(Applet applet, URL codeBase) {
		this.applet = applet;
		this.codeBase = codeBase;
	}

	public static void main(String[] args) throws Exception {
		String server = args.length > 0 ? args[0] : "http://localhost:8080/ram"; //$NON-NLS-1$
		// the applet's server is the folder above its code base, as for a jar in <server>/applets/
		final LifecycleApplet applet = new LifecycleApplet();
		// The code base is <server>/applets/, and the document base is the same URL.
		LifecycleAppletExample host = new LifecycleAppletExample(applet, new URL(server + "/applets/")); //$NON-NLS-1$

		// the browser's part of the sign-in: it answers the server's BASIC challenge
		final String user = System.getProperty("ram.user"); //$NON-NLS-1$
		if (user != null) {
			// Installed only when ram.user is given; a missing ram.password gives an empty
			// password.
			Authenticator.setDefault(new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(user, System.getProperty("ram.password", "").toCharArray()); //$NON-NLS-1$ //$NON-NLS-2$
				}
			});
		}

		String id = System.getProperty("ram.lifecycle.id"); //$NON-NLS-1$
		// Without an id, the lifecycle.json next to this class is used. With an id, it is fetched
		// from the server with the id URL-encoded.
		InputStream in = (id == null) ? LifecycleAppletExample.class.getResourceAsStream("lifecycle.json") //$NON-NLS-1$
				: new URL(server + "/visual/lifecycle?id=" + URLEncoder.encode(id, "UTF-8")).openStream(); //$NON-NLS-1$ //$NON-NLS-2$
		// The delimiter "\A" makes the whole stream one token. An empty stream makes next() throw
		// NoSuchElementException.
		String json = new Scanner(in, "UTF-8").useDelimiter("\\A").next(); //$NON-NLS-1$ //$NON-NLS-2$
		// the server's reply is URL-encoded already
		host.params.put("visualLifecycle", (id == null) ? URLEncoder.encode(json, "UTF-8") : json); //$NON-NLS-1$ //$NON-NLS-2$
		host.params.put(LifecycleApplet.LOCALE_PARAM, "en"); //$NON-NLS-1$
		host.params.put(LifecycleApplet.DISPLAY_GENERAL_SETTINGS_LINK_PARAM, "true"); //$NON-NLS-1$

		// the page's JavaScript functions only print what the applet tells the page
		JSObject window = JSObject.getWindow(host.applet);
		// The JavaScript functions the applet calls on the page. They must be set before init()
		// runs.
		for (final String function : new String[] { "appletInitialized", "selected", "saveComplete" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			window.setMember(function, new JSObject.Function() {
				public Object call(Object[] arguments) {
					// Calls without arguments print "()".
					System.out.println("page: " + function + (arguments == null ? "()" : Arrays.asList(arguments))); //$NON-NLS-1$ //$NON-NLS-2$
					return null;
				}
			});
		}

		JFrame frame = new JFrame("Lifecycle applet"); //$NON-NLS-1$
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// The stub is set before init(), so the applet's getParameter calls in init() see the
		// parameters above.
		host.applet.setStub(host);
		frame.getContentPane().add(host.applet);
		JButton save = new JButton("Save"); //$NON-NLS-1$
		save.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				applet.saveLifecycleToServer();
			}
		});
		frame.getContentPane().add(save, BorderLayout.SOUTH);
		frame.setSize(800, 400);
		frame.setVisible(true);
		host.applet.init();
		host.applet.start();
		frame.validate();
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		// The document base is the same URL as the code base.
		return codeBase;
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
		// Unlike a browser page, the applet's resize requests are honoured.
		applet.setSize(width, height);
	}

	public AudioClip getAudioClip(URL url) {
		return Applet.newAudioClip(url);
	}

	public Image getImage(URL url) {
		return applet.getToolkit().getImage(url);
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.enumeration(Collections.singletonList(applet));
	}

	public void showDocument(URL url) {
		System.out.println("page: show " + url); //$NON-NLS-1$
	}

	public void showDocument(URL url, String target) {
		// The target frame is ignored.
		showDocument(url);
	}

	public void showStatus(String status) {
		System.out.println("status: " + status); //$NON-NLS-1$
	}

	public void setStream(String key, InputStream stream) {
		// no streams are kept
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		// An empty iterator, never null.
		return Collections.<String> emptyList().iterator();
	}
}
