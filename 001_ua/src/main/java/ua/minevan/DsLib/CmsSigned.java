package ua.minevan.DsLib;

import java.io.IOException;
import java.util.ArrayList;

import ua.minevan.DsLib.Algorithms.CryptoAlgorithmFactory;
import ua.minevan.DsLib.Algorithms.MessageDigestAlg;
import ua.minevan.DsLib.Algorithms.MessageVerifierAlg;
import ua.minevan.DsLib.Certificates.CertificateFinder;
import ua.minevan.DsLib.PrivateKeys.PrivateKey;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DdecException;
import ua.minevan.DsLib.Utils.DerEncoder;
import ua.minevan.DsLib.Utils.Pointer;
import ua.minevan.DsLib.Utils.Two;

/**
 * Класс для создания подписей CMS (формат PKCS7) для файлов и двоичных данных
 */
@SuppressWarnings({"SameParameterValue", "WeakerAccess"})
public class CmsSigned
{
	//Вспомогательные структуры

	protected class CmsSignerInfo
	{
		public SignerInfo info;

		//поля для хранения обработчиков для создания подписанного дайджеста
		public MessageDigestAlg digestAlg;		//алгоритм хеширования данных при проверке
		public int sgDigestIndex;				//индекс подписчика, чей дайджест используется при подписи,
												//-1 после добавления дайджеста в подписанные атрибуты
		//поля для хранения обработчиков для проверки подписанного дайджеста
		public MessageVerifierAlg verifierAlg;	//верификатор подписи
		public int vfDigestIndex;				//-1 - данные передаются верификатору напрямую,
												//иначе индекс подписчика с алгоритмом хеширования данных

		public byte[] digest;					//вычисленный дайджест для повторной проверки, чтобы не перевычислять
		public int digestSize;

		//поля для использования из-вне
		public long timestampTm;				//время доверенной метки
		public int anyflags;					//для использования производными классами
		public Object anyptr;					//для использования производными классами
	}

	//Внутренность класса

	final byte stgUPDATE        = 1;			//был вызов update()
	final byte stgDATAFIXED     = 2;			//дайджесты вычислены, данные зафиксированы
	final byte stgVFBEGIN       = 4;			//вызвана функция verifyBegin()
	final byte stgVFFIXED       = 8;			//данные для проверки зафиксированы: вызов verifySigner(),
                                                //или автоматически из verifyBegin() для прикрепленных данных
	final byte stgVFUPDATE      = 16;			//был вызов verifyUpdate()

	//константы объектов

	final String OID_SIGNED_DATA    = "1.2.840.113549.1.7.2";
	final String OID_CONTENT_TYPE   = "1.2.840.113549.1.9.3";
	final String OID_MESSAGE_DIGEST = "1.2.840.113549.1.9.4";

	//основные данные

	protected int stage;		//установленные флаги состояния

	protected boolean attachedData;
	protected String contentTypeOid;
	protected byte[] content;
    protected ArrayList<Certificate> certificates = new ArrayList<>();
	protected ArrayList<CmsSignerInfo> signers = new ArrayList<>();
    protected ArrayList<CertRevocationList> crls = new ArrayList<>();
    protected ArrayList<OcspResponse> ocsps = new ArrayList<>();

    /**
	 * Конструктор для создания CMS подписи для файлов или двоичных данных
	 * @param attached true - оставить данные в подписи, false - только подпись
	 */
	public CmsSigned(boolean attached)
    {
		contentTypeOid = "1.2.840.113549.1.7.1";
		attachedData = attached;
		stage = 0;
	}

    /**
	 * Конструктор для загрузки CMS подписи для файлов или двоичных данных из массива байт без завершающих нулей
	 * @param derData массив байт, содержащий загружаемую подпись
	 * @throws DsDataCorruptedException - неправильный формат данных
	 * @throws CertificateException - внутренняя ошибка работы с сертификатом
	 */
	public CmsSigned(byte[] derData) throws DsDataCorruptedException, CertificateException
	{
		// A loaded signature starts with fixed data, so update() cannot alter the decoded content.
		stage = stgDATAFIXED;
		attachedData = false;

		//Проверяем формат структуры
		try
		{
			if (!Ddec.DerGetElementOid(derData, "SD").equals(OID_SIGNED_DATA))
				throw new DsDataCorruptedException();
		}
		catch (DdecException e)
		{
			throw new DsDataCorruptedException();
		}

		//Читаем данные CMS-подписи

		try {
		    contentTypeOid = Ddec.DerGetElementOid(derData, "SdE0SiuSD");
        } catch (DdecException e) {
            throw new DsDataCorruptedException();
        }

		// Attached mode is switched on only if encapsulated content is present. A failed lookup
		// means detached data.
		try
		{
			content = Ddec.DerGetElementBuf(derData, "SdE0SiuSdE0Q");
			attachedData = true;
		}
		catch (DdecException e)
		{
		}

		Ddec.DerSearchRec rc = Ddec.DerFindFirstElement(derData, "SdE0SiusE0");
		while (rc != null)
		{
			addCertificate(rc.der.Copy(rc.size));
			rc = Ddec.DerFindNextElement(rc);
		}

		rc = Ddec.DerFindFirstElement(derData, "SdE0Siusoe0E1");
		while (rc != null)
		{
			// A SEQUENCE entry is a CRL. The [1]-tagged entry is taken as an OCSP response only
			// when its OID matches, and any other content is ignored.
			if (rc.der.Get() == 0x30)
                addCRL(rc.der.Copy(rc.size));
			if (rc.der.Get() == 0xA1) {
                byte[] encOidOcsp = {6, 8, 43, 6, 1, 5, 5, 7, 16, 2};
                try {
                    byte[] oid = Ddec.DerGetElementBuf(rc.der, "E1d");
                    if (new Pointer(oid).CompareTo(encOidOcsp))
                        addOCSPResponse(Ddec.DerGetElementBuf(rc.der, "E1ds"));
                } catch (DdecException e) {
                }
            }
			rc = Ddec.DerFindNextElement(rc);
		}

		rc = Ddec.DerFindFirstElement(derData, "SdE0Siusoe0oe1U");
		while (rc != null)
		{
			CmsSignerInfo csi = new CmsSignerInfo();		
			csi.info = new SignerInfo(rc.der.Copy(rc.size));
			// Signers that were read back already carry their signed attributes, so they never own
			// a digest for signing.
			csi.sgDigestIndex = -1;
			signers.add(csi);
			rc = Ddec.DerFindNextElement(rc);
		}
	}

    /**
	 * Добавить внешний или сопутствующий сертификат
	 * @param pCert DER-кодированный сертификат
	 * @throws CertificateException - ошибка разбора сертификата
	 */
	public final void addCertificate(byte[] pCert) throws CertificateException
    {
        certificates.add(new Certificate(pCert));
	}

    /**
	 * Добавить CRL
	 * @param pCRL DER-кодированный CRL
	 * @throws CertificateException - ошибка обработки списка отозванных сертификатов
	 */
	public final void addCRL(byte[] pCRL) throws CertificateException
	{
		crls.add(new CertRevocationList(pCRL));
	}

    /**
     * Добавить OCSP ответ
     * @param pOcspResp - DER-кодированный ocsp ответ
     * @throws DsDataCorruptedException - неправильный формат данных
     */
    public final void addOCSPResponse(byte[] pOcspResp) throws DsDataCorruptedException
    {
        ocsps.add(new OcspResponse(pOcspResp));
	}

    /**
	 * Удалить все сертификаты, CRL и OCSP ответы.
	 */
	public final void removeCertificates()
	{
		certificates.clear();
		crls.clear();
		ocsps.clear();
	}

    /**
	 * Добавить сертификат с закрытым ключом для подписи данных.
	 * @param derCert DER-кодированный сертификат подписчика
	 * @param privateKey ЭП подписчика
	 * @return созданный объект для генерации всех парметров для поля signerInfo в PKCS#7
	 * @throws CertificateException - внутрення ошибка работы с сертификатом
	 */
	public SignerInfo addSigner(byte[] derCert, PrivateKey privateKey) throws CertificateException
	{
		SignerInfo si = new SignerInfo(derCert, privateKey);

		// By default the new signer owns its digest (index equals its own position). It instead
		// shares the digest of the first earlier owner with an equal digest algorithm, so
		// identical data is hashed only once per algorithm.
		int dghix = signers.size();
		{
			// Only entries with sgDigestIndex == j are owners. Loaded signers have -1 and are
			// never chosen.
			for (int j = 0 ; j < signers.size() ; j++)
				if (signers.get(j).sgDigestIndex == j && digestAlgIsEqual(si, signers.get(j).info))
				{
					dghix = j;
					break;
				}
		}
		CmsSignerInfo csi = new CmsSignerInfo();
		csi.info = si;
		csi.sgDigestIndex = dghix;
		signers.add(csi);
		
		return si;
	}
	
	/**
	 * Обработать следующий блок данных для подписи
	 * @param data блок данных для обработки. Разрешается передавать любые длины.
	 * @throws DsException - ошибка выполнения
	 */
	public final void update(byte[] data) throws DsException
	{
		stage |= stgUPDATE;
		for (int hix = 0 ; hix < signers.size() ; hix++)
		{
			SignerInfo si = signers.get(hix).info;
			//дайджест обновляется только у неподписанных si с собственным алгоритмом хеширования (sgDigestIndex == hix)
			if (!si.hasSignature() && signers.get(hix).sgDigestIndex == hix)
				si.privateKey.digestUpdate(data);
		}
		// Content is buffered only for attached signatures and only before data is fixed. A loaded
		// signature sets stgDATAFIXED, so its content is never appended to.
		if (attachedData && (stage & stgDATAFIXED) == 0)
		{
			if (content == null)
				content = new byte[data.length];
			else
			{
				// The buffer grows by copying on every call. For example, 3 bytes held plus 2 new
				// bytes gives 5 bytes, with the new data written at offset 3. Empty data leaves
				// the content unchanged.
				byte[] b = new byte[content.length + data.length];
				System.arraycopy(content, 0, b, 0, content.length);
				content = b;
			}
			System.arraycopy(data, 0, content, content.length - data.length, data.length);
		}
	}
	
	/**
	 * Задать новый тип данных
	 * @param oid OID тип данных
	 */
	public final void setContentType(String oid)
	{
		contentTypeOid = oid;
	}
	
	
	//Функции получения данных
	
	/**
	 * Получить флаг прикрепления данных
     *
	 * @return true - данные прикреплены, false - только подпись
	 */
	public final boolean isContentAttached()
	{
		return attachedData;
	}
	
	/**
	 * Получить OID содержимого CMS-подписи
	 * @return OID предмета подписи
	 */
	public final String getContentType()
	{
		return contentTypeOid;
	}
	
	/**
	 * Получить прикрепленные данные
	 * @return прикрепленные данные или null, если attached = false
	 */
	public final byte[] getContent()
	{
		return content;
	}
	
	/**
	 * Получить дополнительный сертификат
     *
	 * @param index  индекс сертификата в списке
	 * @return pCert возвращаемый сертификат или null, если объект не существует
	 */
	public final Certificate getAdditionalCertificate(int index)
	{
		// Any index outside the list, including a negative one, returns null instead of throwing.
		try
		{
			return certificates.get(index);
		}
		catch (Exception ex)
		{
			return null;
		}
	}
	
	/**
	 * Получить список отозванных сертификатов CRL (Certificate revocation list).
     *
	 * @param index индекс CRL в списке 
	 * @return CRL или null, если объект не существует
	 */
	public final CertRevocationList getCRL(int index)
	{
		try
		{
			return crls.get(index);
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	/**
	 * Получить OCSP ответ.
     *
	 * @param index индекс OcspResponse в списке
	 * @return OCSPResp или null, если объект не существует
	 */
	public final OcspResponse getOCSPResponse(int index)
	{
		try
		{
			return ocsps.get(index);
		}
		catch (Exception ex)
		{
			return null;
		}
	}
	
	/**
	 * Получить количество созданных объектов SignerInfo.
     *
	 * Список формируется при декодировнии или при помощи addSigner()
	 * @return количество объектов SignerInfo
	 */
	public final int getSignerCount()
	{
		return signers.size();
	}
	
	/**
	 * Получить данные подписи
	 * @param index индекс в списке SignerInfo
	 * @return SignerInfo или null, если объект не существует
	 */
	public final SignerInfo getSigner(int index)
	{
		try { return signers.get(index).info; }
		catch (Exception ex) { return null; }
	}
	
	//Функции проверки
	
	/**
	 * Начать процесс проверки подписанных данных (верификация).
     *
	 * Функция находит сертификаты подписчиков и создает алгоритмы для проверки подписей.
	 * Если данные прикреплены, функция сразу обрабатывает их для проверки подписей,
	 * иначе данные передаются через verifyUpdate().
	 * @param algs фабрика алгоритмов шифрования
	 * @param certFinder объект поиска сертификатов, может быть null
	 * @throws DsInvalidOperationException - состояние не соответствует вызову функции
	 * @throws CertificateException - внутренняя ошибка при работе с сертификатом
	 * @throws DsDataCorruptedException - неправильный формат данных
	 * @throws DsDataNotFoundException - невозможно выполнить проверку сertId сертификата
	 * @throws DsInvalidParamException - неправильные параметры
	 * @throws DsAlgorithmException - несуществующий или неизвестный алгоритм
	 */
	public final void verifyBegin(CryptoAlgorithmFactory algs, CertificateFinder certFinder)
		throws DsInvalidOperationException, CertificateException, DsDataCorruptedException,
				DsDataNotFoundException, DsInvalidParamException, DsAlgorithmException
	{
		// Per-check state is reset, so verifyBegin() can be called again on the same object.
		for (CmsSignerInfo csi : signers)
		{
			csi.verifierAlg = null;
			csi.digestAlg = null;
			csi.vfDigestIndex = -1;
			csi.digest = null;
			csi.digestSize = 0;
		}
		stage &= ~(stgVFFIXED | stgVFUPDATE);

		//Находим сертификаты подписчиков
		for (CmsSignerInfo signer : signers)
		{
            byte[] cert;
			SignerInfo si = signer.info;
			if (si.getCertificate() == null)	//сертификат ещё не известен
			{
				byte[] sid = si.getSignerIdentifier();
				// A signer identifier that starts with a SEQUENCE tag is issuer and serial.
				// Otherwise it is a tagged key identifier whose 2-byte tag and length header is
				// stripped before searching.
				if (sid[0] == 0x30)
				{
					cert = findLocalCertificate(0 /*CrtFindCallback.FCM_ISSUERDN_AND_SERIAL*/, sid );
					// Certificates embedded in the signature are searched first; the external
					// finder is only a fallback and may be null.
					if (cert == null && certFinder != null)
						cert = certFinder.findCertificate(0, sid);
				}
				else
				{
					cert = findLocalCertificate(1 /*CrtFindCallback.FCM_KEYIDENTIFIER*/, new Pointer(sid).Next(2).Copy(sid.length - 2));
					if (cert == null && certFinder != null)
						cert = certFinder.findCertificate(1, new Pointer(sid).Next(2).Copy(sid.length - 2));
				}
				// A found certificate is attached only if it matches the signing-certificate
				// attribute, when that attribute exists.
				if (cert != null && isCertIdMatch(algs, si, cert))
					si.setCertificateData(cert);
			}
		}
			
		//Создаем алгоритмы и проверяем свойства

		for (int ix = 0 ; ix < signers.size() ; ix++)
		{
			SignerInfo si = signers.get(ix).info;
			Certificate cert = si.getCertificate();
			if (cert == null)
				si.verificationStatus = 2;
			else
			{
				CmsSignerInfo csi = signers.get(ix);

				csi.verifierAlg = algs.getVerifierAlg(si.getDigestOid(), si.getDigestParams(),
						si.getSignatureOid(), si.getSignatureParams(), si.getCertificate());
				if (csi.verifierAlg == null)
					si.verificationStatus = 4;
				else
				{
					// Without signed attributes the verifier hashes the content itself
					// (vfDigestIndex -1).
					if (!si.hasSignedAttributes())	//подпись без подписанных атрибутов
						csi.vfDigestIndex = -1;
					else
					{
						MessageDigestAlg digestAlg = algs.getDigestAlg(si.getDigestOid(), si.getDigestParams(),
								si.getCertificate());
						if (digestAlg == null)
						{
							si.verificationStatus = 4;
							continue;
						}
						csi.digestAlg = digestAlg;	//алгоритм для unsigned-данных
						csi.vfDigestIndex = ix;		//алгоритм для unsigned-данных
						// The signer reuses the digest of an earlier owner with an equal algorithm
						// and parameters, and then holds no digestAlg of its own.
						for (int j = 0 ; j < ix ; j++)
							if (signers.get(j).vfDigestIndex == j)
							{
								MessageDigestAlg sd = signers.get(j).digestAlg;
								if (digestAlgIsEqual(digestAlg.getOid(), digestAlg.getParams(), sd.getOid(), sd.getParams()))
								{
									csi.digestAlg = null;
									csi.vfDigestIndex = j;	//ссылка на ранее созданный алгоритм для обработки дайджеста
									break;
								}
							}						
					}
					si.verificationStatus = 1;
				}
			}		
		}
			
		stage |= stgVFBEGIN;

		// Attached content is fed immediately and fixed, so callers must not call verifyUpdate()
		// for attached signatures.
		if (attachedData)
		{
			verifyUpdate(content);
			stage |= stgVFFIXED;
		}
	}

	/**
	 * Обработать блок данных для проверки.
     *
	 * @param data блок данных для обработки.
	 * @throws DsInvalidOperationException - состояние не соответствует вызову функции
	 */
	public final void verifyUpdate(byte[] data) throws DsInvalidOperationException
	{
		// Data is accepted only after verifyBegin() and before it is fixed.
		if ((stage & stgVFBEGIN) == 0 || (stage & stgVFFIXED) != 0)
			throw new DsInvalidOperationException();

		stage |= stgVFUPDATE;

		for (int ix = 0 ; ix < signers.size() ; ix++)
		{
			CmsSignerInfo csi = signers.get(ix);
			if (csi.info.verificationStatus == 1)
			{
				// Only direct verifiers and digest owners receive the data; signers that share a
				// digest are fed through their owner.
				if (csi.vfDigestIndex == -1)
					csi.verifierAlg.update(data);
				else if (csi.vfDigestIndex == ix)
					csi.digestAlg.update(data);
			}
		}
	}

	/**
	 * Проверить подпись.
     *
	 * @param index индекс в списке подписчиков, где содержится проверяемая подпись
	 * @return действительная подпись или null, если хоть что-то оказалось недействительным
	 * @throws DsException - ошибка выполнения
	 */
	public final SignerInfo verifySigner(int index) throws DsException
	{
		if ((stage & stgVFUPDATE) == 0)
			throw new DsInvalidOperationException();

		stage |= stgVFFIXED;

		if (index >= signers.size())
			return null;

		CmsSignerInfo csi = signers.get(index);
		// Status 1 means "ready to check". Status 0 means already verified, so a repeated call
		// returns the signer again without recomputing. Any other status (2 no certificate, 4 no
		// algorithm, 5 failed) yields null.
		if (csi.info.verificationStatus != 1)
			return csi.info.verificationStatus == 0 ? csi.info : null;

		byte[] signature = csi.info.getSignature();
		if (csi.vfDigestIndex != -1)
		{
			CmsSignerInfo dgsi = signers.get(csi.vfDigestIndex);
			// The digest owner computes its digest once and caches it. digestSize == 0 means "not
			// yet computed", so signers that share this owner reuse the cached bytes instead of
			// asking digestAlg again.
			if (dgsi.digestSize == 0)
			{
				byte[] digest = dgsi.digestAlg.getDigest();
				// The size limit is 64 bytes while no buffer exists yet, otherwise the length of
				// the existing buffer.
				if (digest.length > (dgsi.digest == null ? 64 : dgsi.digest.length))
					throw new DsException(0x70000001);

				dgsi.digestSize = digest.length;
				dgsi.digest = digest.clone();
			}
			//проверка signed_attributes на вхождение атрибутов OID_MESSAGE_DIGEST и OID_CONTENT_TYPE		
			csi.info.verificationStatus = 5;
			try
			{
				byte[] digest = csi.info.getSignedAttribute(OID_MESSAGE_DIGEST);
				// The messageDigest attribute value keeps its 2-byte OCTET STRING header. A
				// 32-byte digest must therefore arrive as 34 bytes, and the comparison skips the
				// first 2.
				if (digest.length != 2 + dgsi.digestSize)
					return null;
				if (!new Pointer(digest).Next(2).CompareTo(dgsi.digest))
					return null;

				byte[] ctype = csi.info.getSignedAttribute(OID_CONTENT_TYPE);
				byte[] encodedOid = Ddec.DerEncodeOid(contentTypeOid);
				// The signed content-type attribute must equal the DER encoding of this object's
				// contentTypeOid, so setContentType() must be called before verifying non-data
				// content.
				if (!new Pointer(ctype).CompareTo(encodedOid))
					return null;
			}
			catch (Exception ex)
			{
				return null;
			}

			// With signed attributes, the signature covers the encoded attribute set, not the
			// content itself.
			byte[] signedData = csi.info.getSignedAttributes();
			csi.verifierAlg.update(signedData);
			if (csi.verifierAlg.verify(signature))
				csi.info.verificationStatus = 0;
			else
				csi.info.verificationStatus = 5;
		}
		else
		{
			if (csi.verifierAlg.verify(signature))
				csi.info.verificationStatus = 0;
			else
				csi.info.verificationStatus = 5;
		}
		if (csi.info.verificationStatus == 0)
			csi.info.verificationStatus = afterVerificationSuccess(csi);
		return csi.info.verificationStatus == 0 ? csi.info : null;
	}

	/**
	 * Проверить все подписи
	 * @return true - все подписи верны
	 * @throws DsException - ошибка выполнения
	 */
	public final boolean verifyAll() throws DsException
    {
        // An empty signer list counts as not verified.
        if (signers.isEmpty()) return false;

		for (int ix = 0 ; ix < signers.size() ; ix++)
			if (verifySigner(ix) == null)
				return false;
		return true;
	}

	/**
	 * Вычислить дайджесты и подписать данные для всех подписчиков, у которых еще нет подписи.
     *
	 * @throws DsException - ошибка расчета дайджеста
	 * @throws IOException - ошибка ввода-вывода
	 */
	public final void ensureSigned() throws DsException, IOException
	{
	
		//Проверяем, нужно ли общий хеш
		boolean hasNewSigner = false;
		for (CmsSignerInfo signer : signers)
		{
			SignerInfo si = signer.info;
			if (!si.hasSignature())
				hasNewSigner = true;
		}
		if (!hasNewSigner)	//все подписи уже получены
			return;

		//Вычисляем общий дайджест

		calcContentDigests();

		//Вычисляем индивидуальные подписи

		for (CmsSignerInfo csi : signers)
		{
			SignerInfo si = csi.info;
			if (si.hasSignature())		//ранее полученная подпись будет использоваться
				continue;
			beforeSigning(csi);
			si.ensureSigned();
			afterSigning(csi);
		}
	}

	/**
	 * Обработка данных, получение подписи.
     *
	 * @return DER-кодированная подпись
	 * @throws DsException - ошибка расчета дайджеста
	 * @throws IOException - ошибка ввода-вывода
	 */
	public final byte[] getEncoded() throws DsException, IOException
	{
		// The version is taken before signing, from the signer versions at that moment.
		int cmsVersion = calcCmsVersion();
		ensureSigned();

		beforeEncoding();

		DerEncoder e = new DerEncoder();

		//ContentInfo
		e.SeqBegin();					//Начало ContentInfo
		e.addOid(OID_SIGNED_DATA);		// contentType
		e.SpecificBegin((byte)0xA0);	// [0]

		//SignedData
		e.SeqBegin();					//Начало SignedData
		e.addInteger(cmsVersion);		// version
		encodeDigestList(e);			// digestAlgorithms
		// encapContentInfo
		e.SeqBegin();					//Начало encapContentInfo
		e.addOid(contentTypeOid);		// contentType
		// eContent is written only in attached mode. A detached signature carries just the content
		// type.
		if (attachedData)
		{
			e.SpecificBegin((byte)0xA0);	// [0]
			e.addOctets(content);			// eContent
			e.SpecificEnd();				// конец [0]
		}
		e.SeqEnd();						//конец encapContentInfo
		//Certificates
		if (!certificates.isEmpty())
		{
			e.SpecificBegin((byte)0xA0);	// [0]
			for (Certificate certificate : certificates) {
                byte[] cert = certificate.getEncoded();
                e.addObject(cert);                  //der-raw; сертификаты
            }
            e.SpecificEnd();				// конец [0] Certificates
        }

		// crls и ocsps
		if (!crls.isEmpty() || !ocsps.isEmpty())
		{
			e.SpecificBegin((byte)0xA1);	// [1]

            for (CertRevocationList item : crls) {
                byte[] crl = item.getEncoded();
                e.addObject(crl);                   //der-raw; CertificateRevocationLists
            }

            for (OcspResponse item : ocsps) {
                e.SpecificBegin((byte) 0xA1);	        // [1] ocspResponse
                e.addOid("1.3.6.1.5.5.7.16.2");         // OID ocspResponse
                byte[] ocsp = item.getEncoded();
                e.addObject(ocsp);                      //der-raw
                e.SpecificEnd();
            }
			e.SpecificEnd();				// конец [1] CertificateRevocationLists
		}

		// signerInfos
		e.SetBegin();						// Начало signerInfos
		for (CmsSignerInfo signer : signers) {
            SignerInfo si = signer.info;
            byte[] info = si.getEncoded();
            e.addObject(info);                  //der-raw
        }
        e.SetEnd();						    // Конец signerInfos
		e.SeqEnd();							//конец SignedData
		e.SpecificEnd();					// конец [0]
		e.SeqEnd();							//конец ContentInfo

		return e.getEncoded();
	}
	
	
	//Вспомогательные функции

	/**
	 * Вызывается перед подписью, чтобы указать некоторые параметры
	 * @param csi информация подписи вместе с дайджестом
	 * @throws DsInvalidParamException - неправильные параметры
	 * @throws DsInvalidOperationException - ошибка в состоянии
	 * @throws DsAlgorithmException - ошибка алгоритма
	 * @throws CertificateException - внутренняя ошибка работы с сертификатом
	 */
	protected void beforeSigning(CmsSignerInfo csi) throws DsInvalidParamException, DsInvalidOperationException, DsAlgorithmException, CertificateException { }
	
	/**
	 * Вызывается после успешной подписи для ее регистрации или добавления в нее неподписанного атрибута
     *
	 * @param csi информация подписи вместе с дайджестом
	 * @throws DsInvalidOperationException - ошибка в состоянии
	 * @throws DsTspException - ошибка TSP операции
	 * @throws DsDataCorruptedException - неправильный формат данных
	 * @throws DsAlgorithmException - ошибка алгоритма
	 * @throws IOException - ошибка ввода-вывода
     */
	protected void afterSigning(CmsSignerInfo csi) throws DsInvalidOperationException, DsTspException,
			DsDataCorruptedException, DsAlgorithmException, IOException {
    }

	/**
	 * Вызывается для каждой верифицированной подписи, чтобы обработать неподписанные атрибуты
	 * @param csi - информация подписи вместе с дайджестом
	 * @return код обработки - новый статус проверки
	 * @throws DsInvalidParamException - неправильный формат данных
	 */
	protected int afterVerificationSuccess(CmsSignerInfo csi) throws DsInvalidParamException
	{
		return 0;
	}

	/**
	 * Вызывается перед кодированием.
	 */
	protected void beforeEncoding()
	{
	}

	/**
	 * Функция для вычисления версии подписанных данных
	 * @return версия подписанных данных
	 */
	int calcCmsVersion()
	{
		// Any content type other than data, or any signer of version 3, gives version 3; otherwise
		// the version is 1.
		if (!contentTypeOid.equals("1.2.840.113549.1.7.1"))		//data
			return 3;
		for (CmsSignerInfo signer : signers) {
            if (signer.info.getVersion() == 3)
                return 3;
        }
		return 1;
	}

	/**
	 * Функция вычисления дайджестов сообщений для каждой уникальной подписи и добавление их к подписи
	 * @throws DsException - ошибка выполнения
	 */
	void calcContentDigests() throws DsException
	{
		// When update() was never called, the only valid source is attached content that is
		// already fixed (a loaded signature), and it is replayed here. Otherwise there is nothing
		// to digest, so the call throws.
		if ((stage & stgUPDATE) == 0)
		{
			if (!attachedData || (stage & stgDATAFIXED) == 0)
				throw new DsInvalidOperationException();
			update(content);
		}
		
		//Строим дайджеста		

		byte[] encOid = Ddec.DerEncodeOid(contentTypeOid);
		if (encOid == null || encOid.length == 0)
			throw new DsInvalidParamException();

		for (int ix = 0 ; ix < signers.size() ; ix++)
		{
			SignerInfo si = signers.get(ix).info;
			// Only unsigned signers that own their digest (sgDigestIndex == own index) compute it.
			// Signers that share that digest get the same attributes in the inner loop.
			if (!si.hasSignature() && signers.get(ix).sgDigestIndex == ix)
			{
				byte[] dg = si.privateKey.digestGet();
				// Limiting the digest to 64 bytes keeps the single length byte below 128, so the
				// short DER length form is valid. For example, a 32-byte digest becomes 04 20
				// followed by the 32 bytes, 34 bytes in all.
				if (dg.length > 64)
					throw new DsInvalidParamException();
				byte[] encDigest = new byte[dg.length + 2];
				encDigest[0] = 4;
				encDigest[1] = (byte)dg.length;
				System.arraycopy(dg, 0, encDigest, 2, dg.length);
				
				//добавляем подписанные атрибуты
				for (CmsSignerInfo signer : signers)
					if (signer.sgDigestIndex == ix)
					{
						signer.info.addSignedAttribute(OID_CONTENT_TYPE, encOid, encOid.length);
						signer.info.addSignedAttribute(OID_MESSAGE_DIGEST, encDigest, 2 + dg.length);
						// Setting -1 marks the attributes as added, so a second call does not add
						// them again, and update() no longer feeds this signer.
						signer.sgDigestIndex = -1;
					}
			}
		}
		
		stage |= stgDATAFIXED;
		// Clearing stgUPDATE means a later calcContentDigests() without new update() calls takes
		// the replay branch above.
		stage &= ~stgUPDATE;
	}

	boolean digestAlgIsEqual(String oid1, byte[] pm1, String oid2, byte[] pm2)
	{
		byte[] nullpars = new byte[] {5, 0};

		if (oid1.equals(oid2))
		{
			// Absent parameters are treated as DER NULL, so "no parameters" and explicit NULL
			// compare as equal.
			if (pm1 == null) pm1 = nullpars;
			if (pm2 == null) pm2 = nullpars;
			if (pm1 == pm2)
				return true;

			int size1 = Ddec.DerGetTotalSize(pm1);
			int size2 = Ddec.DerGetTotalSize(pm2);
			// Encoded sizes are compared first, so the byte comparison runs only on equal-length
			// encodings.
			if (size1 != size2)
				return false;
			if (new Pointer(pm1).CompareTo(pm2))
				return true;
		}
		return false;
	}

	boolean digestAlgIsEqual(SignerInfo si1, SignerInfo si2)
	{
		return digestAlgIsEqual(si1.getDigestOid(), si1.getDigestParams(),
				si2.getDigestOid(), si2.getDigestParams());
	}


	void encodeDigestList(DerEncoder e)
	{
		e.SetBegin();	//Начало digestAlgorithms
		// Each distinct digest algorithm is written once, in order of first occurrence.
		for (int ix = 0 ; ix < signers.size() ; ix++)
		{
			boolean unique = true;
			for (int j = 0 ; j < ix ; j++)
				if (digestAlgIsEqual(signers.get(ix).info,
						signers.get(j).info))
				{
					unique = false;
					break;
				}
			if (unique)
			{
				SignerInfo si = signers.get(ix).info;
				e.SeqBegin();
				e.addOid(si.getDigestOid());
				e.addDerParams(si.getDigestParams());
				e.SeqEnd();
			}
		}
		e.SetEnd();		//Конец digestAlgorithms
	}

	byte[] findLocalCertificate(int fcmMode, byte[] data) throws CertificateException {
        Two<Pointer, Integer> o = null;

        byte[] certEncoded;
        for (Certificate cert : certificates)
		{
			// Mode 0 matches the serial first, then the issuer DN. Mode 1 matches the subject key
			// identifier. The first matching certificate wins.
			if (fcmMode == 0 /*CrtFindCallback.FCM_ISSUERDN_AND_SERIAL*/)
			{
                try { o = Ddec.DerGetElementPtr(data, "Ssi"); } catch (DdecException e) { continue; }
                byte[] certSN = cert.getSerial();
                if (!o.first.CompareTo(certSN))
					continue;
                try { o = Ddec.DerGetElementPtr(data, "Ss"); } catch (DdecException e) { e.printStackTrace(); }
                byte[] certDN = cert.getIssuerDN();
                if (!o.first.CompareTo(certDN))
					continue;
			}
			else
			{
                try {
                    byte[] certKID = cert.getSubjectKeyIdentifier();
                    if (!(new Pointer(data).CompareTo(certKID)))
                        continue;
                }
                catch (Exception ex)
                {
                    // Certificates without a readable key identifier are skipped rather than
                    // failing the search.
                    continue;
                }
			}
			certEncoded = cert.getEncoded();
			return certEncoded;
		}
		return null;
	}

	boolean isCertIdMatch(CryptoAlgorithmFactory algs, SignerInfo si, byte[] certData) throws DsInvalidParamException, DsDataNotFoundException, DsDataCorruptedException, DsAlgorithmException, CertificateException {
        byte[] scId;
        String algOid;

        // Without a hash algorithm in the v2 attribute, SHA-256 is assumed. A signer with neither
        // attribute accepts any certificate.
        if (si.isSignedAttributePresent("1.2.840.113549.1.9.16.2.47"))	//id-aa-signingCertificateV2, по умолчанию SHA-256
        {
            scId = si.getSignedAttribute("1.2.840.113549.1.9.16.2.47");
            try {
                algOid = Ddec.DerGetElementOid(scId, "SSSSD");
            } catch (DdecException e) {
                algOid = "2.16.840.1.101.3.4.2.1";
            }
        }
        else if (si.isSignedAttributePresent("1.2.840.113549.1.9.16.2.12"))	//id-aa-signingCertificate, SHA-1
        {
            scId = si.getSignedAttribute("1.2.840.113549.1.9.16.2.12");
            algOid = "1.3.14.3.2.26";
        }
        else
            return true;

        Two<Pointer, Integer> o;
        try
        {
            o = Ddec.DerGetElementPtr(scId, "SSSosQ");
        }
        catch (DdecException e)
        {
            throw new DsDataCorruptedException();
        }

        // When a certificate hash is present, the decision rests on the hash alone.
        if (o.second != 0)	//есть ESSCertID.certHash
        {
            MessageDigestAlg dga = algs.getDigestAlg(algOid, null, null);
            if (dga == null)
                throw new DsAlgorithmException();
            dga.update(certData);
            byte[] dg = dga.getDigest();
            return o.first.CompareTo(dg);
        }

        // Without a hash, the certificate must match both the issuer and the serial held in the
        // attribute. A missing issuer or serial rejects the certificate.
        try
        {
            o = Ddec.DerGetElementPtr(scId, "SSSosqSSE4s");
        }
        catch (DdecException e)
        {
            return false;
        }

        Certificate c = new Certificate(certData);

        byte[] dn = c.getIssuerDN();
        if(!o.first.CompareTo(dn))
            return false;

        try
        {
            o = Ddec.DerGetElementPtr(scId, "SSSosqSsi");
        }
        catch (DdecException e)
        {
            return false;
        }

        dn = c.getSerial();
        return o.first.CompareTo(dn);
    }
}
