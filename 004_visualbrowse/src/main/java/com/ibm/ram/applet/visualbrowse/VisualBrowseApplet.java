package com.ibm.ram.applet.visualbrowse;

import com.ibm.ram.applet.common.messages.AppletMessages;
import com.ibm.ram.applet.common.model.AbstractCanvasModel;
import com.ibm.ram.applet.visualbrowse.controller.CanvasController;
import com.ibm.ram.applet.visualbrowse.swing.NavigationPanel;

import java.awt.Color;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JApplet;

import netscape.javascript.JSObject;

/**
 * The visual browse applet: search the repository and lay out the found assets, their related
 * assets and their owners on a canvas, and save canvases as favorites. Its server is the folder
 * above its code base.
 * <p>
 * Parameters: "locale"; "rest" ("true" to search through the REST search service); "window"
 * ("true" when the page is a window of its own, which then opens asset details in the window
 * "primaryWindow" and calls the page's showDetails()); "favorite" (the id of a favorite to open).
 * <p>
 * Its settings are static, so there is one visual browse per Java VM.
 */
public class VisualBrowseApplet extends JApplet {

	private static final long serialVersionUID = 1L;

	public static final String LOCALE_PARAM = "locale"; //$NON-NLS-1$

	public static final String REST_PARAM = "rest"; //$NON-NLS-1$

	public static final String WINDOW_PARAM = "window"; //$NON-NLS-1$

	public static final String FAVORITE_PARAM = "favorite"; //$NON-NLS-1$

	private static final String BUNDLE = "com.ibm.ram.applet.visualbrowse.bundles.visualBrowseMessages"; //$NON-NLS-1$

	/**
	 * The messages, in the default locale until init reads the locale parameter.
	 */
	public static AppletMessages messages = new AppletMessages(BUNDLE, null);

	private static boolean rest = false;

	private static boolean window = false;

	/**
	 * These are static and shared by every instance in the VM.
	 */
	private static JSObject jsWin = null;

	private CanvasController controller;

	public void init() {
		super.init();

		// Get a reference to the browser window
		try {
			// Throwable is caught, so errors as well as exceptions leave jsWin as it was, which is
			// null on a first init.
			jsWin = JSObject.getWindow(this);
		} catch (Throwable t) {
			// outside a browser page there is none
		}

		// The messages are replaced before any panel is built, so every text uses the page's
		// locale.
		messages = new AppletMessages(BUNDLE, getParameter(LOCALE_PARAM));
		// Any value other than exactly "true", including a missing parameter, gives false.
		rest = "true".equals(getParameter(REST_PARAM)); //$NON-NLS-1$
		window = "true".equals(getParameter(WINDOW_PARAM)); //$NON-NLS-1$
		setBackground(Color.white);

		NavigationPanel panel = new NavigationPanel();
		try {
			controller = new CanvasController(panel, new URL(getCodeBase(), "..")); //$NON-NLS-1$
		} catch (MalformedURLException e) {
			controller = new CanvasController(panel, getCodeBase());
		}
		controller.setApplet(this);
		panel.setController(controller);
		controller.setCanvasModel(new AbstractCanvasModel() {
		}, true);
		setContentPane(panel);
		validate();

		// A favorite is opened before the first search is started.
		String favorite = getParameter(FAVORITE_PARAM);
		if (favorite != null) {
			controller.openFavorite(favorite, false);
		}
		// fills the facets
		controller.search();
	}

	/**
	 * @return true if searches go to the REST search service
	 */
	public static boolean isRestParameter() {
		return rest;
	}

	/**
	 * @return true if the page is a window of its own
	 */
	public static boolean isWindow() {
		return window;
	}

	/**
	 * @return the page's JavaScript window, or null
	 */
	public static JSObject getJsWin() {
		return jsWin;
	}
}
