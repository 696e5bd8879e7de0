package Vega;

/**
 * Файл конфигурации как таковой.
 * <p>
 * Рабочие параметры организации, открытые ключи, таблица замен и даты ключей.
 */
public class CFGfile implements Struct {

	/** System Id. */
	protected int SysId;									
	
	/** Protection flags. */
	protected int ProtFlg;									

	/** Период в сутках для проверки подписи. */
	protected int SignVerifyDay;							

	/** Период в сутках хранения архива. */
	protected int ArchStoreDay;								

	/** Количество дней до следующей генерации ключей. */
	protected int DaysToGen;								

	/** Количество дней до следующей передачи ключей. */
	protected int DaysToDKE;								

	/** DKEwork. */
	protected int DKEwork;									

	/** DKEmwait. */
	protected int DKEmwait;									

	/** P - open key. */
	protected int[] P = new int[16];	

	/** A - open key. */
	protected int[] A = new int[16];					

	/** Q - open key. */
	protected int[] Q = new int[8];							

	/** Хэш для проверки целостности конфигурации. */
	protected int[] Hash = new int[4];						

	/** Initial GST state. */
	protected int[] HashGstInit = new int[8];				

	/** Таблица замен. */
	protected byte[] MixTable = new byte[1024];				

	/** Заголовок таблицы замен. */
	protected byte[] MixTableH = new byte[64];				

	/** KrcId. */
	protected byte[] KrcId = new byte[2];					

	/** ID группы. */
	protected byte[] GrpId = new byte[4];					

	/** Common Owner Name. */
	protected byte[] cOwnNm = new byte[8];					

	/** Secure Owner Name. */
	protected byte[] sOwnNm = new byte[8];					

	/** Another Owner Name. */
	protected byte[] aOwnNm = new byte[8];					

	/** VtDt of moment converting to current keycash. */
	protected VtDt Dt = new VtDt();					

	/** Таблица дат. */
	protected VtDt[] DatTab = new VtDt[16];					

	/* (non-Javadoc)
	 * @see Vega.Struct#Size()
	 */
	public int Size() {
		// Same length as the config that R_GetCFG decrypts.
		return (1536); // Получить размер структуры CFGfile.
	}

	/* (non-Javadoc)
	 * @see Vega.Struct#ErrC()
	 */
	public int ErrC() {
		return (203); // Получить код ошибки конверсии для структуры
								// CFGfile
	}

	/**
	 * Construct. Разместить в памяти конструктор
	 */
	public CFGfile() {
		for (int i = 0; i < DatTab.length; i++) // Несколько неудобный способ распределения памяти для
			DatTab[i] = new VtDt(); // подчиненных структур (дат ключей)
	}

	/**
	 * Расшифровка и загрузка файла конфигурации с проверкой хэша; при несовпадении возбуждается Verr.
	 * 
	 * @param B шифрованный файл конфигурации (ключ @see Vega.Const#CFGKey)
	 */
	protected void ReadCFG(byte[] B) throws Verr {
		int[] Chk = new int[8];
		// Chk is sized 8 for this key hash. The first 4 words are later reused for the integrity
		// hash.
		HashMD4.GetMD4(Chk, Const.CFGKey, 0, Const.CFGKey.length, 1);
		if (VegaMath.Exist) {
			VegaMath.SetMT(Const.CFGMT, 0, 0);
			VegaMath.SelectMT(0);
		}
		Gst G = new Gst(Chk, Chk, new MixTab(Const.CFGMT));
		// Works on a copy, so B stays encrypted.
		byte[] DS = new byte[Size()];
		TConv.B2B(DS, 0, B, 0, Size());
		
		// decrypt body
		for (int i = 0; i < Size(); i += 8) {
			G.GstCD(DS, i);
		}
		
		// test integrity
		HashMD4.GetMD4(Chk, DS, 0, Size() - 16, 0);

		// read file
		Load(DS, 0);

		if (Vega_2.CmpHash(Chk, Hash)) {
			Verr.Err(20683);
		}
	}

	@Override public void Save(byte[] x, int p) {
		// Layout: SysId 0, ProtFlg 4, six 16-bit values 8-19, Dt 20, DatTab 22-53, KrcId 54, GrpId
		// 56, names 60-83, P 84, A 148, Q 212, HashGstInit 244, MixTableH 432, MixTable 496, Hash
		// 1520-1535.
		TConv.I2B(x, p, SysId); 		p += 4;
		TConv.I2B(x, p, ProtFlg); 		p += 4;
		// Only the low 16 bits of each of these ints are stored.
		TConv.S2B(x, p, (short) SignVerifyDay); 	p += 2;
		TConv.S2B(x, p, (short) ArchStoreDay); 	p += 2;
		TConv.S2B(x, p, (short) DaysToGen); 	p += 2;
		TConv.S2B(x, p, (short) DaysToDKE); 	p += 2;
		TConv.S2B(x, p, (short) DKEwork); 	p += 2;
		TConv.S2B(x, p, (short) DKEmwait); 	Dt.Save(x, p += 2);
		for (int i = 0; i < 16; i++) {
			DatTab[i].Save(x, p += 2);
		}

		TConv.B2B(x, p += 2, KrcId, 0, KrcId.length); p += 2;
		TConv.B2B(x, p, GrpId, 0, GrpId.length); p += 4;
		TConv.B2B(x, p, cOwnNm, 0, cOwnNm.length); p += 8;
		TConv.B2B(x, p, sOwnNm, 0, sOwnNm.length); p += 8;
		TConv.B2B(x, p, aOwnNm, 0, aOwnNm.length); p += 8;
		TConv.I2B(x, p, P, P.length); p += 64;
		TConv.I2B(x, p, A, A.length); p += 64;
		TConv.I2B(x, p, Q, Q.length); p += 32;
		// HashGstInit fills 32 bytes of a 188-byte span. The remaining 156 bytes are neither
		// written here nor read by Load.
		TConv.I2B(x, p, HashGstInit, HashGstInit.length); p += 188;
		TConv.B2B(x, p, MixTableH, 0, MixTableH.length); p += 64;
		TConv.B2B(x, p, MixTable, 0, MixTable.length); 
		TConv.I2B(x, p + MixTable.length, Hash, Hash.length);
	}

	@Override public void Load(byte[] x, int p) {
		SysId = TConv.B2I(x, p); 		p += 4;
		ProtFlg = TConv.B2I(x, p); 		p += 4;
		SignVerifyDay = TConv.B2S(x, p); 	p += 2;
		ArchStoreDay = TConv.B2S(x, p); 	p += 2;
		DaysToGen = TConv.B2S(x, p); 	p += 2;
		DaysToDKE = TConv.B2S(x, p); 	p += 2;
		DKEwork = TConv.B2S(x, p); 	p += 2;
		DKEmwait = TConv.B2S(x, p); 	Dt.Load(x, p += 2);
		for (int i = 0; i < 16; i++) {
			DatTab[i].Load(x, p += 2);
		}

		TConv.B2B(KrcId, 0, x, p += 2, KrcId.length); p += 2;
		TConv.B2B(GrpId, 0, x, p, GrpId.length); p += 4;
		TConv.B2B(cOwnNm, 0, x, p, cOwnNm.length); p += 8;
		TConv.B2B(sOwnNm, 0, x, p, sOwnNm.length); p += 8;
		TConv.B2B(aOwnNm, 0, x, p, aOwnNm.length); p += 8;
		TConv.B2I(P, P.length, x, p); p += 64;
		TConv.B2I(A, A.length, x, p); p += 64;
		TConv.B2I(Q, Q.length, x, p); p += 32;
		TConv.B2I(HashGstInit, HashGstInit.length, x, p); p += 188;
		TConv.B2B(MixTableH, 0, x, p, MixTableH.length); p += 64;
		TConv.B2B(MixTable, 0, x, p, MixTable.length); 
		TConv.B2I(Hash, 4, x, p + MixTable.length);
	}
}
