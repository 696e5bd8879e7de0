package ua.minevan.DsLib;

import ua.minevan.DsLib.Certificates.CertificateValidationPolicy;

/**
 * Політика атестатів ключів допущених до использования "отвечаящими центрами сертификации" (ОЦС АСК).
 */
public class UkraineStdPolicy extends CertificateValidationPolicy {
	/**
	 * Политика сертификатов ключей подписи. Допускаются сертификаты как "стандартные" так и "квалифицированные".
	 */
	public String getAcceptablePolicy() {return "1.2.804.2.1.1.1.2.1, 1.2.804.2.1.1.1.2.2";}
	/**
	 * Получение идентификатора алгоритма дайджеста для формирования запроса OCSP по сертификату.
	 * @param cert проверяемый сертификат
	 * @return OID дайджест алгоритма
	 */
	public String getOcspDigsetOid(Certificate cert) throws CertificateException {
		String oid = cert.getSignatureAlgOid();
		// indexOf matches this OID anywhere in the signature algorithm OID, so longer OIDs that
		// begin with it also match. All other OIDs are decided by the base policy.
		if (oid.indexOf("1.2.804.2.1.1.1.1.3.1",0) >= 0) return "1.2.804.2.1.1.1.1.2.1";
		return super.getOcspDigsetOid(cert);
	}
}
