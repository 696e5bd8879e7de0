package Vega;

/**
 * Сертификат абонента.
 * <p>
 * <b>Содержит:</b> CN, KN, Id, имя, открытый ключ y, даты Db, De, Di, Df и подпись SB.
 * Сериализованный размер - 218 байт.
 */
public class Crt implements Struct {

	/** Signature of the certificate body. */
	protected Sign SB;

	/**
	 * Date range of using signature key.
	 */
	protected VtDt Db;

	/**
	 * Date range of using signature key.
	 */
	protected VtDt De;

	/**
	 * Date range of using signature key.
	 */
	protected VtDt Di;

	/**
	 * Date range of using signature key.
	 */
	protected VtDt Df;

	/**
	 * Certificate Number.
	 */
	protected int CN;

	/** User Key Number. */
	protected int KN;

	/**
	 * Open key of user.
	 */
	protected int[] y;

	/**
	 * ID of the user.
	 */
	protected byte[] Id;

	/** Имя пользователя */
	protected byte[] Nm;

	/**
	 * Get Crt size.
	 */
	public int Size() {
		return (218); // Получить размер структуры Crt.
	}

	/**
	 * Get error when converting CRT.
	 */
	public int ErrC() {
		return (204); // Получить код ошибки конверсии для структуры
						// Crt
	}

	/**
	 * Array sizes must match the offsets in Save and Load; 218 bytes in total.
	 */
	private void Allc() {
		Db = new VtDt();
		De = new VtDt();
		Di = new VtDt();
		Df = new VtDt();
		y = new int[16];
		SB = new Sign();
		Id = new byte[8];
		Nm = new byte[40];
	}

	/**
	 * Construct.
	 */
	public Crt() {
		Allc();
	}

	/**
	 * Конструктор копии.
	 */
	public Crt(Crt C) {
		Allc();
		Copy(C);
	}

	/**
	 * Проверка подписи текущей записи ключом проверки подписи.
	 * 
	 * @param GstY - open key of signature
	 */
	protected void Chk(int[] GstY, Vega_2 vs) throws Verr {
		Vsign.CheckSY(this, GstY, vs);
	}

	/**
	 * Проверка цепи сертификатов вплоть до сертификатов администратора (V_AdmCN, V_AdmCN1).
	 */
	protected void ChkX(Vega_2 vs) throws Verr {
		// A certificate whose CN equals V_AdmCN1 is accepted without any check.
		if (CN != vs.V_AdmCN1) {
			// Works on a copy, so this certificate is left unchanged while the chain is walked.
			Crt C0 = new Crt(this);
			Crt C1 = new Crt();
			while (true) {
				// SB.CN is the signer's certificate number. The walk ends at the first signer that
				// is one of the two admin certificates.
				int T = C0.SB.CN;
				if (T == vs.V_AdmCN) {
					C0.Chk(vs.V_AdmY, vs);
					break;
				}
				if (T == vs.V_AdmCN1) {
					C0.Chk(vs.V_AdmY1, vs);
					break;
				}
				// Each intermediate signer must pass ChkAdmId (otherwise 20684). Its key y checks
				// the current certificate, and then it becomes the current one.
				C1.ReqC(T, vs);
				if (!vs.ChkAdmId(C1.Id))
					Verr.Err(20684);
				C0.Chk(C1.y, vs);
				C0.Copy(C1);
			}
		}
	}

	/**
	 * Запрос сертификата из базы данных.
	 */
	protected void ReqC(int cn, Vega_2 vs) throws Verr {
		// If the database has no such certificate, Verr 216 is raised.
		if (!vs.DB.CrtReq0(this, cn))
			Verr.Err(216);
	}

	/**
	 * Скопировать сертификат.
	 */
	protected void Copy(Crt C) {
		Db.D = C.Db.D;
		De.D = C.De.D;
		Di.D = C.Di.D;
		Df.D = C.Df.D;
		CN = C.CN;
		KN = C.KN;
		TConv.I2I(y, C.y, 16);
		TConv.B2B(Id, 0, C.Id, 0, 8);
		TConv.B2B(Nm, 0, C.Nm, 0, 40);
		SB.Copy(C.SB);
	}

	public void Save(byte[] x, int p) {
		// Layout: CN 0, KN 4, Id 8, Nm 16, y 56, Db 120, De 122, Di 124, Df 126, SB from 128.
		TConv.I2B(x, p, CN); p += 4;
		TConv.I2B(x, p, KN); p += 4;
		TConv.B2B(x, p, Id, 0, Id.length); p += 8;
		TConv.B2B(x, p, Nm, 0, Nm.length); p += 40;
		TConv.I2B(x, p, y, y.length); Db.Save(x, p += 16*4);
		De.Save(x, p += 2); Di.Save(x, p += 2); Df.Save(x, p += 2); SB.Save(x, p += 2);
	}

	public void Load(byte[] x, int p) {
		CN = TConv.B2I(x, p); p += 4;
		KN = TConv.B2I(x, p); TConv.B2B(Id, 0, x, p += 4, Id.length); p += 8;
		TConv.B2B(Nm, 0, x, p, Nm.length); TConv.B2I(y, y.length, x, p += 40); Db.Load(x, p += 16*4);
		De.Load(x, p += 2); Di.Load(x, p += 2); Df.Load(x, p += 2); SB.Load(x, p += 2);
	}
}
