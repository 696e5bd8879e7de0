package Vega;

/**
 * Кеш проверенных сертификатов с вытеснением давно не использованных.
 */
public class CrtCache {
	private Vega_2 VS;

	/**
	 * C and R are parallel arrays. R[i] is the last-use stamp, and 0 marks an empty slot.
	 */
	private Crt[] C;

	private int[] R;

	private int Req;

	/**
	 * Конструктор.
	 */
	protected CrtCache(Vega_2 vs) {
		VS = vs;
		Req = 0;
		R = new int[Const.CrtCacheSize];
		C = new Crt[Const.CrtCacheSize];
		for (int i = 0; i < Const.CrtCacheSize; i++) {
			C[i] = new Crt();
			R[i] = C[i].CN = 0;
		}
	}

	/**
	 * Поиск сертификата с номером CN в кеше. Если его нет, сертификат
	 * запрашивается из базы, проверяется и замещает самый "забытый".
	 * <p><b>Возвращаемое значение:</b> сертификат
	 */
	protected Crt Get(int CN) throws Verr {
		// CN 0 is rejected because it marks empty slots.
		if (CN == 0) Verr.Err(216);
		int k = 0, r = Integer.MAX_VALUE;
		// Stamps are cleared when the counter reaches Integer.MAX_VALUE.
		if (Req + 1 < 0) {
			for (int i = 0; i < Const.CrtCacheSize; i++) R[i] = 0;
		}
		// One pass finds both a hit and the least recently used slot.
		for (int i = 0; i < Const.CrtCacheSize; i++) {
			if (R[i] < r) {
				r = R[i]; k = i;
			}
			if (C[i].CN == CN) {
				R[i] = ++Req; return C[i];
			}
		}
		C[k].ReqC(CN, VS);
		try {
			C[k].ChkX(VS);
		}
		catch (Verr E) {
			// The slot is emptied so that a certificate that failed its check is never returned
			// from the cache.
			R[k] = C[k].CN = 0;	throw E;
		}
		R[k] = ++Req; return C[k];
	}
}
