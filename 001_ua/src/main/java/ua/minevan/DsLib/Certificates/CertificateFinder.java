package ua.minevan.DsLib.Certificates;

import ua.minevan.DsLib.CertificateException;

/**
 * The base finder never finds anything. Subclasses return the encoded bytes of the first match, or
 * null.
 */
public class CertificateFinder {

	// issuer and serial encoded: "30 "Ssi""
	public static final int FCM_ISSUERnSERIAL = 0;
	// key identifier in autority key identifier
	public static final int FCM_KEYID = 1;
	// subject DN in certificate
	public static final int FCM_SUBJECT = 2;
			
	protected CertificateFinder() {
		
	}

	public byte[] findCertificate(int fcmMode, byte[] data) throws CertificateException {
	return null;
	}	
}
