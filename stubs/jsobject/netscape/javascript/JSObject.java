/*
 * Stand-in for the browser's netscape.javascript.JSObject. The browser's Java plug-in supplied it,
 * with getWindow(Applet) giving the page window that holds the applet; JDK 17's module
 * jdk.jsobject keeps the class without getWindow. This one takes the module's place in the build
 * and the run (--patch-module jdk.jsobject=target/jsobject, --add-reads jdk.jsobject=java.desktop)
 * and holds only the members the applet calls. The page that holds the applet is its
 * AppletContext, and that page is the window (a JSObject of its own), as the page runner does it.
 */
package netscape.javascript;

import java.applet.Applet;
import java.applet.AppletContext;

public abstract class JSObject {

	protected JSObject() {
	}

	/** A named member of this script object (for the window: "document", and so on). */
	public abstract Object getMember(String name) throws JSException;

	/** Calls the script function of this object named methodName with args. */
	public abstract Object call(String methodName, Object... args) throws JSException;

	/** The window of the page that holds the applet. */
	public static JSObject getWindow(Applet applet) throws JSException {
		AppletContext page = applet.getAppletContext();
		if (page instanceof JSObject) return (JSObject) page;
		throw new JSException("the applet is not in a page with a script window");
	}
}
