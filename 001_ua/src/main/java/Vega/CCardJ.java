package Vega;

/**
 * Класс для работы со смарт-картами. Использует библиотеку CCardJ.dll.
 */
public class CCardJ {

	/** Каталог с CCardJ.dll. */
	private static String Pdll;

	/**
	 * Конструктор берет путь к DLL либо пусто, тогда DLL ищется в текущем каталоге.
	 * 
	 * @param p каталог с DLL
	 */
	public CCardJ(String p) {
		// Pdll is static, so every new CCardJ replaces the path for all callers. Once the DLL is
		// loaded, later paths are ignored.
		Pdll = (p == null) ? "" : p;
		// Windows separator; the file name is appended directly.
		if ((Pdll.length() > 0) && (!Pdll.endsWith("\\"))) Pdll += "\\";
	}

	/**
	 * Прямой вызов функции CCardJ.dll.
	 */
	private static synchronized native int CCJfunc(byte[] from, byte[] to, byte[] file, int func);
	
	/** Признак загруженной библиотеки. */
	private static boolean Inited = false;	// используется для снижения издержек
	
	/** Код последней ошибки. */
	private static int LE;

	/**
	 * Запоминает код ошибки (если он задан) и возбуждает Verr.
	 */
	private static void Err(int e) throws Verr {
		// Err(0) keeps the code the native call just stored in LE. Every failure surfaces as Verr
		// 4298, and the detail is read through LastError().
		if (e > 0) LE = e;
		Verr.Err(4298);	// CCardErr
	}

	/**
	 * Проверку на длину строки и приведение в байтный массив.
	 */
	private static byte[] GetParm(String P, int L) throws Verr {
		int l = P.length();
		// Accepts 1 to L characters; otherwise LE becomes 263.
		if ((l < 1) || (l > L)) Err(263);
		byte[] p = new byte[l];
		TConv.Str2BL(p, 0, P, l);
		return p;
	}

	/**
	 * Поиск карточки; null, если больше нет.
	 */
	private static String Find(int f) throws Verr {
		Init();
		// 13 bytes, of which the name is taken from the first 12.
		byte[] F = new byte[13];
		switch ((LE = CCJfunc(F, null, null, f))) {
		case 0:
			return TConv.B2Str(F, 12);
		// 259 ends the enumeration: null is returned and LE is reset to 0.
		case 259:
			break;
		default:
			Err(0);
		}
		LE = 0;
		return null;
	}

	/**
	 * Грузим dll; в случае неудачи Err.
	 */
	private static void Init() throws Verr {
		// Inited is set only on success, so a failed load is tried again on the next call.
		if (!Inited)
			try {
				System.load(Pdll + "CCardJ.dll");
				Inited = true;
			} catch (UnsatisfiedLinkError e) {
				Err(261);
			} catch (SecurityException e) {
				Err(261);
			}
	}

	/**
	 * Код последней ошибки во внутреннем формате библиотеки CCardJ.
	 */
	public static int LastError() {
		return LE;
	}

	/**
	 * Первая карточка из множества имеющихся. При ошибках методы класса возбуждают Verr.
	 */
	public static String FindFirst() throws Verr {
		return Find(0);
	}

	/**
	 * Следующая карточка из множества имеющихся и если других не осталось то возвращет пусто.
	 */
	public static String FindNext() throws Verr {
		return Find(1);
	}

	/**
	 * Change pin of smart card.
	 * 
	 * @param PIN the pin
	 * @param NewPIN the new pin
	 */
	public static void ChangePIN(String PIN, String NewPIN) throws Verr {
		Init();
		// The PIN is limited to 8 characters here, but 12 in Read and Write.
		if ((LE = CCJfunc(GetParm(PIN, 8), GetParm(NewPIN, 8), null, 2)) != 0)
			Err(0);
	}

	/**
	 * Read binary from smart card.
	 * 
	 * @param PIN the pin
	 * @param Path the path
	 * @return the binary
	 */
	public static byte[] Read(String PIN, String Path) throws Verr {
		// Always returns the full 360-byte buffer, whatever the card holds.
		byte[] B = new byte[360];
		Init();
		if ((LE = CCJfunc(GetParm(PIN, 12), GetParm(Path, 31), B, 3)) != 0) Err(0);
		return B;
	}

	/**
	 * Write binary to smart card.
	 * 
	 * @param PIN the pin
	 * @param Path the path
	 * @param B the B
	 */
	public static void Write(String PIN, String Path, byte[] B) throws Verr {
		Init();
		if ((LE = CCJfunc(GetParm(PIN, 12), GetParm(Path, 31), B, 4)) != 0) Err(0);
	}

}
