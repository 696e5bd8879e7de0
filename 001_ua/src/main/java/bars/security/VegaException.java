/*
 * Turns a VEGA return code (V_Err) and an optional database code (Db_Err) into a localized,
 * multi-line message and a three-way result: OK, warning or error. Each constructor first stores
 * its extra context (flag type, language, library handle, key id) and then calls setupMessage,
 * which builds the text once. getMessage returns that stored text. Codes below 64 are read as
 * warning bit sets whose meaning depends on the flag type, while larger codes are split into a
 * flag part and a numeric code. A nonzero Db_Err is appended in both cases.
 */
package bars.security;

import Vega.Vega_2;
import Vega.Verr;

import bars.Common;

import java.util.ResourceBundle;

public class VegaException extends Verr {
	public final static int RETURN_OK = 0;
	/**
	 * Starts as RETURN_OK, and setupMessage overwrites it for every nonzero code, so getReturnType
	 * reports 0, 1 or -1.
	 */
	private int _return_type = RETURN_OK;
	public final static int RETURN_WARNING = 1;
	public final static int RETURN_ERROR = -1;

	public final static int VFT_UNDEF = 0;
	/**
	 * Chooses how setupMessage reads warning bits: VFT_LOAD and VFT_CHECK each have their own
	 * texts, and any other value falls back to the undefined-warning text.
	 */
	private int _vegaFlagType = VFT_UNDEF;
	public final static int VFT_FILE = 1;
	public final static int VFT_LOAD = 2;
	public final static int VFT_CHECK = 3;

	public final static String UA_LANG = "UA";
	private String _lang = UA_LANG;
	public final static String RU_LANG = "RU";
	public final static String EN_LANG = "EN";

	private ResourceBundle _resBundle = null;

	private String _message;
	private Vega_2 _vega;
	/**
	 * Key id placed into the days-left text; it is used only when _vega is also set.
	 */
	private String _secretKey;

	public VegaException(int vErr, int dbErr) {
		super(vErr, dbErr);
		setupMessage();
	}

	public VegaException(int vErr) {
		super(vErr);
		setupMessage();
	}

	public VegaException(int vErr, int dbErr, int vegaFlagType) {
		super(vErr, dbErr);
		this._vegaFlagType = vegaFlagType;
		setupMessage();
	}

	public VegaException(int vErr, int dbErr, int vegaFlagType, String lang) {
		// The fields are assigned before setupMessage because it reads them while building the
		// message; assigning them later would leave the message built from defaults.
		super(vErr, dbErr);
		this._vegaFlagType = vegaFlagType;
		this._lang = lang;
		setupMessage();
	}

	/**
	 * This is the only constructor that supplies _vega and _secretKey, so it is the only one whose
	 * VFT_LOAD warnings can include days-left lines.
	 */
	public VegaException(int vErr, int dbErr, int vegaFlagType, String lang, Vega_2 vega, String secretKey) {
		super(vErr, dbErr);
		this._vega = vega;
		this._secretKey = secretKey;
		this._vegaFlagType = vegaFlagType;
		this._lang = lang;
		setupMessage();
	}
	
	/**
	 * Copies both codes from an existing Verr; VegaProvider passes 1, 2 or 3 here, which match
	 * VFT_FILE, VFT_LOAD and VFT_CHECK.
	 */
	public VegaException(Verr verr, int vegaFlagType, String lang) {
		super(verr.V_Err, verr.Db_Err);
		this._vegaFlagType = vegaFlagType;
		this._lang = lang;
		setupMessage();
	}

	/**
	 * Delegates to bars.Common.GetLocString with the key only, so the stored _lang does not take
	 * part in the lookup.
	 */
	public String getLocString(String key) {
		return bars.Common.GetLocString(key);
	}
	
	public int getReturnType() {
		return _return_type;
	}
	public String getLang() {
		return _lang;
	}

	public void setLang(String lang) {
		// Changing the language or flag type after construction does not rebuild _message, which
		// is built once in the constructor.
		this._lang = lang;
	}
	
	public int getFlagType() {
		return _vegaFlagType;
	}

	public void setFlagType(int vegaFlagType) {
		this._vegaFlagType = vegaFlagType;
	}

	public String getMessage() {
		return this._message;
	}

		
	/**
	 * Example error: V_Err = 4310 (0x1000 + 214) gives eflag 0x1000, which adds err_VF_OPEN, and
	 * ecode 214, which adds err_V_SK_NOT_LOAD.
	 */
	private void setupMessage() {
		// Only the pair (0, 0) counts as OK and gets no Db_Err line; V_Err 0 with a nonzero Db_Err
		// falls through to the warning branch.
		if(V_Err == 0 && Db_Err == 0) {
			_return_type = RETURN_OK;
			this._message = "Ok";
			return;	
		}
		// The raw code is printed to standard error for every result that is not OK.
		System.err.println("V_Err="+Integer.toString(V_Err));
		int eflag; // flag (0xF000) 
		int ecode; // code (0xFFF)
		this._message = "";
		// Any V_Err below 64, including zero or negative values, is treated as a set of warning
		// bits. Example: 3 under VFT_LOAD adds both the err_VFL_NEED_GEN and err_VFL_NEED_CRT
		// lines.
		if(V_Err < 64) {
			// warnings
			_return_type = RETURN_WARNING;
			this._message += getLocString("err_WARNING_PREFIX") + ": Флаг "+Integer.toString(V_Err)+".\n";
			if(_vegaFlagType ==	VFT_LOAD) {
				// load secret key info					
				if((V_Err & 0x1) != 0) {
					this._message += getLocString("err_VFL_NEED_GEN") + "\n";
					if(_vega != null) {
						// When _vega is set, bits 0x1 and 0x2 each append this days-left line, so
						// a code with both bits set shows it twice.
						this._message += String.format(getLocString("err_V_DAYS_LEFT"),_secretKey,_vega.VegaDaysLeft()) + "\n";
					}
				}
				if((V_Err & 0x2) != 0) {
					this._message += getLocString("err_VFL_NEED_CRT") + "\n";
					if(_vega != null) {
						this._message += String.format(getLocString("err_V_DAYS_LEFT"),_secretKey,_vega.VegaDaysLeft()) + "\n";
					}
				}
				if((V_Err & 0x4) != 0) {
					this._message += getLocString("err_VFL_NEED_ADM") + "\n";
					if(_vega != null) {
						// The 0x4 bit uses VegaDaysLeftA, and this format is given only the day
						// count, with no key id.
						this._message += String.format(getLocString("err_V_ADAYS_LEFT"),_vega.VegaDaysLeftA()) + "\n";
					}
				}
			}
			else if(_vegaFlagType ==	VFT_CHECK) {
				// file check info					
				if((V_Err & 0x1) != 0) {
					// Under VFT_CHECK, only bits 0x1, 0x2, 0x4 and 0x10 add lines, and any other
					// set bit adds nothing.
					this._message += getLocString("err_VFC_DATE") + "\n";
				}
				if((V_Err & 0x2) != 0) {
					this._message += getLocString("err_VFC_OLD") + "\n";
				}
				if((V_Err & 0x4) != 0) {
					this._message += getLocString("err_VFC_IDR") + "\n";
				}
				if((V_Err & 0x10) != 0) {
					this._message += getLocString("err_VFC_CDI") + "\n";
				}
			}
			else this._message += getLocString("err_V_UNDEFINED") + "\n";
		}
		else {
			// error codes
			_return_type = RETURN_ERROR;
			// eflag keeps bits 12–15 and ecode keeps bits 0–11, so any bits above 15 appear in
			// neither part.
			eflag = V_Err&0xF000; 
			ecode = V_Err&0xFFF;
			this._message += getLocString("err_ERROR_PREFIX") + ": Флаг 0x"+Integer.toHexString(eflag)+" Код "+Integer.toString(ecode)+".\n";
			// An eflag of 0 adds no flag line, and values with no case of their own, such as
			// 0x2000, get the undefined text.
			if(eflag != 0) {
				switch(eflag) {
					case 0x1000 :
						this._message += getLocString("err_VF_OPEN") + "\n";
						break;
					case 0x3000 :
						this._message += getLocString("err_VF_READ") + "\n";
						break;
					case 0x4000 :
						this._message += getLocString("err_VF_WRITE") + "\n";
						break;
					case 0x5000 :
						this._message += getLocString("err_VF_INTEGRITY") + "\n";
						break;
					case 0x6000 :
						this._message += getLocString("err_VF_DB") + "\n";
						break;
					default:
						this._message += getLocString("err_V_UNDEFINED") + "\n";
				}
			}
			// Each ecode text is appended without a trailing newline, and codes with no case, such
			// as 205, get err_V_UNDEFINED.
			switch(ecode) {
				case 200:
					this._message += getLocString("err_V_NOT_INIT");
					break;	
				case 201:
					this._message += getLocString("err_V_ERDATE");
					break;	
				case 202:
					this._message += getLocString("err_V_SK");
					break;	
				case 203:
					this._message += getLocString("err_V_CFG");
					break;	
				case 204:
					this._message += getLocString("err_V_CRT");
					break;	
				case 206:
					this._message += getLocString("err_V_ARC");
					break;	
				case 209:
					this._message += getLocString("err_V_SYSID");
					break;	
				case 210:
					this._message += getLocString("err_V_KRCID");
					break;	
				case 211:
					this._message += getLocString("err_V_GRPID");
					break;	
				case 212:
					this._message += getLocString("err_V_NOT_SK");
					break;	
				case 213:
					this._message += getLocString("err_V_MANY_SK");
					break;	
				case 214:
					this._message += getLocString("err_V_SK_NOT_LOAD");
					break;	
				case 215:
					this._message += getLocString("err_V_PSW");
					break;	
				case 216:
					this._message += getLocString("err_V_NOT_CRT");
					break;	
				case 217:
					this._message += getLocString("err_V_NOT_NEWADM");
					break;	
				case 218:
					this._message += getLocString("err_V_NOT_PREADM");
					break;	
				case 219:
					this._message += getLocString("err_V_SIGN");
					break;	
				case 220:
					this._message += getLocString("err_V_SIGN_CSUM");
					break;	
				case 222:
					this._message += getLocString("err_V_DECRYPT_SK");
					break;	
				case 223:
					this._message += getLocString("err_V_DECRYPT_CRT");
					break;	
				case 225:
					this._message += getLocString("err_V_PRT");
					break;	
				case 226:
					this._message += getLocString("err_V_ANS");
					break;	
				case 227:
					this._message += getLocString("err_V_DLL");
					break;	
				case 228:
					this._message += getLocString("err_V_TMINIT");
					break;	
				case 229:
					this._message += getLocString("err_V_TMADAPT");
					break;	
				case 230:
					this._message += getLocString("err_V_TMIO");
					break;	
				case 231:
					this._message += getLocString("err_V_TMFOUND");
					break;	
				case 232:
					this._message += getLocString("err_V_TMBUSY");
					break;	
				case 233:
					this._message += getLocString("err_V_TMDLL");
					break;	
				case 234:
					this._message += getLocString("err_V_INIFILE");
					break;	
				case 235:
					this._message += getLocString("err_V_NOT_MT");
					break;	
				case 236:
					this._message += getLocString("err_V_HASH_MT");
					break;	
				case 250:
					this._message += getLocString("err_V_R_HASH");
					break;	
				case 251:
					this._message += getLocString("err_V_R_REQLEN");
					break;	
				case 252:
					this._message += getLocString("err_V_R_REQTYPE");
					break;	
				case 299:
					this._message += getLocString("err_V_ANSTOUT");
					break;	
				default:
					this._message += getLocString("err_V_UNDEFINED");
			}
		}
		// Runs after both the warning branch and the error branch, so a nonzero Db_Err is reported
		// alongside either.
		if(Db_Err != 0) {
			// database error Db_Err
			this._message += "Db_Err = "+Integer.toString(Db_Err)+"\n";
		}
	}	
}
