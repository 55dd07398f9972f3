/*
 * Stand-in for the browser Java plug-in's LiveConnect class (netscape.javascript.JSObject),
 * which no JDK 17 has with getWindow(Applet). It is not a browser: each applet gets one window
 * object whose members the page host sets; a member that is a Function answers call().
 * Build and run with the jdk.jsobject module left out (--limit-modules java.se).
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class JSObject {

	/** A JavaScript function of the page, as the host supplies it. */
	public interface Function {
		Object call(Object[] args);
	}

	private static final Map<Applet, JSObject> WINDOWS = new WeakHashMap<Applet, JSObject>();

	private final Map<String, Object> members = new HashMap<String, Object>();

	public static synchronized JSObject getWindow(Applet applet) {
		JSObject window = WINDOWS.get(applet);
		if (window == null) {
			window = new JSObject();
			window.setMember("document", new JSObject()); //$NON-NLS-1$
			WINDOWS.put(applet, window);
		}
		return window;
	}

	public synchronized Object getMember(String name) {
		return members.get(name);
	}

	public synchronized void setMember(String name, Object value) {
		members.put(name, value);
	}

	public Object call(String name, Object[] args) {
		Object member = getMember(name);
		if (!(member instanceof Function)) {
			// Unlike the plug-in's class, which throws JSException, this throws a plain
			// RuntimeException.
			throw new RuntimeException("No JavaScript function " + name); //$NON-NLS-1$
		}
		return ((Function) member).call(args);
	}
}
