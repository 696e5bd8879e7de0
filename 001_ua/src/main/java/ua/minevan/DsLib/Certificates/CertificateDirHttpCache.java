/*
 * Looks up certificate trust and issuers in two local certificate folders, and fetches CRLs and
 * OCSP responses over HTTP. A certificate counts as trusted only when a matching copy sits in the
 * trusted folder. getSignerOf searches the trusted folder before the general one. The
 * HttpTransport made in the constructor serves both getCrl and getOcsp. The status setters do
 * nothing, so no result is kept between calls.
 */
package ua.minevan.DsLib.Certificates;

import java.io.IOException;

import ua.minevan.DsLib.CertRevocationList;
import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.CertificateException;
import ua.minevan.DsLib.Transport.HttpTransport;
import ua.minevan.DsLib.Transport.UriTransport;
import ua.minevan.DsLib.Utils.Two;

public class CertificateDirHttpCache extends CertificateValidatorCache {
	
	public CertificateDirHttpCache(String trustedPath, String certPath) {
		this.transport = new HttpTransport();
		
		this.trustedStore = new CertstoreDir(trustedPath);
		this.generalStore = new CertstoreDir(certPath);
	}

	public int getCertStatus(Certificate cert) throws CertificateException {
		int status = CertificateValidatorCache.CCHS_UNKNOWN;
		
		byte[] keyId = cert.getSubjectKeyIdentifier();
		byte[] subjectDn = cert.getSubjectDN();
		
		byte[] certData = null;
		// The subject key identifier takes priority over the DN, so a certificate that has an
		// identifier is never looked up by subject.
		if (keyId != null) {
			certData = trustedStore.findCertificate(CertificateFinder.FCM_KEYID, keyId);
		}
		else {
			certData = trustedStore.findCertificate(CertificateFinder.FCM_SUBJECT, subjectDn);	
		}
		
		if (certData != null) {
			status = CertificateValidatorCache.CCHS_TRUSTED;
		}			
		
		return status;
	}
		
	public Two<Certificate,Integer> getSignerOf(Certificate cert) throws CertificateException {
		int status = CCHS_UNKNOWN;

		byte[] keyId = cert.getAuthorityKeyIdentifier();
		byte[] issuerDn = cert.getIssuerDN();
		
		byte[] certData = null;

		// The authority key identifier is compared with each candidate's subject key identifier,
		// so a match is the certificate whose key signed cert.
		if (keyId != null) {
			certData = trustedStore.findCertificate(CertificateFinder.FCM_KEYID, keyId);
		}
		else {
			certData = trustedStore.findCertificate(CertificateFinder.FCM_SUBJECT, issuerDn);
		}
		
		if (certData != null) {
			status = CCHS_TRUSTED;
			return new Two<Certificate,Integer>(new Certificate(certData), status);
		}
					
		if (keyId != null) {
			certData = generalStore.findCertificate(CertificateFinder.FCM_KEYID, keyId);
		}
		else {
			certData = generalStore.findCertificate(CertificateFinder.FCM_SUBJECT, issuerDn);
		}
			
		if (certData != null) {
			// A signer from the general folder is found but not marked trusted.
			status = CCHS_UNKNOWN;
			return new Two<Certificate,Integer>(new Certificate(certData), status);
		}
			
		return new Two<Certificate,Integer>(null, status);
	}
	
	public void   setCertStatus(Certificate cert, int status, long upto) {}
		
	public Two<CertRevocationList,Integer> getCrl(String uri) {
		int status = CCHS_UNKNOWN;
		String httpUri = uri.split("[|]")[0];
		if (httpUri.indexOf("http:")!=0) {
			return new Two<CertRevocationList,Integer>(null, CCHS_CRL_IGNORE);
			}
		
		
		CertRevocationList crl = null;
		
		// A download or parse failure leaves crl null, with status still UNKNOWN.
		try {
			byte[] data = transport.get(httpUri, null, null);
			crl = new CertRevocationList(data);
		}
		catch (Exception ex) {
			
		}
				
		return new Two<CertRevocationList,Integer>(crl, status);
	}
					
	public void   setCrlStatus(String uri, int status, long upto) {};
 	
	public CertificateFinder getCertificateFinder() {
		return generalStore;
	}
		
	public boolean isOcspSupport() {
		return true;
		}
					
	public byte[] getOcsp(String uri, byte[] request) {
		try {
			// An IO failure yields null instead of an exception.
			return transport.post(uri, request, "application/ocsp-request", null);
		}
		catch (IOException ex) {
			return null;
		}
	}		
	
	UriTransport        transport = null;
	CertificateFinder   trustedStore = null;
	CertificateFinder   generalStore = null;
}
