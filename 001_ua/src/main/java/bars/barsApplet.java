/*
 * Applet that configures logging, logs details about the page, client machine and browser, and
 * reads its parameters in init. When "useSecurityModule" is true, init also builds a BarsSecurity
 * for the named provider and initializes it with the key id, bank date and buffer encoding
 * parameters. SignBuffer, CheckSign and paShowOptions pass their calls to that object, so they
 * rely on init having created it. Other public methods open the log in Notepad, call a page
 * JavaScript function, or echo text in a dialog.
 */
package bars;

import bars.security.BarsSecurity;
import bars.security.SecParams;
import bars.security.SupportedProviders;

import java.applet.Applet;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

import javax.swing.JOptionPane;

import netscape.javascript.JSObject;

public class barsApplet extends Applet {

	public static final String AppletIsAccessible = "true";

	/**
	 * Shared with Common and BarsSecurity under one name, so the handlers added in setupLogger
	 * cover messages from all three.
	 */
	public static final java.util.logging.Logger log = java.util.logging.Logger.getLogger (BarsSecurity.class.getName());

	// Security plugin object
	public BarsSecurity barsSecurity;
	
	private boolean _useSecurityModule = false;
	private boolean _providerInstall = false;
	private String _lang = "UA";
	/**
	 * Only a default; init replaces it with the "providerName" parameter, which is null when that
	 * parameter is absent.
	 */
	private String _providerName = SupportedProviders.Vega;
	private String _logFileName;
	//-------------------------------------------------------------
	// Desc.:   for debug only
	// Params:   
	// Returns:  
	//-------------------------------------------------------------
	public static void main(String[] args)throws Throwable{
		// Runs without setupLogger, so messages go to the logger's default handlers, and
		// ShowOptions is called without any Init.
		log.info("Init");
		BarsSecurity b =new BarsSecurity(SupportedProviders.Vega);
		b.ShowOptions();
	}
	//-------------------------------------------------------------
	// Desc.:   setup logger
	// Params:   
	// Returns:  
	//-------------------------------------------------------------
	private void setupLogger() {

	    try {
	    	// Level ALL passes every record, and turning off parent handlers keeps the root
	    	// console handler from printing each line a second time.
	    	log.setLevel(Level.ALL);
	    	log.setUseParentHandlers(false);
	    	// Produces lines such as "dd.MM.yy HH:mm:ss,SSS [Class::method] message"; the time is
	    	// taken when the record is formatted, not from the record itself.
	    	Formatter formatter = new Formatter() {
	    	    @Override
	    	     public String format(LogRecord record) {
	    	             StringBuilder b = new StringBuilder();
	    	     		 DateFormat df = new SimpleDateFormat("dd.MM.yy HH:mm:ss,SSS");
	    	             b.append(df.format(new Date()));
	    	             b.append(" [");
	    	             b.append(record.getSourceClassName());
	    	             b.append("::");
	    	             b.append(record.getSourceMethodName());
	    	             b.append("] ");
	    	             b.append(record.getMessage());
	    	             b.append(System.getProperty("line.separator"));
	    	             return b.toString();
	    	     } 
	    	};
	        // Assigned before the handler is built, so paViewLogFile has a name even if opening
	        // the file fails.
	        _logFileName = System.getProperty("java.io.tmpdir")+"logBarsApplet.log";

	    	// FileHandler is created without append, so each start overwrites the previous log.
	    	Handler fh = new FileHandler(_logFileName);
	    	fh.setFormatter(formatter);
	    	log.addHandler(fh);

	    	Handler ch = new ConsoleHandler();
	    	ch.setLevel(Level.ALL);
	    	// Copies the file handler's encoding so console and file output use the same charset.
	    	ch.setEncoding(fh.getEncoding());
	    	ch.setFormatter(formatter);
	    	log.addHandler(ch);
	        
	    	LogManager lm = LogManager.getLogManager();
	        lm.addLogger(log);
	    }
	    catch(Throwable e){
	            e.printStackTrace();
	    }
	}
	//-------------------------------------------------------
	//open the log file in notepad
	//-------------------------------------------------------
	public void paViewLogFile(){
		// Runs with this applet's own permissions instead of those of the calling stack, which may
		// include page script. The start call does not wait for Notepad to exit, and it only works
		// where notepad.exe can be launched.
		AccessController.doPrivileged(
			new PrivilegedAction<Void>() {	
			@Override
			public Void run(){

				try{
					log.info("paViewLogFile():start");
					ProcessBuilder pb = new ProcessBuilder("notepad.exe", _logFileName);
					pb.start();
					log.info("paViewLogFile():finish");
				 }
				catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}}
		);
	}
	//-------------------------------------------------------
	//call a javascript function of the page
	//-------------------------------------------------------
	public void callbackMethod(String argument, String functionName){
		// Calls the named window-level function with a single string argument.
		final JSObject  win = JSObject.getWindow(this);
		win.call(functionName, argument);
    }
	//---------------------------------------------------------------
	//
	//---------------------------------------------------------------
	@Override
	public void init(){
		
		setupLogger();
		log.info("init():start");

		// These lookups run outside the try block, so the "locale" bundle and key err_V_ARC must
		// resolve for each of the three locales, or init ends with an exception.
		ResourceBundle testRB = ResourceBundle.getBundle("locale",new Locale("EN"));
		log.info(" test5 : " +testRB.getString("err_V_ARC"));
		testRB = ResourceBundle.getBundle("locale",new Locale("UK"));
		log.info(" test6 : " +testRB.getString("err_V_ARC"));
		testRB = ResourceBundle.getBundle("locale",new Locale("RU"));
		log.info(" test7 : " +testRB.getString("err_V_ARC"));
	    
	    try{
	    	// Title and version come from the jar manifest and are logged as null when absent.
	    	log.info("Product : " + getClass().getPackage().getSpecificationTitle());
	    	log.info("Version : " + getClass().getPackage().getSpecificationVersion());
	    	final  JSObject  win = JSObject.getWindow(this);
	    	final  JSObject  doc = (JSObject)win.getMember("document");
	    	final  JSObject  loc = (JSObject)doc.getMember("location");
	    	// Reads window.document.location.href through the JavaScript bridge.
	    	final  String  href = (String)loc.getMember("href");
	    	
	    	log.info("Location : " + href);

	    	log.info(" Client info:");
	    	log.info( "    User: " + System.getProperty("user.name") + ";");
	    	log.info( "    Home: " + System.getProperty("user.home") + ";");
	    	log.info( "    Working Dir: " + System.getProperty("user.dir") + ";");
	    	log.info( "    OC: " + System.getProperty("os.name") + " v." + System.getProperty("os.version") + "(" + System.getProperty("os.arch") + ")" + ";");
	    	log.info( "    Java version: " + System.getProperty("java.version") + ";");
	    	log.info( "    Java temp dir: " + System.getProperty("java.io.tmpdir") + ";");
	    	
	    	log.info("Browser info:");
	    	log.info( "    Browser CodeName: " + getParameter("nav_appCodeName") + ";");
	    	log.info( "    Browser Name: " + getParameter("nav_appName") + ";");
	    	log.info( "    Browser Version: " + getParameter("nav_appVersion") + ";");
	    	log.info( "    Cookies Enabled: " + getParameter("nav_cookieEnabled") + ";");
	    	log.info( "    Browser Language: " + getParameter("nav_language") + ";");
	    	log.info( "    Browser Online: " + getParameter("nav_onLine") + ";");
	    	log.info( "    Platform: " + getParameter("nav_platform") + ";");
	    	log.info( "    User-agent header: " + getParameter("nav_userAgent") + ";");
	    	log.info( "    User-agent language: " + getParameter("nav_systemLanguage") + ";");
	        
	    	log.info("Parameters: ");
	    	
	    	_lang =getParameter("lang");
	    	log.info("    \"lang\"=" + _lang);
            // Sets the language that Common.GetLocString uses when it first loads its bundle.
            Common.Lang = _lang;
	    	
	    	// Boolean.parseBoolean returns false for a missing (null) parameter, so the security
	    	// module stays off unless the parameter is "true" in any case.
	    	_useSecurityModule  = Boolean.parseBoolean(getParameter("useSecurityModule"));
	    	log.info("    \"useSecurityModule\"=" + _useSecurityModule);

	    	_providerName = getParameter("providerName");
	    	log.info("    \"providerName\"=" + _providerName);

	    	_providerInstall = Boolean.parseBoolean(getParameter("providerInstall"));
	    	log.info("    \"providerInstall\"=" + _providerInstall);

	    	if(_useSecurityModule) {
		    	log.info("    \"keyId\"=" + getParameter("keyId"));
		    	log.info("    \"bankDate\"=" + getParameter("bankDate"));
		    	log.info("    \"bufferEncoding\"=" + getParameter("bufferEncoding"));

		    	// Construction and Init happen only here; if either throws, the catch below prints
		    	// the error and barsSecurity may stay unset.
		    	SecParams params = new SecParams(getParameter("keyId"), getParameter("bankDate"), getParameter("bufferEncoding"));
	    		barsSecurity = new BarsSecurity(_providerName);
	    		barsSecurity.Init(params);
	    	}
         }
    	 catch (Throwable e) {
  	  		e.printStackTrace();
		 }
		 log.info("init():finish");
	}
	//-------------------------------------------------------
	//
	//-------------------------------------------------------
    public String SignBuffer(String buffer){
   		// Requires init to have created barsSecurity, which happens only when useSecurityModule is
   		// true.
   		return barsSecurity.SignBuffer(buffer);
    }
	//-------------------------------------------------------
	//
	//-------------------------------------------------------
	public boolean CheckSign(String bufferHex, String bufferSignHex){
   		return barsSecurity.CheckSign(bufferHex, bufferSignHex);
	}
	//-------------------------------------------------------
	//
	//-------------------------------------------------------
	public void paShowOptions(){
		// Privileged like paViewLogFile so the settings UI can run from a page call; exceptions,
		// including a null barsSecurity, are printed and swallowed.
		AccessController.doPrivileged(
			new PrivilegedAction<Void>() {	
			@Override
			public Void run(){

				try{
					barsSecurity.ShowOptions();
				 }
				catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}}
		);
	}
    //-------------------------------------------------------
    //-------------------------------------------------------
	public String echo(String src){
			log.info("echo():start");
			// Blocks until the dialog closes, then returns src unchanged.
			JOptionPane.showConfirmDialog(null, src, "ECHO", JOptionPane.OK_CANCEL_OPTION);
			log.info("echo():finish");
	    	return src ;
	}

}
