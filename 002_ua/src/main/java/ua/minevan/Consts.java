/*
 * Holds the shared constants of the ua.minevan provider code and the static helpers that use them:
 * the provider and algorithm names, dotted OID strings and byte arrays, numeric error codes, and
 * two 64-byte tables. GetMsgError turns an error code into display text in Russian, Ukrainian or
 * English, chosen from AvtorJcaProv's locale, and prefixes the hex code built by ErrorCode.
 * algorithmOid and algorithmName map between algorithm names and OIDs in each direction and throw
 * NoSuchAlgorithmException with that localized text for anything unknown. ByteReverse is a
 * separate in-place helper. Several static fields are non-final, so every user of the class shares
 * and can change them.
 */
package ua.minevan;

import java.security.NoSuchAlgorithmException;

import sun.security.util.ObjectIdentifier;

/**
 * A static holder, never instantiated in the code shown; its package-private members can be
 * reached only from classes in ua.minevan.
 */
public class Consts {
	// jca provider name
	final static String providerName = "AvtorJcaProv";
	final static String unnamedKeyLabel = "?UnnamedKey";
	
	// algorithm names
	final static String dstuAlgorithmName = "DSTU4145";
	final static String dstuHwAlgorithmName = "DSTU4145_HW";
	final static String gostAlgorithmName = "GOST28147";
	
	// algorithm OIDs (in dotted string form)
	final static String gostEcbPaddingOid = "1.2.804.2.1.1.1.1.1.1.1", gostCntOid = "1.2.804.2.1.1.1.1.1.1.2", 
			gostCfbOid = "1.2.804.2.1.1.1.1.1.1.3";
	
    /**
     * algorithmOid matches these names case-insensitively, and algorithmName returns them exactly
     * as written here.
     */
    final static String avtorDhName = "AVTORDH", ecdhStdName = "ECDHSTD", ecdhCftName = "ECDHCFT", 
            dstuAName = "DSTU4145A", gost34311Name = "GOST34311";
    
    /**
     * Static but not final, so any class in the package can change it, and that value is seen by
     * every later reader.
     */
    static int curveSize = 191; 
    
    /**
     * Public, static and non-final, so the array is one shared instance: writing into its elements
     * changes it for every caller.
     */
    public  static byte[] stdOid = {42, -122, 36, 2, 1, 1, 1, 1, 3, 1, 1};
    /**
     * The same eleven bytes as stdOid, followed by two more bytes.
     */
    public  static byte[] stdOidCurve = {42, -122, 36 , 2 , 1, 1, 1, 1, 3, 1, 1, 2, 4};
    /**
     * The curve OID strings below differ only in their last arc, which runs from 0 to 9 in
     * increasing order of the size in their names. For example, 163 ends in .0, 191 in .4 and 431
     * in .9.
     */
    public  static String strStdOidCurve191 = "1.2.804.2.1.1.1.1.3.1.1.2.4";
    public  static String strStdOidCurve163 = "1.2.804.2.1.1.1.1.3.1.1.2.0";
    public  static String strStdOidCurve167 = "1.2.804.2.1.1.1.1.3.1.1.2.1";
    public  static String strStdOidCurve173 = "1.2.804.2.1.1.1.1.3.1.1.2.2";
    public  static String strStdOidCurve179 = "1.2.804.2.1.1.1.1.3.1.1.2.3";
    public  static String strStdOidCurve233 = "1.2.804.2.1.1.1.1.3.1.1.2.5";
    public  static String strStdOidCurve257 = "1.2.804.2.1.1.1.1.3.1.1.2.6";
    public  static String strStdOidCurve307 = "1.2.804.2.1.1.1.1.3.1.1.2.7";
    public  static String strStdOidCurve367 = "1.2.804.2.1.1.1.1.3.1.1.2.8";
    public  static String strStdOidCurve431 = "1.2.804.2.1.1.1.1.3.1.1.2.9";
    /**
     * This string is the same as the oidAvtorDh value that algorithmOid and algorithmName use for
     * the AVTORDH name.
     */
    public  static String strStdOid = "1.2.804.2.1.1.1.1.3.1.1";
    public  static String strStdOidPrivKey = "1.2.804.2.1.1.1.1.3.1.2";
    
    /**
     * A fixed 64-byte table that is package-private and non-final, so classes in the package can
     * read it or overwrite its contents.
     */
    static byte[] keyBytesA = {-27, 67, -21, 84, -52, 89, 83, -68, 23, 42, 39, -58, 23, -47, -101, -61,
            60, -107, -100, -98, 21, -30, -127, 108, 48, 62, -27, -92, 31, -95, 20, 80,
            124, -24, -70, 96, 45, -111, 114, -77, -85, 20, -127, -126, -90, 40, 82, 109,
            32, 14, 7, -39, 97, -54, -90, -40, -56, -124, -47, 76, 53, -103, 84, 5};
    /**
     * Has the same 64-byte length as keyBytesA. Nothing in this class writes to it.
     */
    static byte[] keyBytesB = new byte[64];
    // --------------ошибки--------------
    /// <summary>Нулевой указатель</summary>
    public static final int errNullPointer = 1;
    /// <summary>Ридер или карта отсутствует</summary>
    public static final int errReaderAbsent = 2;
    /// <summary>Не удалось подключиться к смарт-карте</summary>
    public static final int errNotConnected = 3;
    /// <summary>Ключ отсутствует</summary>
    public static final int errKeyIsAbsent = 4;
    /// <summary>Неправильный отклик от администратора</summary>
    public static final int errInvalidDataAdmin = 5;
    /// <summary>Неправильные параметры</summary>
    public static final int errInvalidParameterFunction = 6;
    /// <summary>Недопустимый тип ключа</summary>
    public static final int errInvalidKeyType = 7;
    /// <summary>Ошибка отключения от смарт-карты</summary>
    public static final int errDisconnect = 8;
    /// <summary>Недостаточно памяти на смарт-карте</summary>
    public static final int errNoMemoryOnCard = 9;
    /// <summary>Неправильные криптопараметры</summary>
    public static final int errInvalidCryptoParameter = 10;
    /// <summary>Указанный алгоритм не поддерживается</summary>
    public static final int errAlgorithmNotSupported = 11;
    /// <summary>Ошибка шифрования данных</summary>
    public static final int errEncryptData = 12;
    /// <summary>Ошибка расшифрования данных</summary>
    public static final int errDecryptData = 13;
    /// <summary>Недопустимая структура данных</summary>
    public static final int errInvalidStructureData = 14;
    /// <summary>Не найден сертификат для расшифрования</summary>
    public static final int errNotFoundCertForDecrypt = 15;
    /// <summary>Недопустимый тип параметра</summary>
    public static final int errInvalidParamType = 16;
    /// <summary>Ошибка генерации общего секрета</summary>
    public static final int errGenerateSharedSecret = 17;
    /// <summary>Ошибка работы со смарт-картой</summary>
    public static final int errWorkWithCard = 18;
    /// <summary>Ошибка инициализации</summary>
    public static final int errInvalidInit = 19;
    /// <summary>Ключ недоступен</summary>
    public static final int errKeyInaccessible = 20;
    /// <summary>Дублирование имен</summary>
    public static final int errNeedOtherAliase = 21;
    /// <summary>Ошибка подписи данных</summary>
    public static final int errSignData = 22;
    /// <summary>Неправильная подпись</summary>
    public static final int errVerifySign = 23;
    /// <summary>Недопустимый новый ПИН</summary>
    public static final int errInvalidChangePin = 24;
    /// <summary>Устройство заблокировано</summary>
    public static final int errDeviceBlocked = 25;
    /// <summary>Операция отменена пользователем</summary>
    public static final int errUserCancel = 26;
    /**
     * This is the only code without its own summary. GetMsgError describes it as the device being
     * uninitialized or unreachable.
     */
    public static final int errMutex = 27;
    /// <summary>Смарт-карта не активирована или не поддерживается</summary>
    public static final int errCardNotActiv = 28;
    /// <summary>Требуется ПИН</summary>
    public static final int errNeedPin = 29;
    /// <summary>Ошибка защищенного канала</summary>
    public static final int errSecureChannel = 30;
    /// <summary>Идентификатор не найден</summary>
    public static final int errAliaseNotFound = 31;
    // Неправильный ПИН: коды 32...46 = 32 + число оставшихся попыток, код 47 = неправильный ПИН
    public static final int errInvalidPinC = 32;

    /// <summary>Требуется вмешательство пользователя</summary>
    public static final int errNeedUserIntervention = 48;
    
	// получить код ошибки 32 + (количество попыток & 0xF):
	static int encodePinAttempts(int i){
		// ORs the low four bits of the count into 0x20. For example, 3 attempts gives 0x23 = 35
		// and 16 wraps to 32. A count of 15 gives 47, which GetMsgError reports as a plain invalid
		// PIN with no count.
		return  0x20 | (i & 0xF);
	}
	
	// if locale is not available then english is set
	public static  String GetMsgError(int errCode){
		// The switch statements below fill this in. A code that none of their cases match leaves
		// it empty, so the result is only the hex prefix and a colon.
		String msg="";
		String errStr;
		// Only the language part of the locale is compared, so a locale such as ru_UA still
		// selects Russian. Any language other than ru or uk falls through to English.
		String language = AvtorJcaProv.getLocale().getLanguage();
		if (language.equals("ru")) // ru
		{
			// Code 47 is checked before the 32..46 range, so it gets the message without a count.
			// The range test below excludes it.
			if(errCode == 47) return ErrorCode(errCode) + ": " + "Неправильный ПИН"; 
			
			if((errCode < 47) && (errCode >= 32)){
				// The low nibble is the remaining attempt count that encodePinAttempts stored. For
				// example, 35 & 0xF = 3 attempts.
				long l = errCode & 0xF;
				return ErrorCode(errCode) + ": " + "Неправильный ПИН ( осталось " + l + " попыток)"; 
		    }
			
			// The switch cases cover codes 1 to 31 and 48. Code 48 sits above the PIN range, so it
			// reaches the switch rather than an early return.
			switch (errCode)
			{
				case errNullPointer: 
					msg = "Неправильные данные";
						break; 
					case errReaderAbsent: 
					msg = "Требуемый ридер или карта отсутствует";
						break; 
					case errNotConnected: 
					msg = "Невозможно подключиться к смарт-карте";
						break; 
					case errKeyIsAbsent: 
					msg = "Ключ отсутствует";
						break; 
					case errInvalidDataAdmin: 
					msg = "Неправильный отклик от администратора";
						break; 
					case errInvalidParameterFunction: 
					msg = "Неправильные параметры";
						break; 
					case errInvalidKeyType: 
					msg = "Недопустимый тип ключа";
						break; 
					case errDisconnect: 
					msg = "Ошибка отключения от смарт-карты";
						break; 
					case errNoMemoryOnCard: 
					msg = "Недостаточно памяти на смарт-карте";
						break; 
					case errInvalidCryptoParameter: 
					msg = "Неправильные криптопараметры";
						break; 
					case errAlgorithmNotSupported: 
					msg = "Указанный алгоритм не поддерживается";
						break; 
					case errEncryptData: 
					msg = "Ошибка шифрования данных";
						break; 
					case errDecryptData: 
					msg = "Ошибка расшифрования данных";
						break; 
					case errInvalidStructureData: 
					msg = "Недопустимая структура данных";
						break; 
					case errNotFoundCertForDecrypt: 
					msg = "Не найден сертификат для расшифрования";
						break; 
					case errInvalidParamType: 
					msg = "Недопустимый тип параметра";
						break; 
					case errGenerateSharedSecret: 
					msg = "Ошибка генерации общего секрета";
						break; 
					case errWorkWithCard: 
					msg = "Ошибка работы со смарт-картой";
						break; 
					case errInvalidInit: 
					msg = "Ошибка инициализации";
						break; 
					case errKeyInaccessible: 
					msg = "Ключ недоступен";
						break; 
					case errNeedOtherAliase: 
					msg = "Дублирование имен";
						break; 
					case errSignData: 
					msg = "Ошибка подписи данных";
						break; 
					case errVerifySign: 
					msg = "Неправильная подпись";
						break; 
					case errInvalidChangePin: 
					msg = "Недопустимый новый ПИН";
						break; 
					case errDeviceBlocked: 
					msg = "Устройство заблокировано";
						break; 
					case errUserCancel: 
					msg = "Операция отменена пользователем";
						break; 
					case errMutex: 
					msg = "Устройство не инициализировано или доступ к устройству невозможен";
						break; 
					case errCardNotActiv: 
					msg = "Смарт-карта не активирована или не поддерживается";
						break; 
					case errNeedPin: 
					msg = "Требуется ПИН";
						break; 
					case errSecureChannel: 
					msg = "Ошибка защищенного канала";
						break; 
					case errAliaseNotFound: 
					msg = "Идентификатор не найден";
						break; 
					case errNeedUserIntervention: 
					msg = "Необходимо вмешательство пользователя";
						break; 
			}
		}
		else
		{
			// Ukrainian uses the same layout as the Russian branch: the 47 check first, then the
			// 32..46 count, then the switch.
			if(language.equals("uk")) // uk
			{
				
					if (errCode == 47)
						return ErrorCode(errCode) + ": " + "Неправильний ПІН"; 
					
					if ((errCode < 47) && (errCode >= 32)){
						long l = errCode & 0xF;
						return ErrorCode(errCode) + ": " + "Неправильний ПІН ( залишилось " + l + " спроб)"; 
					}
					
					switch (errCode)
					{ 
					case errNullPointer: 
					msg = "Неправильні дані";
						break; 
					case errReaderAbsent: 
					msg = "Необхідний рідер відсутній";
						break; 
					case errNotConnected: 
					msg = "Неможливо підключитись до смарт-карти";
						break; 
					case errKeyIsAbsent: 
					msg = "Ключ відсутній";
						break; 
					case errInvalidDataAdmin: 
					msg = "Неправильний відгук від адміністратора";
						break; 
					case errInvalidParameterFunction: 
					msg = "Неправильні параметри";
						break; 
					case errInvalidKeyType: 
					msg = "Неприпустимий тип ключа";
						break; 
					case errDisconnect: 
					msg = "Помилка відключення від смарт-карти";
						break; 
					case errNoMemoryOnCard: 
					msg = "Недостатньо пам'яті на смарт-карті";
						break; 
					case errInvalidCryptoParameter: 
					msg = "Неправильні криптографічні параметри";
						break; 
					case errAlgorithmNotSupported: 
					msg = "Вказанній алгоритм не підтримується";
						break; 
					case errEncryptData: 
					msg = "Помилка шифрування даних";
						break; 
					case errDecryptData: 
					msg = "Помилка розшифрування даних";
						break; 
					case errInvalidStructureData: 
					msg = "Неправильна структура даних";
						break; 
					case errNotFoundCertForDecrypt: 
					msg = "Відсутній сертифікат для розшифрування даних";
						break; 
					case errInvalidParamType: 
					msg = "Неприпустимий тип параметру";
						break; 
					case errGenerateSharedSecret: 
					msg = "Помилка генерації загального секрету";
						break; 
					case errWorkWithCard: 
					msg = "Помилка при роботі зі смарт-картою";
						break; 
					case errInvalidInit: 
					msg = "Помилка ініціалізації";
						break; 
					case errKeyInaccessible: 
					msg = "Ключ недоступний";
						break; 
					case errNeedOtherAliase: 
					msg = "Дублювання імен";
						break; 
					case errSignData: 
					msg = "Помилка підпису даних";
						break; 
					case errVerifySign: 
					msg = "Неправильний підпис";
						break; 
					case errInvalidChangePin: 
					msg = "Неприпустимий новій ПІН";
						break; 
					case errDeviceBlocked: 
					msg = "Пристрій заблоковано";
						break; 
					case errUserCancel: 
					msg = "Операція відмінена користувачем";
						break; 
					case errMutex: 
					msg = "Пристрій не ініціалізовано або доступ до нього неможливий";
						break; 
					case errCardNotActiv: 
					msg = "Смарт-карта не активована або не підтримується";
						break; 
					case errNeedPin: 
					msg = "Необхідний ПІН";
						break; 
					case errSecureChannel: 
					msg = "Помилка захищеного каналу";
						break; 
					case errAliaseNotFound: 
					msg = "Ідентифікатор не знайдений";
						break; 
					case errNeedUserIntervention: 
					msg = "Необхідне втручання користувача";
						break; 
					}
				}
				else { // other langs are set to english
					// The English fallback repeats that order, so code 47 and the counted PIN
					// codes never reach the switch.
					if (errCode == 47)
						return ErrorCode(errCode) + ": " + "Invalid PIN"; 
					
					if ((errCode < 47) && (errCode >= 32)){
						long l = errCode & 0xF;
						return ErrorCode(errCode) + ": " + "Invalid PIN (" + l + " attempts remain)"; 
					}
					
					
					switch (errCode)
					{ 
					case errNullPointer: 
					msg = "Null object";
					      break; 
					case errReaderAbsent: 
					msg = "Reader or card is absent";
						break; 
					case errNotConnected: 
					msg = "Can not connect";
						break; 
					case errKeyIsAbsent: 
					msg = "Key is absent";
						break; 
					case errInvalidDataAdmin: 
					msg = "Invalid data from administrator";
						break; 
					case errInvalidParameterFunction: 
					msg = "Invalid parameter";
						break; 
					case errInvalidKeyType: 
					msg = "Invalid key type";
						break; 
					case errDisconnect: 
					msg = "Disconnection error";
						break; 
					case errNoMemoryOnCard: 
					msg = "No memory on the card";
						break; 
					case errInvalidCryptoParameter: 
					msg = "Invalid cryptographic parameters";
						break; 
					case errAlgorithmNotSupported: 
					msg = "Algorithm isn't supported";
						break; 
					case errEncryptData: 
					msg = "Encryption error";
						break; 
					case errDecryptData: 
					msg = "Decryption error";
						break; 
					case errInvalidStructureData: 
					msg = "Invalid data structure";
						break; 
					case errNotFoundCertForDecrypt: 
					msg = "Certificate for decryption is not found";
						break; 
					case errInvalidParamType: 
					msg = "Invalid parameter's type";
						break; 
					case errGenerateSharedSecret: 
					msg = "Shared secret generation error";
						break; 
					case errWorkWithCard: 
					msg = "Card command error";
						break; 
					case errInvalidInit: 
					msg = "Invalid initialization";
						break; 
					case errKeyInaccessible: 
					msg = "Key is inaccessible";
						break; 
					case errNeedOtherAliase: 
					msg = "Duplicate name";
						break; 
					case errSignData: 
					msg = "Sign data error";
						break; 
					case errVerifySign: 
					msg = "Signature verification  error";
						break; 
					case errInvalidChangePin: 
					msg = "Invalid new PIN";
						break; 
					case errDeviceBlocked: 
					msg = "The device is blocked";
						break; 
					case errUserCancel: 
					msg = "Canceled by user";
						break; 
					case errMutex: 
					msg = "The device is not initialized or access to the device is impossible";
						break; 
					case errCardNotActiv: 
					msg = "The card is not activated or not supported";
						break; 
					case errNeedPin: 
					msg = "PIN required";
						break; 
					case errSecureChannel: 
					msg = "Secure channel error";
						break; 
					case errAliaseNotFound: 
					msg = "Alias not found";
						break; 
					case errNeedUserIntervention: 
					msg = "Need user intervention";
						break; 
					}
				}
		}
		// Only switch results reach this point. Each PIN code has already returned with its own
		// text.
		errStr = ErrorCode(errCode) + ": " + msg;
		return errStr;
	}
	
	/**
	 * Builds the hex code string. For example, 5 becomes "05" and gives "417605", while 47 becomes
	 * "2f" and gives "41762f".
	 */
	private static String ErrorCode(int errCode)
	{
		String prefix = "4176";
		String s = Integer.toHexString(errCode);
		// Pads codes below 0x10 to two hex digits, so codes 0 to 255 always give a six-character
		// result. Negative codes are also below 0x10 and get the extra 0 in front of eight hex
		// digits.
		if (errCode < 0x10)
			s = "0" + s;
		return prefix + s;
	}
	  /**
	   * Maps a name to its dotted OID, ignoring case. A name that matches none of the six checks
	   * throws NoSuchAlgorithmException with the localized errAlgorithmNotSupported text.
	   */
	  static String algorithmOid(String algorithmName) throws NoSuchAlgorithmException
	    {
	    	String oid="";
	    	// These local OIDs repeat the gost*Oid class fields and the strStdOid value. Changing
	    	// one copy leaves the others with the old value.
	    	final String oidAvtorDh = "1.2.804.2.1.1.1.1.3.1.1", oidEcdhStd = "1.2.804.2.1.1.1.1.3.5",
	    			oidEcdhCft = "1.2.804.2.1.1.1.1.3.4", oidGostEcbPadding = "1.2.804.2.1.1.1.1.1.1.1",
	    			oidGostCnt = "1.2.804.2.1.1.1.1.1.1.2", oidGostCfb = "1.2.804.2.1.1.1.1.1.1.3";
	        String algoName = algorithmName;
	        if(algoName.equalsIgnoreCase(Consts.avtorDhName))
	            oid = oidAvtorDh;
	        else if(algoName.equalsIgnoreCase(Consts.ecdhStdName))
	            oid = oidEcdhStd;
	        else if(algoName.equalsIgnoreCase(Consts.ecdhCftName))
	            oid = oidEcdhCft;
	        else if(algoName.equalsIgnoreCase("GOST28147/CNT/NoPadding"))
	            oid = oidGostCnt;
	        else if(algoName.equalsIgnoreCase("GOST28147/ECB/PKCS5Padding"))
	            oid = oidGostEcbPadding;
	        else if(algoName.equalsIgnoreCase("GOST28147") || algoName.equalsIgnoreCase("GOST28147/CFB/NoPadding"))
	            oid = oidGostCfb;
	        else
	            throw new NoSuchAlgorithmException(Consts.GetMsgError(errAlgorithmNotSupported));
	        return oid;
	    }
	  	/**
	  	 * The reverse of algorithmOid. The CFB OID comes back as "GOST28147/CFB/NoPadding", not
	  	 * the bare GOST28147 name, so mapping a bare name to its OID and back returns the full
	  	 * transformation string.
	  	 */
	  	static String algorithmName(ObjectIdentifier algorithmIdentifier) throws NoSuchAlgorithmException
	    {
	    	final String oidAvtorDh = "1.2.804.2.1.1.1.1.3.1.1", oidEcdhStd = "1.2.804.2.1.1.1.1.3.5",
	    			oidEcdhCft = "1.2.804.2.1.1.1.1.3.4", oidGostEcbPadding = "1.2.804.2.1.1.1.1.1.1.1",
	    			oidGostCnt = "1.2.804.2.1.1.1.1.1.1.2", oidGostCfb = "1.2.804.2.1.1.1.1.1.1.3";
	    	String  algoName="";
	        // Matches through the identifier's string form, so each comparison below is against a
	        // dotted OID string.
	        String algoOid = algorithmIdentifier.toString();
	        
	        if(algoOid.equalsIgnoreCase(oidAvtorDh))
	        {
	        	algoName = Consts.avtorDhName;
	        }
	        else if(algoOid.equalsIgnoreCase(oidEcdhStd))
	        	algoName = Consts.ecdhStdName;
	        else if(algoOid.equalsIgnoreCase(oidEcdhCft))
	        	algoName = Consts.ecdhCftName;
	        else if(algoOid.equalsIgnoreCase(oidGostCnt))
	        algoName = "GOST28147/CNT/NoPadding";
	        else if(algoOid.equalsIgnoreCase(oidGostCfb))
	    	algoName = "GOST28147/CFB/NoPadding";
	        else if(algoOid.equalsIgnoreCase(oidGostEcbPadding))
	        	algoName = "GOST28147/ECB/PKCS5Padding";
	        else
	            throw new NoSuchAlgorithmException(Consts.GetMsgError(errAlgorithmNotSupported));
	        return algoName;
	    }
		/**
		 * Reverses the first len bytes of data in place. For example, with len 4, [a,b,c,d]
		 * becomes [d,c,b,a].
		 */
		public static void ByteReverse(byte[] data, int len) {
			// A null array returns with nothing changed. A non-null array is not checked against
			// len.
			if(data == null)			
				return;
			int i, j;
			i= 0;
			// With len larger than the array, this starting index is out of range, and the first
			// swap throws ArrayIndexOutOfBoundsException.
			j = len - 1;
			// Runs len/2 swaps. With an odd len such as 5, the loop makes two swaps and the middle
			// byte stays where it is. A len of 0 or 1 makes no swaps.
			while (i < len/2){
				byte tmp = data[i];
				data[i] = data[j];
				data[j] = tmp;
				i++;
				j--;
			}
		}

}
