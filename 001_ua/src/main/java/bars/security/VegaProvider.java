/*
 * Implements ISupportedProvider on top of the VEGA library. Init reads or seeds path preferences,
 * copies native libraries from resources into a temp folder, builds the SendRecv, Vega_2 and
 * Vsign/Vcrypt chain, and opens VEGA. SignBuffer loads the secret key on first use after asking
 * for its password, signs the text, and returns the signature as upper-case hex; CheckSign decodes
 * hex data and a hex signature and verifies them. The private helpers share state through
 * _vegaOpened, _keyIsLoaded, _rc, _signBufHex and _lastException, which each helper clears on
 * entry and sets on failure instead of throwing. Init has to run first because every other path
 * uses _params, _vega and _signer.
 */
package bars.security;

import Request.SendRecv;

import Vega.Sign;
import Vega.TConv;
import Vega.Vcrypt;
import Vega.Vega_2;
import Vega.Verr;
import Vega.Vsign;

import bars.Common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import org.apache.commons.codec.binary.Hex;

/**
 * 
 * VEGA provider for BarsSecurity
 * 
 * 1)  Sign string values
 * 2)  Check sign
 * 
 * @see BarsSecurity
 * @see ISupportedProvider
 * 
 */
public class VegaProvider implements ISupportedProvider {

	/**
	 * The logger is named after BarsSecurity, so this class's messages go to that class's logger.
	 */
	private static Logger log = Logger.getLogger(BarsSecurity.class.getName());

	/**
	 * Replaced with a new window on every ShowOptions call.
	 */
	SettingsWindow settingsWindow;

	private Preferences prefs;

	private String vegaBinDirectory;
	/**
	 * Defaults used on the first run; once preferences exist, Init replaces them with the saved
	 * values. Key files are built by plain concatenation, so these paths need a trailing
	 * separator.
	 */
	private String publicKeyPath = "D:\\Data\\Secutiry\\VEGA\\public\\";
	private String secretKeyPath = "D:\\Data\\Secutiry\\VEGA\\secret\\";

	/**
	 * These four are built in Init in dependency order: SendRecv feeds Vega_2, and Vega_2 feeds
	 * the signer and the crypter.
	 */
	private SendRecv _vegaSendRecv;
	private Vega_2 _vega;
	private Vsign _signer;
	private Vcrypt _crypter;

	// VEGA is opened?
	private boolean _vegaOpened = false;

	// key is loaded?
	private boolean _keyIsLoaded = false;

	// exception for return 
	private Throwable _lastException;

	// return code
	private int _rc = 0;

	// params
	private SecParams _params;

	// for sign buffer
	private String _signBufHex;

	public String getVegaBinDirectory() {
		return vegaBinDirectory;
	}

	public String getSecretKeyPath() {
		return secretKeyPath;
	}

	public String getPublicKeyPath() {
		return publicKeyPath;
	}

	/**
	 * The PrintWriter buffers its output, so it must be flushed before the byte stream is turned
	 * into text, which uses the platform default charset.
	 */
	public static String getStackTrace(Throwable t) {
		ByteArrayOutputStream captureStream = new ByteArrayOutputStream();
		PrintWriter p = new PrintWriter(captureStream);

		t.printStackTrace(p);

		p.flush();

		return captureStream.toString();
	}

	/*
	*	VEGA open
	*	@return: 	0 -  is OK
	*			    1 - warning
	*			   -1 - error 
	*/
	private int vegaOpen() {
		log.info("vegaOpen():start");
		_lastException = null;
		try {
			// A second open attempt returns -1 with _lastException set, so callers test
			// _vegaOpened before calling.
			if(_vegaOpened) throw new Exception(Common.GetLocString("err_vegaIsOpen"));
			_vega.Open();
			_vegaOpened = true;
		}
		catch(Verr ve) {
			ve.printStackTrace();
			// Flag type 1 (VFT_FILE) has no warning texts, so warnings from Open get the undefined
			// text, and the return value is 1 or -1 depending on the code.
			VegaException e = new VegaException(ve, 1, Common.Lang);
			System.err.println(e.getMessage());
			_lastException = e;
			return e.getReturnType();
		}
		catch(Throwable e) {
			e.printStackTrace();
			_lastException = e;
			return -1;
		}
		log.info("vegaOpen():finish");
		return 0;
	}
	
	/**
	*  Loading secret key file in VEGA
	*  @param keyFilePath: path to file of secret key
	*  @return: 						   0 - is OK
	*           (VegaExeption.return_type)     1 - warning
	*           (VegaExeption.return_type)    -1 - error
	*/
	private int vegaLoadKey(String keyFilePath) {
		_lastException = null;
		log.info(new StringBuilder("vegaLoadKey(\"").append(keyFilePath).append("\"):start").toString());
		try {
			// Opens VEGA if Init's open did not succeed; the outcome shows only in _vegaOpened,
			// which the next line logs.
			if(!_vegaOpened) vegaOpen();
			log.info("vegaLoadKey:: _vegaOpened = " + _vegaOpened);

			JPanel panel = new JPanel();
			JPasswordField pass = new JPasswordField(22);
			panel.add(pass);
			String[] options = new String[]{"OK", "Cancel"};
			// The modal dialog shows the expected key id in its title; the password is read from
			// the field after the dialog closes, and the chosen option is only logged.
			int option = JOptionPane.showOptionDialog(null, panel, 
		                "Пароль для ключа [" + this._params.KeyId + "]", 
		                JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE,
		                null, options, options[1]);
			log.info("vegaLoadKey:: option  = " + option);
			char[] password = pass.getPassword();

			// LoadSecKey fills this 8-byte buffer with the id of the key it loaded, and the id is
			// then compared case-insensitively with _params.KeyId.
			byte[] keyID = new byte[8];
			_rc = _vega.LoadSecKey(keyFilePath, new String(password), keyID);
			String strSecretKey = TConv.B2Str(keyID, keyID.length);
			log.info(new StringBuilder("vegaLoadKey(): strSecretKey=").append(strSecretKey).toString());
			if(!strSecretKey.equalsIgnoreCase(this._params.KeyId))
				throw new Exception(String.format(Common.GetLocString("err_vegaKeyIDMismatch"),strSecretKey,this._params.KeyId));
			// A nonzero _rc is wrapped with VFT_LOAD context. Example: _rc = 1 shows the
			// regenerate warning box, clears _lastException, and returns 1 (RETURN_WARNING).
			if(_rc != 0){
				VegaException e = new VegaException(_rc, 0, VegaException.VFT_LOAD, Common.Lang, _vega, _params.KeyId);
				if((e.V_Err & 1) != 0){
					bars.Common.WarningBox(Common.GetLocString("resSKChangeNeedGen"));
					_lastException = null;
				}
				else {
					System.err.println(e.getMessage());
					log.info(new StringBuilder("vegaLoadKey(): warning [").append(e.getMessage()+"]").toString());
					_lastException = e; // set flag
				}
				return e.getReturnType();
			}
		} 
		catch(Verr ve) {
			VegaException e = new VegaException(ve, 2, Common.Lang);
			log.info(new StringBuilder("vegaLoadKey(): error [").append(getStackTrace(ve) + "]").toString());
			// The full code is compared, so only a bare 212 triggers the change-key box; 4308
			// (0x1000 + 212) does not.
			if (e.V_Err == 212 ) {
				// secret key not found: ask the user to change the key
				bars.Common.WarningBox(Common.GetLocString("resSKChange"));				
			}
			else {
				System.err.println(e.getMessage());
			}
			_lastException = e;
			return e.getReturnType(); 
		} 
		catch(Throwable e) {
			log.info(new StringBuilder("vegaLoadKey(error): e [").append(getStackTrace(e) + "]").toString());
			_lastException = e;
			return -1;
		} 
		log.info("vegaLoadKey():finish");
		return 0;
	}

	/* 
	* signing string with recipientKeyId 
	* @param: recipientKeyId  (8 symbols)
	* @return:  0 - is OK
	*		   -1 - error  
	*	return signed EDS in signBufHex 
	*/
	private int vegaEnsign(String strBuf, String _secretKeyRecipient) {
		_lastException = null;
		log.info(new StringBuilder("vegaEnsign(\"").append(strBuf).append("\"):start").toString());
		try {
			if(!_vegaOpened) throw new Exception(Common.GetLocString("err_vegaIsNotOpen"));
			// A missing or empty key id is rejected before any buffer is built, because Str2BL
			// below needs its length.
			if(this._params.KeyId == null || this._params.KeyId.isEmpty())
				throw new Exception(Common.GetLocString("err_vegaKeyIsNotLoaded"));
			byte[] keyID = new byte[8];
			TConv.Str2BL(keyID, 0, this._params.KeyId, this._params.KeyId.length());
			byte[] keyIdR = null;
			Sign sign = null;
			// getBytes uses the platform default charset, so a verifier has to hex-encode these
			// same bytes for vegaCheck to match.
			byte[] buf = strBuf.getBytes();
			// A recipient is used only when the id is exactly 8 characters; SignBuffer passes "",
			// so its signatures never name a recipient.
			if(_secretKeyRecipient != null && !_secretKeyRecipient.isEmpty() && _secretKeyRecipient.length() == 8) {
				log.info(new StringBuilder("vegaEnsign():recipientKeyId=").append(_secretKeyRecipient).toString());
				// public key recipient buffer
				keyIdR = new byte[8];
				TConv.Str2BL(keyIdR, 0, _secretKeyRecipient, _secretKeyRecipient.length());
				// sign EDS with recipient
				sign = _signer.Ensign(buf, 0, buf.length, keyIdR, keyID);
			}
			else {
				// sign EDS without recipient
				log.info("vegaEnsign():without recipientKeyId");	
				sign = _signer.Ensign(buf, 0, buf.length, null, keyID);
			}
			// The signature is serialized into a buffer of exactly sign.Size() bytes and stored as
			// upper-case hex in _signBufHex, which SignBuffer returns.
			byte[] sbt = new byte[sign.Size()];
            sign.Save(sbt, 0);
            this._signBufHex = Hex.encodeHexString(sbt).toUpperCase();
            log.info(new StringBuilder("vegaEnsign(): signBufHex = \"")
            	.append(this._signBufHex)
            	.append("\"").toString());
		}
        catch(Verr ve) {
            ve.printStackTrace();
            VegaException e = new VegaException(ve, 1, Common.Lang);
            System.err.println(e.getMessage());
            _lastException = e;
            return e.getReturnType(); 
        }
        catch(Throwable e) {
            e.printStackTrace();
            _lastException = e;
            return -1;
        }
        log.info("vegaEnsign():finish");
		return 0;
	}

	/*
	* checking sign
	*/
	private int vegaCheck(String strBufHex, String signBufHex) {
		_lastException = null;
		log.info("vegaCheck():start");
		log.info(new StringBuilder("strBufHex  = [\"")
            	.append(strBufHex)
            	.append("\"]").toString());
		log.info(new StringBuilder("signBufHex = [\"")
            	.append(signBufHex)
            	.append("\"]").toString());
		try {
			if(!_vegaOpened) throw new Exception(Common.GetLocString("err_vegaIsNotOpen"));
			// Hex.decodeHex throws a DecoderException on odd-length or non-hex input, and the
			// generic catch turns that into -1.
			byte[] buf = Hex.decodeHex(strBufHex.toCharArray());
			byte[] sgn = Hex.decodeHex(signBufHex.toCharArray());
			Sign sign = new Sign();
            sign.Load(sgn, 0);
            // Check returns normally when the signature verifies and throws Verr when it does not,
            // so reaching the end means success.
            _signer.Check(sign, buf, 0, buf.length);
		}
        catch(Verr ve) {
            ve.printStackTrace();
            // Flag type 3 (VFT_CHECK) makes warning bits use the file-check texts; CheckSign still
            // reports false for any nonzero return type.
            VegaException e = new VegaException(ve, 3, Common.Lang);
            System.err.println(e.getMessage());
            _lastException = e;
            log.info(new StringBuilder("vegaCheck(\"")
            		.append(e.getReturnType())
            		.append("\"):finish").toString());
            return e.getReturnType();
        }
        catch(Throwable e) {
            e.printStackTrace();
            _lastException = e;
            return -1;
        }
        log.info("vegaCheck(\"0\"):finish");
		return 0;
	}
	
	/********************
	 * ISupportedProvider
	 ********************/

	/*
	 *  Reads settings, unpacks the VEGA libraries and opens VEGA
	 *  
	 *  @param:	security params
	 *  @return: always false
	 *  
	 * @see bars.security.ISupportedProvider#Init()
	 */
	@Override
	public boolean Init(SecParams params) {
		// get params
		this._params = params;
		log.info("init():start");
		
		// Preferences are kept under the user node for this class's package, with paths stored in
		// its bars.vega child.
		prefs = Preferences.userNodeForPackage(bars.security.VegaProvider.class);
		vegaBinDirectory = System.getProperty("java.io.tmpdir") + "vegaBin";
		
		try {
			// On the first run the defaults are saved along with an Install marker; later runs
			// read the saved values and keep the current ones for any missing key.
			if (!prefs.nodeExists("bars.vega")) {
				log.info("prefs not exists");
				prefs.put("Install", "true");
				Preferences subnode = prefs.node("bars.vega");
				subnode.put("PublicKeyPath", publicKeyPath);
				subnode.put("SecretKeyPath", secretKeyPath);
				subnode.put("VegaBin", vegaBinDirectory);
			} else {
				Preferences subnode = prefs.node("bars.vega");
				publicKeyPath = subnode.get("PublicKeyPath", publicKeyPath);
				secretKeyPath = subnode.get("SecretKeyPath", secretKeyPath);
				vegaBinDirectory = subnode.get("VegaBin", vegaBinDirectory);
			}
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
		
		log.info("prefs: vegaBinDirectory =" + vegaBinDirectory);
		log.info("prefs: publicKeyPath =" + publicKeyPath);
		log.info("prefs: secretKeyPath =" + secretKeyPath);
			
		// create dir
		File f = new File(vegaBinDirectory);
		// If the folder already exists, mkdir does nothing and the copies below overwrite or reuse
		// its contents.
		f.mkdir();
		
		// copy res to dir
		String[] vegaResources = {
		"CCard.dll", 	"CCardJ.dll", 	"crldll.dll", 	"KeyMgr.dll",
		"KeyMgr01.dll", "nkicnt.dll", 	"nkicnt.ini", 	"pcpkcs11.dll",
		"Sgcard1x.dll", "Vb2Connect3.dll", "VEGA32.DLL", "VegaCC.dll",
		"VegaCCP.dll","vegamsg.dll"	
		};
		
		for (String resource : vegaResources){	
			// Each listed library is copied from the classpath folder /resources/vegaBin/ into
			// vegaBinDirectory before SendRecv and Vega_2 are created, since those load them from
			// there.
			bars.Common.CopyResourceToFile("/resources/vegaBin/"+resource,vegaBinDirectory+"/"+resource);	
		}
		try {
			this._vegaSendRecv = new SendRecv(publicKeyPath, vegaBinDirectory);
			log.info("Object of class Vega.SendRecv constructed");
	        
	        // SendRecv loads the connector copied above from vegaBinDirectory + "/Vb2Connect3.dll";
	        // the same folder, with a trailing separator, is where Vega looks for its other libraries.
	        this._vega = new Vega_2(this._vegaSendRecv, vegaBinDirectory +"/");
			log.info("Object of class Vega.Vega constructed");

			this._signer = new Vsign(this._vega);
			log.info("Object of class Vega.Vsign constructed");

			this._crypter = new Vcrypt(this._vega);
			log.info("Object of class Vega.Vcrypt constructed");

        } catch( Throwable t ) {
            // A construction failure is only printed; the vegaOpen call below then fails as well
            // and records the error in _lastException.
            t.printStackTrace();
        } 
			
		// open vega
		this.vegaOpen();
		
		log.info("init():finish");
		// The result of vegaOpen is not passed on, and the method returns false whether or not the
		// open succeeded.
		return false;
	}
	
	@Override
	public String SignBuffer(String buffer) {
		log.info("SignBuffer(\""+buffer+"\", keyIsLoaded="+_keyIsLoaded+"):start");
		if(!_keyIsLoaded) {
				// load  
				_rc = vegaLoadKey(this.secretKeyPath + this._params.KeyId + ".KEY");
				log.info("vegaLoadKey :: _rc = " + _rc);
			}
		// Signing happens only when _rc is 0; a load warning (1) or error (-1) skips it and
		// returns whatever _signBufHex already holds.
		if(_rc == 0){
			// The previous signature is cleared first, so a failed sign returns null.
			this._signBufHex = null;
			vegaEnsign(buffer,"");
			// Set after any signing attempt, even a failed one, so later calls skip the key load
			// and password prompt and reuse the current _rc.
			_keyIsLoaded = true;
		}
			
		log.info("SignBuffer():finish");
		return _signBufHex;
	}

	@Override
	public boolean CheckSign(String bufferHex, String bufferSignHex) {
		// True only when vegaCheck returns 0; decode errors, unopened VEGA and failed checks all
		// give false.
		return (vegaCheck(bufferHex, bufferSignHex) == 0);
	}
	
	@Override
	public void ShowOptions() {
		// The decoration setting applies only to frames created after this call, which is why it
		// comes before the window is built.
		JFrame.setDefaultLookAndFeelDecorated(true);
		settingsWindow = new SettingsWindow(this);
		settingsWindow.pack();
		settingsWindow.setLocationRelativeTo(null);
		settingsWindow.setVisible(true);
	}

	@Override
	public boolean Deinit() {
		// Returns false without releasing VEGA or the loaded key.
		return false;
	}

	@Override
	public boolean Install() {
		return false;
	}

	@Override
	public boolean Deinstall() {
		return false;
	}
}
