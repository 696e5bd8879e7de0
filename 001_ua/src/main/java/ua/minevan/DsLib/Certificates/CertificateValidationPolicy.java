/*
 * Supplies default validation rules for subclasses to override: every filter returns 0, CRL checks
 * may be bypassed, and extension and policy lists come as comma-separated OID strings.
 */
package ua.minevan.DsLib.Certificates;

import ua.minevan.DsLib.CertRevocationList;
import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.CertificateException;
import ua.minevan.DsLib.OcspResponse;

/*
  base policy-class
 */

public class CertificateValidationPolicy {

	public int  filterCert(Certificate cert, int depth) {return 0;}
	public int  filterCrl(CertRevocationList crl, int depth) {return 0;}
	public int  filterOcsp(OcspResponse ocsp, int depth) {return 0;}
	
	public boolean allowBypassCrl(Certificate cert, int depth) {return true;}
	public boolean allowTsTimeExtension() { return false; }
	public boolean allowUnhashedOcsp() { return false; }
	
	/**
	 * These are the keyUsage, basicConstraints, certificatePolicies, extKeyUsage and qcStatements
	 * extension OIDs.
	 */
	public String getSupportedExtension() {return "2.5.29.15, 2.5.29.19, 2.5.29.32, 2.5.29.37, 1.3.6.1.5.5.7.1.3";}
	public String getAcceptablePolicy() {return "1.3.6.1.5.5.7.11.1, 1.3.6.1.5.5.7.11.2";}
	/**
	 * Null means no policy is required.
	 */
	public String getObligePolicy() {return null;}
	
	public String getOcspDigsetOid(Certificate cert) throws CertificateException {
		return "1.3.14.3.2.26"; // sha1 by default
	}
	/**
	 * The tolerance is in seconds: 70*60 = 4200.
	 */
	public int getOcspTimeTolerance() {return 70*60;} //70min
	
	public String getDisplayName(int langCode) {return "General policy";}	
}
