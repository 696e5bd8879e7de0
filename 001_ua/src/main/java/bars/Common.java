/*
 * Shared static helpers: copying a classpath resource to a disk file, looking up localized strings
 * and showing a modal message. The string lookup uses the language in Lang, which the applet's
 * init sets from its "lang" parameter.
 */
package bars;

import bars.security.BarsSecurity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;


//------------------------------------------------------------------
public class Common{	
	/**
	 * This is the same logger instance barsApplet configures, because both look it up under
	 * BarsSecurity's class name, so its file and console handlers also receive these messages.
	 */
	private static java.util.logging.Logger log = java.util.logging.Logger.getLogger (BarsSecurity.class.getName());
	/**
	 * Cached on the first GetLocString call; later changes to Lang do not reload it.
	 */
	private static ResourceBundle _resBundle = null;
    public static String Lang = "UA";
	
	//---------------------------------------------------------------
	//copy java resource to target <file>
	//---------------------------------------------------------------
	public static void CopyResourceToFile(String resource, String file) {
		// Copies in 1024-byte chunks until read returns -1. The resource is resolved relative to
		// barsApplet's class, so a name without a leading slash is looked up in package bars. An
		// IOException is logged and printed, not rethrown.
		try {
			log.info(String.format("%1s ==> %2s",resource,file));
			File f = new File(file);
			InputStream inputStream = barsApplet.class.getResourceAsStream(resource);
			OutputStream out = new FileOutputStream(f);
			byte buf[]=new byte[1024];
			int len;
			while((len=inputStream.read(buf))>0){
				out.write(buf,0,len);
			}
		    out.close();
		    inputStream.close(); 
	    }catch (IOException e) {
	    	log.severe("copyResToFile error: " + e.getMessage());
	    	e.printStackTrace();
	    }
	}
	//---------------------------------------------------------------
	//localized string by key, bundle is loaded on first use
	//---------------------------------------------------------------
	public static String GetLocString(String key) {
		// Lang must be set before the first call, since the bundle for that locale is then kept
		// for all later lookups; a missing key throws MissingResourceException.
		if(_resBundle == null) _resBundle = ResourceBundle.getBundle("locale", new Locale(Lang));
		return _resBundle.getString(key);
	}
	//---------------------------------------------------------------
	//show message box
	//---------------------------------------------------------------
	public static void WarningBox(String message) {
		 // Blocks until the user closes the dialog; with a null parent it is centered on screen,
		 // and the OK/Cancel result is ignored.
		 JOptionPane.showConfirmDialog(null, message, "ECHO", JOptionPane.OK_CANCEL_OPTION);
	}	
	
}
