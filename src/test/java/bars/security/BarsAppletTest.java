/*
 * Tests the applet's signing through PageRunner pages, each in its own numbered folder holding one
 * key file. The sign helper starts a background user thread that types a password, then calls
 * SignBuffer while System.err and the BarsSecurity logger both write into one buffer. This lets
 * tests assert on the error text shown to the user. The static counter and dir are shared state:
 * dir always names the last page made, which the settings test reads.
 */
package bars.security;

import static org.junit.Assert.*;

import Vega.VegaServer;
import bars.Common;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Hex;
import org.junit.Test;

import page.PageRunner;

public class BarsAppletTest {

	/**
	 * ID is both the key id the page expects and the key file's name.
	 */
	static final String ID = PageRunner.KEY_ID, PSW = "key-password", TEXT = "Payment order 7: 250.00 UAH";
	private static int pages;
	private File dir;

	/** A page (own folders) with the key issued to keyId in the file of the page's key Id. */
	private PageRunner page(String keyId) throws Exception {
		// Pre-increment makes the first folder 1 and gives each page within a run its own folder.
		dir = new File("target/applet-tests/" + ++pages).getAbsoluteFile();
		// The file is always named after ID but carries keyId, so a different keyId tests a
		// mismatch between file name and contents.
		VegaServer.IssueKey(new File(PageRunner.install(dir), ID + ".KEY").getPath(), keyId, PSW);
		return new PageRunner(ID);
	}

	/** SignBuffer's result and what was printed or logged meanwhile; the user types password. */
	private static String[] sign(PageRunner p, String password) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream err = System.err;
		Logger log = Logger.getLogger(BarsSecurity.class.getName());
		Handler h = new Handler() {
			@Override public void publish(LogRecord r) { out.writeBytes(r.getMessage().getBytes(StandardCharsets.UTF_8)); }
			@Override public void flush() { }
			@Override public void close() { }
		};
		log.addHandler(h);
		System.setErr(new PrintStream(out, true, StandardCharsets.UTF_8));
		// The user thread must be running before SignBuffer blocks on its password prompt; it is
		// interrupted afterwards in case it is still waiting.
		Thread user = PageRunner.user(password);
		try {
			return new String[] { p.applet.SignBuffer(TEXT), out.toString(StandardCharsets.UTF_8) };
		} finally {
			user.interrupt();
			// The original stderr and the log handler are restored even when SignBuffer throws, so
			// later tests see normal output.
			System.setErr(err);
			log.removeHandler(h);
		}
	}

	private static String hex(String s) {
		// Produces lowercase hex of the text as CheckSign takes it; TEXT is ASCII, so the default
		// charset does not change the bytes.
		return Hex.encodeHexString(s.getBytes());
	}

	@Test
	public void signsAndChecksTheText() throws Exception {
		PageRunner p = page(ID);
		String s = sign(p, PSW)[0];
		// 180 uppercase hex digits are 90 bytes of signature.
		assertTrue(s, s.matches("[0-9A-F]{180}"));
		assertTrue(p.applet.CheckSign(hex(TEXT), s));
		assertFalse(p.applet.CheckSign(hex(TEXT + "."), s));
	}

	@Test
	public void wrongPasswordSignsNothing() throws Exception {
		String[] r = sign(page(ID), "not-the-password");
		assertNull(r[0]);
		assertTrue(r[1], r[1].contains(Common.GetLocString("err_V_PSW")));
	}

	@Test
	public void keyFileOfAnotherIdIsRefused() throws Exception {
		String[] r = sign(page("UA000002"), PSW);
		assertNull(r[0]);
		assertTrue(r[1], r[1].contains(String.format(Common.GetLocString("err_vegaKeyIDMismatch"), "UA000002", ID)));
	}

	@Test
	public void settingsWindowShowsTheConfiguredPaths() throws Exception {
		page(ID).applet.paShowOptions();
		for (Frame f : Frame.getFrames())
			if (f instanceof SettingsWindow && f.isShowing()) {
				assertEquals(new File(dir, "vegaBin").getPath(), ((SettingsWindow) f).vegaBinDirField.getText());
				assertEquals(new File(dir, "secret").getPath() + "/", ((SettingsWindow) f).vegaSecretDirField.getText());
				// The window is disposed so it does not show up in later tests' frame scans.
				f.dispose();
				return;
			}
		fail("no settings window");
	}
}
