package ua.minevan.DsLib;

import ua.minevan.DsLib.Algorithms.CryptoAlgorithmFactory;
import ua.minevan.DsLib.Algorithms.MessageDigestAlg;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DdecException;
import ua.minevan.DsLib.Utils.Pointer;
import ua.minevan.DsLib.Utils.Two;

/**
 * Класс ответа ЦЗС на запрос штампа времени. Позволяет извлечь значения 
 * основных атрибутов формата {@link FormatRfc3161ResponseId FormatRfc3161ResponseId}, а если статус ответа
 * <code>{@link StatusInfo StatusInfo}.{@link StatusInfo#statusStat statusStat}</code> позволяет, то и сам
 * штамп. 
 */
public class TimeStampResponse {
	int						status;
	int						failureInfo;
	String					statusString;
	byte[]					cms;
	byte[]					pTstInfo;
	MessageDigestAlg		digestAlg;

	/**
	 * This reverses the bit order of one octet: 0x01 becomes 0x80. The result is sign-extended to
	 * int, so the caller masks it with 0xFF.
	 */
	static int bitrevers(byte b)
	{
		b = (byte)(((b & 0x55) << 1) | ((b >> 1) & 0x55));
		b = (byte)(((b & 0x33) << 2) | ((b >> 2) & 0x33));
		b = (byte)(((b & 0x0F) << 4) | ((b >> 4) & 0x0F));
		return b;
	}

	/**
	 * Конструктор объекта на основе поступающих от ЦЗС данych штампа времени. Если формат ошибочный генерируется исключение.
	 */
	public TimeStampResponse( 
			byte[] derData  // данные ответа в формате {@link FormatRfc3161ResponseId FormatRfc3161ResponseId}
			) throws DsDataCorruptedException
	{
		Two<Pointer, Integer> o;
		status = 0;
		failureInfo = 0;
		pTstInfo = null;
		digestAlg = null;

		// The buffer must be exactly one DER element of more than 2 octets, so trailing octets are
		// rejected.
		if (derData.length <= 2 || Ddec.DerGetTotalSize(derData) != derData.length) throw new DsDataCorruptedException();
		boolean GOTO_LABEL_CMSONLY = false;
		byte[] pData = null;
		// If no status integer can be read, the whole buffer is tried as a bare CMS. In that case
		// the status stays 0 and no status string or failure info is read.
		try {status = Ddec.DerGetElementInt(derData, "SSI");}
		catch (DdecException e)
		{
			try {pData = Ddec.DerGetElementBuf(derData, "s"); GOTO_LABEL_CMSONLY = true;} catch (DdecException e1) {throw new DsDataCorruptedException();}
		}
		if (!GOTO_LABEL_CMSONLY)
		{
			// The status string is optional, and when it is absent it stays null.
			try {statusString = Ddec.DerGetElementStr(derData, "SSiSC");} catch (DdecException e) {statusString = null;}
			try
			{
				o = Ddec.DerGetElementPtr(derData, "SSiosG");
				byte ss = 0;
				// Each octet is bit-reversed and placed at the next 8-bit shift, so the first
				// octet becomes the low byte of the mask. For example, an initial octet of 0x80
				// gives 0x01.
				for (int sz = o.second; sz > 0; --sz) { failureInfo |= (bitrevers((byte) o.first.Get()) & 0xFF)<<ss; o.first.Next(); ss += 8; }
			}
			catch (DdecException e) {}
			// With no token, the constructor returns normally and pTstInfo stays null. Getters
			// then throw DsInvalidOperationException, and comparisons return false.
			try {pData = Ddec.DerGetElementBuf(derData, "Sss");} catch (DdecException e) {return;}
		}
		cms = pData;
		try
		{
			String oid = Ddec.DerGetElementOid(cms, "SdE0SiuSD");
			// The content type must be the RFC 3161 TSTInfo OID.
			if (!oid.equals("1.2.840.113549.1.9.16.1.4")) throw new DsDataCorruptedException();
			pTstInfo =  Ddec.DerGetElementBuf(cms, "SdE0SiuSdE0Q");
			// The token info must be exactly one DER element, with no trailing octets.
			if (pTstInfo.length != Ddec.DerGetTotalSize(pTstInfo)) throw new DsDataCorruptedException();
		}
		catch (DdecException e) {throw new DsDataCorruptedException();}
	}

	/**
	 * Получение кода статуса ответа.
	 * @return код статуса.
	 */
	public int getStatus() {return status;}


	/**
	 * Получение кода ошибки ответа (в случае статуса <code>{@link StatusInfo StatusInfo}.{@link StatusInfo#statusR statusR}</code>).
	 * Признаки ошибок объединены в битовую маску, отдельные признаки проверяются 
	 * операцией <code>&</code> логическое "и".
	 */
	public int getFailureInfo() {return failureInfo;}

	/**
	 * Помощная информация по статусу <code>{@link StatusInfo StatusInfo}.{@link StatusInfo#statusStat statusStat}</code> ответа
	 */
	public String getStatusString() {return statusString;}

	/**
	 * Получение CMS поля ответа.
	 * @return указатель на буфер CMS ответа
	 */
	public byte[] getCms() throws DsInvalidOperationException
	{
		if (pTstInfo == null) throw new DsInvalidOperationException();
		return cms;
	}

	/**
	 * Получение номера политики штампа ответа.
	 * @return OID политики.
	 */
	public String getPolicy() throws DsInvalidOperationException, DsDataCorruptedException
	{
		if (pTstInfo == null) throw new DsInvalidOperationException();
		try {return Ddec.DerGetElementOid(pTstInfo, "SiD");}
		catch (DdecException e) {throw new DsDataCorruptedException();}
	}

	/**
	 * Получение серийного номера штампа времени.
	 * @return указатель на буфер серийного номрера штампа.
	 */
	public byte[] getSerial() throws DsInvalidOperationException, DsDataCorruptedException
	{
		if (pTstInfo == null) throw new DsInvalidOperationException();
		try {return Ddec.DerGetElementBuf(pTstInfo, "SidsI");}
		catch (DdecException e) {throw new DsDataCorruptedException();}
	}

	/**
	 * Получение времени генерации штампа.
	 * @return время генерации штампа
	 */
	public long getGenerationTime() throws DsDataCorruptedException
	{
		try {return Ddec.DerGetElementTime(pTstInfo, "SidsiT");}
		catch (DdecException e) {throw new DsDataCorruptedException();}
	}

	/**
	 * Сравнение данных ответа штампа с запросом.
	 * @param derReq массив с данными запроса штампа.
	 * @return  <code>true</code> если эти значения совпадают (алгоритм хеша, хеш и номер раунда)
	 */
	public boolean compareWithRequest(byte[] derReq)
	{
		Two<Pointer, Integer> o1, o2;
		if (pTstInfo == null) return false;
		try
		{
			o1 = Ddec.DerGetElementPtr(derReq, "SiSSD");
			o2 = Ddec.DerGetElementPtr(pTstInfo, "SidSSD");
		}
		catch (DdecException e) {return false;}
		if (!o1.second.equals(o2.second)) return false;
		// The lengths are already equal, so copying o1.second octets from the response covers the
		// whole element.
		if (!o1.first.CompareTo(o2.first.Copy(o1.second))) return false;

		try
		{
			o1 = Ddec.DerGetElementPtr(derReq, "SiSsQ");
			o2 = Ddec.DerGetElementPtr(pTstInfo, "SidSsQ");
		}
		catch (DdecException e) {return false;}
		if (!o1.second.equals(o2.second)) return false;
		if (!o1.first.CompareTo(o2.first.Copy(o1.second))) return false;

		try
		{
			// When the request has no nonce, the outer catch skips this check. When the request
			// has a nonce but the response does not, the result is false.
			o1 = Ddec.DerGetElementPtr(derReq, "SisodI");
			try {o2 = Ddec.DerGetElementPtr(pTstInfo, "SidsitosobI");}
			catch (DdecException e) { return false;}
			if (!o1.second.equals(o2.second)) return false;
			if (!o1.first.CompareTo(o2.first.Copy(o1.second))) return false;
		}
		catch (DdecException e) {}
		return true;
	}

	/**
	 * Сравнение штампа с предположительно похэшированными данными.
	 * @param hashOid OID хэш алгоритма. Если задан, сверяется с алгоритмом, записанным в ответе; 
	 *    null или пустая строка - алгоритм не сверяется
	 * @param hashValue само значение хэш
	 * @return  <code>true</code> если эти значения совпадают 
	 */
	public boolean compareWithDigest(String hashOid, byte[] hashValue)
	{
		if (pTstInfo == null) return false;
		// A null or empty hashOid skips the algorithm check, so only the hash value is compared.
		if (hashOid != null && !hashOid.equals(""))
		{
			try {if (!hashOid.equals(Ddec.DerGetElementOid(pTstInfo, "SidSSD"))) return false;}
			catch (DdecException e) {return false;}
		}
		Two<Pointer, Integer> o;
		try
		{
			o = Ddec.DerGetElementPtr(pTstInfo, "SidSsQ");
			// The length is compared before the contents.
			if (hashValue.length != o.second) return false;
			if (o.first.CompareTo(hashValue)) return true;
			return false;
		}
		catch (DdecException e) {return false;}
	}

	/**
	 * Подготовка проверки хэша  методом {@link #compareWithDocUpdate(byte[]) compareWithDocUpdate(data)}.
	 * @exception DsAlgorithmException алгоритм не поддерживается или он не угодный.
	 */
	public void compareWithDocBegin(String forceHashOid,  // OID использование хэш алгоритма. Если установить null или пустую строку - то
									// выбирается алгоритм, записанный в ответе 
									CryptoAlgorithmFactory algs  // фабрика криптографических алгоритмов
			) throws DsDataCorruptedException, DsAlgorithmException
	{
		// With no forced OID, the algorithm recorded in the response is used.
		if (forceHashOid == null || forceHashOid.equals(""))
			try {forceHashOid = Ddec.DerGetElementOid(pTstInfo, "SidSSD");}
			catch (DdecException e) {throw new DsDataCorruptedException();}
		digestAlg = algs.getDigestAlg(forceHashOid, null, null); 
		if (digestAlg == null) throw new DsAlgorithmException();
	}

	/**
	 * Добавление відкритих данників для проверки.
	 */
	public void compareWithDocUpdate(byte[] data) throws DsInvalidOperationException
	{
		if (digestAlg == null) throw new DsInvalidOperationException();
		digestAlg.update(data);
	}
	/**
	 * Завершение проверки: сравнение полученного хэша с хэшем в ответе.
	 * @return <code>true</code> в случае совпадения хэш
	 */
	public boolean compareWithDocFinal() throws DsInvalidOperationException
	{
		if (digestAlg == null) throw new DsInvalidOperationException();
		byte[] dg = digestAlg.getDigest();
		// The algorithm is passed as null, so only the hash value is compared with the one in the
		// response.
		return compareWithDigest(null, dg);
	}
};
