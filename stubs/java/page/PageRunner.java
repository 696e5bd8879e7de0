/*
 * Stand-in for the web page and the browser's Java plug-in that hold barsApplet (a host that cannot
 * be had): the page is the applet's AppletStub and AppletContext, gives it its parameters, is the
 * script window that JSObject.getWindow returns (stubs/jsobject), and calls the applet's methods
 * as the page's script would. Before that it does what the installer and the VS administrator do:
 * writes the Preferences (bars/security/bars.vega) and has the stand-in VS issue the user's key
 * file. A helper thread stands for the user at the dialogs: types the key password, presses OK.
 * Run: mvn compile exec:exec@page under xvfb-run (README); argument: the folder for its files.
 */
package page;

import Vega.VegaServer;

import bars.barsApplet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

import org.apache.commons.codec.binary.Hex;

public class PageRunner extends JSObject implements AppletStub, AppletContext {

	public static final String KEY_ID = "UA000001";
	public static final String PASSWORD = "page-password";

	/** A script object of the page: members and functions by name. */
	static class Script extends JSObject {
		final Map<String, Object> members = new HashMap<>();
		final Map<String, Function<Object[], Object>> functions = new HashMap<>();

		@Override
		public Object getMember(String name) {
			return members.get(name);
		}

		@Override
		public Object call(String name, Object... args) {
			Function<Object[], Object> f = functions.get(name);
			if (f == null) throw new JSException(name + " is not a function");
			return f.apply(args);
		}
	}

	private final Script window = new Script();
	private final Map<String, String> params = new HashMap<>();
	private final URL page;
	public final barsApplet applet = new barsApplet();
	/** Arguments of the page's onSigned(), called back by the applet. */
	public final List<Object> signed = new ArrayList<>();

	/** The installer's part: the Preferences VegaProvider reads, pointing into dir. */
	public static File install(File dir) {
		File secret = new File(dir, "secret"), pub = new File(dir, "public");
		secret.mkdirs();
		pub.mkdirs();
		Preferences p = Preferences.userRoot().node("bars/security");
		p.put("Install", "true");
		p = p.node("bars.vega");
		p.put("PublicKeyPath", pub.getAbsolutePath() + "/");
		p.put("SecretKeyPath", secret.getAbsolutePath() + "/");
		p.put("VegaBin", new File(dir, "vegaBin").getAbsolutePath());
		return secret;
	}

	/** The page with the applet for keyId, initialized as the browser does on loading it. */
	public PageRunner(String keyId) throws MalformedURLException {
		page = new URL("http://127.0.0.1/bars/sign.html");
		Script doc = new Script(), loc = new Script();
		loc.members.put("href", page.toString());
		doc.members.put("location", loc);
		window.members.put("document", doc);
		window.functions.put("onSigned", args -> {
			Collections.addAll(signed, args);
			System.out.println("page: onSigned(" + args[0] + ")");
			return null;
		});
		params.put("lang", "UA");
		params.put("useSecurityModule", "true");
		params.put("providerName", "VEGA");
		params.put("providerInstall", "false");
		params.put("keyId", keyId);
		params.put("bankDate", new SimpleDateFormat("dd.MM.yyyy").format(new Date()));
		params.put("bufferEncoding", "UTF-8");
		params.put("nav_appName", "PageRunner");
		params.put("nav_platform", System.getProperty("os.name"));
		applet.setStub(this);
		applet.init();
	}

	/**
	 * The user at the dialogs, until interrupted: types password into a password field and
	 * presses OK.
	 */
	public static Thread user(String password) {
		Thread t = new Thread(() -> {
			try {
				while (true) {
					Thread.sleep(200);
					for (Window w : Window.getWindows())
						if (w instanceof JDialog && w.isShowing()) SwingUtilities.invokeAndWait(() -> answer(w, password));
				}
			} catch (Exception e) {
				// interrupted: the user leaves
			}
		});
		t.setDaemon(true);
		t.start();
		return t;
	}

	private static void answer(Container dialog, String password) {
		for (Component c : components(dialog))
			if (c instanceof JPasswordField) ((JPasswordField) c).setText(password);
		for (Component c : components(dialog))
			if (c instanceof AbstractButton && "OK".equals(((AbstractButton) c).getText())) {
				((AbstractButton) c).doClick();
				return;
			}
	}

	/** Every component inside c, depth first. */
	public static List<Component> components(Container c) {
		List<Component> all = new ArrayList<>();
		for (Component k : c.getComponents()) {
			all.add(k);
			if (k instanceof Container) all.addAll(components((Container) k));
		}
		return all;
	}

	public static void main(String[] args) throws Exception {
		File dir = new File(args.length > 0 ? args[0] : "page");
		VegaServer.IssueKey(new File(install(dir), KEY_ID + ".KEY").getPath(), KEY_ID, PASSWORD);
		PageRunner page = new PageRunner(KEY_ID);
		barsApplet a = page.applet;
		user(PASSWORD);
		String text = "Payment order 1: 100.00 UAH";
		String sign = a.SignBuffer(text);
		System.out.println("SignBuffer: " + sign);
		System.out.println("CheckSign: " + a.CheckSign(Hex.encodeHexString(text.getBytes()), sign));
		System.out.println("echo: " + a.echo("echo from the page"));
		a.callbackMethod(sign, "onSigned");
		System.out.println("callbackMethod: the page got " + page.signed);
		a.paShowOptions();
		for (Frame f : Frame.getFrames())
			if (f.isShowing()) {
				System.out.print("paShowOptions: \"" + f.getTitle() + "\"");
				for (Component c : components(f))
					if (c instanceof JTextComponent) System.out.print(" [" + ((JTextComponent) c).getText() + "]");
				System.out.println();
			}
		System.exit(0);
	}

	// the page as the window (JSObject)

	@Override
	public Object getMember(String name) {
		return window.getMember(name);
	}

	@Override
	public Object call(String name, Object... args) {
		return window.call(name, args);
	}

	// the page as the applet's stub

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public URL getDocumentBase() {
		return page;
	}

	@Override
	public URL getCodeBase() {
		return page;
	}

	@Override
	public String getParameter(String name) {
		return params.get(name);
	}

	@Override
	public AppletContext getAppletContext() {
		return this;
	}

	@Override
	public void appletResize(int width, int height) {
	}

	// the page as the applet's context: one applet, nothing to show or play

	@Override
	public AudioClip getAudioClip(URL url) {
		return null;
	}

	@Override
	public Image getImage(URL url) {
		// Always null, where a browser's context returns an Image at once, even one not yet
		// loaded.
		return null;
	}

	@Override
	public Applet getApplet(String name) {
		// Any name gives this one applet, where a browser's AppletContext gives null for a name no
		// applet on the page has.
		return applet;
	}

	@Override
	public Enumeration<Applet> getApplets() {
		return Collections.enumeration(Collections.<Applet>singletonList(applet));
	}

	@Override
	public void showDocument(URL url) {
	}

	@Override
	public void showDocument(URL url, String target) {
	}

	@Override
	public void showStatus(String status) {
		System.out.println("status: " + status);
	}

	@Override
	public void setStream(String key, InputStream stream) {
	}

	@Override
	public InputStream getStream(String key) {
		return null;
	}

	@Override
	public Iterator<String> getStreamKeys() {
		return Collections.emptyIterator();
	}
}
