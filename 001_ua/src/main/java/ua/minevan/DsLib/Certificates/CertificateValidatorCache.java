/*
 * Defines the cache that certificate validation asks for trust status, issuers, CRLs and OCSP,
 * with defaults that know nothing: statuses are UNKNOWN and lookups return null. Results that need
 * a status come as a Two that pairs the object with one of the CCHS codes. Here isOcspSupport
 * returns false and getOcsp returns null.
 */
package ua.minevan.DsLib.Certificates;

import ua.minevan.DsLib.CertRevocationList;
import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.CertificateException;
import ua.minevan.DsLib.OcspResponse;
import ua.minevan.DsLib.Utils.Two;

public class CertificateValidatorCache {

	public static final int CCHS_UNKNOWN    = 0;
	public static final int CCHS_TMPVALID   = 1;
	public static final int CCHS_TRUSTED    = 2;
	public static final int CCHS_UNTRUSTED  = 3;
	public static final int CCHS_CRL_IGNORE = 7;
	public static final int CCHS_INVALIDATE = 8;
	
	public int  getCertStatus(Certificate cert) throws CertificateException  {return CertificateValidatorCache.CCHS_UNKNOWN;}
	public Two<Certificate,Integer>  getSignerOf(Certificate cert) throws CertificateException  {return new Two<Certificate,Integer>(null, CertificateValidatorCache.CCHS_UNKNOWN);}
	/**
	 * Ignored by default, so a later getCertStatus still reports UNKNOWN.
	 */
	public void   setCertStatus(Certificate cert, int status, long upto) {}
	
	public Two<CertRevocationList,Integer>  getCrl(String uri) {return new Two<CertRevocationList,Integer>(null, CertificateValidatorCache.CCHS_UNKNOWN);}
	public void   setCrlStatus(String uri, int status, long upto) {}

	public CertRevocationList getCrlByRef(byte[] pIssuerDnn, byte[] derCrlValidatedId) {return null;}	
	
	public OcspResponse getOcspByRef(byte[] pOcspResponsesID) {return null;}
	
	public CertificateFinder getCertificateFinder() {return null;}
		
	public boolean isOcspSupport() {return false;}
	public byte[] getOcsp(String uri, byte[] request) {return null;}
	
}
