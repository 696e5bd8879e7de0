package ua.minevan.DsLib;

import ua.minevan.DsLib.Algorithms.CryptoAlgorithmFactory;
import ua.minevan.DsLib.Algorithms.MessageDigestAlg;
import ua.minevan.DsLib.Utils.DerEncoder;

/**
 * Класс запроса на получение штампа времени. Позволяет сформировать тело запроса в формате
 * {@link FormatRfc3161RequestId FormatRfc3161RequestId} с данными в виде хэша и с возможностью 
 * поступающего логического макета - с данными в виде самих даных с их хешированием в классе запроса.
 */
public class TimeStampRequest {
	String                  hashOid;
	byte[]                  hashParams;
	String                  policyOid;
	byte[]                  hash;
	byte[]                  nonce;
	MessageDigestAlg        digestAlg;
	boolean                 reqCert;

	/**
	 * Конструктор, который инициализирует запрос данными тела запроса. По сути является просто заглушкой.
	 * @exception DsInvalidOperationException всегда, декодирование данных запроса не поддерживается.
	 */
	public TimeStampRequest(
			byte[] derData  // данные запроса в формате {@link FormatRfc3161RequestId FormatRfc3161RequestId}
			) throws DsInvalidOperationException
	{
		// This constructor always throws, so a request can never be decoded.
		throw new DsInvalidOperationException();
	}
	/**
	 * Конструктор, который инициализирует запрос на штамп, если хеш даных уже подготовлен. 
	 */
	public TimeStampRequest(
			String hashOid,           // OID хеша
			byte[] hashParams,        // параметры хеша, которые идут в тело сообщения. Если установить null - то они проигнорируются
			byte[] hashValue      // хэш данных для штампования
			)
	{
		// The arrays are kept by reference, so changing them before getEncoded changes the
		// request.
		this.hashOid = hashOid;
		if (hashParams != null)
			this.hashParams = hashParams;
		this.hash = hashValue;
		reqCert = false;
		digestAlg = null;
	}
	/**
	 * Конструктор, который инициализирует запрос на штамп, когда штампуются потоковые данные.
	 * Обработка потоковых данных выполняется методом {@link #update(byte[]) update} 
	 * фнализация заполнения запроса метод {@link #getEncoded() getEncoded()} возвращает собственно даные запроса.
	 * @exception DsAlgorithmException алгоритм хеширования не поддержается 
	 */
	public TimeStampRequest(
			String hashOid,           // OID хеша
			byte[] hashParams,        // параметры хеша, которые идут в тело сообщения. Если установить null - то они проигнорируются
			CryptoAlgorithmFactory algs     // фабрика криптографических алгоритмов
			) throws DsAlgorithmException
	{
		this.hashOid = hashOid;
		if (hashParams != null)
			this.hashParams = hashParams;
		reqCert = false;
		// In streaming mode, the hash is only filled in by getEncoded.
		digestAlg = algs.getDigestAlg(hashOid, hashParams, null);
		if (digestAlg == null) throw new DsAlgorithmException();
	}

	/**
	 * Установка политики штампа в запросе.
	 * @param policyOid OID политики штампования. Если установить это значение как null или пустую строку (как по умолчанию), 
	 *   то политика не указывается
	 */
	public final void setPolicy(String policyOid)
	{
		this.policyOid = policyOid;
	}

	/**
	 * Установка числа раунда запроса.
	 * @param nonce октетное число раунда "сквозной нумерации" запроса. Если установить null (как по умолчанию), 
	 *    то атрибут не указывается.
	 */
	public final void setNonce(byte[] nonce)
	{
		this.nonce = nonce;
	}

	/**
	 * Установка флага запроса сертификата службы штампов в ответе.
	 * @param wantCert <code>true</code> если сертификат необходим. 
	 *    <code>false</code> если не необходим (значение по умолчанию).  
	 */
	public final void reqCertificate(boolean wantCert)
	{
		reqCert = wantCert;
	}

	/**
	 * Хеширование даных запроса штампа.
	 * @exception DsInvalidOperationException если запрос не создался в потоковом режиме (конструктор с аргументов, что 
	 *   указывает на наличие уже хеша или не сработал.
	 */
	public final void update(byte[] data) throws DsInvalidOperationException
	{
		if (digestAlg == null) throw new DsInvalidOperationException();
		digestAlg.update(data);
	}

	/**
	 * Получение тела запроса штампа.
	 * @return массив с данными тела запроса, который формируется в структуре {@link FormatRfc3161RequestId FormatRfc3161RequestId}.
	 */
	public final byte[] getEncoded()
	{
		// The digest is finished once and then digestAlg is cleared. After that, update throws
		// DsInvalidOperationException and later calls reuse the same hash.
		if (digestAlg != null)
		{
			hash = digestAlg.getDigest();
			digestAlg = null;
		}
		DerEncoder e = new DerEncoder();
		// The order is version 1, then a message imprint holding the algorithm and the hash, then
		// the optional policy, nonce and certificate flag.
		e.SeqBegin(); e.addInteger(1); e.SeqBegin();
		e.SeqBegin(); e.addOid(hashOid);
		// Only addObject is conditional. The SeqEnd on this line always runs and closes the
		// algorithm identifier.
		if (hashParams != null) e.addObject(hashParams); e.SeqEnd();
		e.addOctets(hash); e.SeqEnd();
		// An empty policy string is treated like null.
		if (policyOid != null && !policyOid.equals("")) e.addOid(policyOid);
		// The nonce octets are taken most significant first and written as an INTEGER.
		if (nonce != null) e.addBigintMSB(nonce);
		// The flag is written only when true, because DER omits a value equal to its FALSE
		// default.
		if (reqCert) e.addBool(reqCert);
		e.SeqEnd(); return e.getEncoded();
	}
}
