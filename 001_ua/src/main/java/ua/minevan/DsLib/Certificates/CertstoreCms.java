/*
 * Searches the extra certificates carried in a signed CMS message. The constructor copies their
 * encodings once, reading indexes from 0 until getAdditionalCertificate returns null.
 * findCertificate parses each stored encoding again on every call and returns the first one whose
 * key identifier, subject DN, or issuer and serial matches.
 */
package ua.minevan.DsLib.Certificates;

import java.util.ArrayList;

import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.CertificateException;
import ua.minevan.DsLib.CmsSigned;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DdecException;
import ua.minevan.DsLib.Utils.Pointer;
import ua.minevan.DsLib.Utils.Two;

public class CertstoreCms extends CertificateFinder {

	public CertstoreCms(CmsSigned cms) {
		for(int index = 0; ; index++) {
			Certificate cert = cms.getAdditionalCertificate(index);
			if (cert==null)
				break;
			
			certs.add(cert.getEncoded());
			}		
		}

	public byte[] findCertificate(int fcmMode, byte[] data) throws CertificateException {
		for(byte[] cert : certs ) {
			Certificate certificate = new Certificate(cert);
			
			if (fcmMode==CertificateFinder.FCM_KEYID) {
				byte[] certKID = certificate.getSubjectKeyIdentifier();
				// FCM_KEYID is matched against the candidate's subject key identifier.
				if (new Pointer(certKID).CompareTo(data) )
						return cert;
				}
			
			if (fcmMode==CertificateFinder.FCM_SUBJECT) {
				byte[] certSDN = certificate.getSubjectDN();
				if (new Pointer(certSDN).CompareTo(data))
						return cert;
				}
			
			if (fcmMode==CertificateFinder.FCM_ISSUERnSERIAL) {						
				Two<Pointer,Integer> serialPtr = null;
				Two<Pointer,Integer> issuerPtr = null;
				
				// The issuer-and-serial data is parsed again for each candidate, and a parse
				// failure ends the whole search with null, not just this candidate.
				try {
					serialPtr = Ddec.DerGetElementPtr(data, "Ssi");
					issuerPtr = Ddec.DerGetElementPtr(data, "Ss");
				}
				catch (DdecException ex) {
					return null;
				}
				
				byte[] certSN = certificate.getSerial();
				// The serial is checked first, and the issuer DN only when the serials agree.
				if (serialPtr.first.CompareTo(certSN))
					{
					byte[] certDN = certificate.getIssuerDN();
					if (issuerPtr.first.CompareTo(certDN))
						return cert;
					}
				}
			
			}
		
		return null;
		}	
	
	protected ArrayList<byte[]> certs = new ArrayList<byte[]>();
}
