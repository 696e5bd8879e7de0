/*
 * Finds certificates by scanning a folder on every lookup, with no caching between calls. It
 * parses files whose lowercase name contains ".c", such as "ca.cer" or "x.crt", and skips
 * directories, hidden files and files that fail to load. It returns the encoding of the first
 * certificate that matches by issuer and serial, key identifier or subject DN.
 */
package ua.minevan.DsLib.Certificates;

import java.io.File;

import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DdecException;
import ua.minevan.DsLib.Utils.Pointer;

public class CertstoreDir extends CertificateFinder {

	public CertstoreDir(String folderPath) {
		this.folder = folderPath;
	}

	public byte[] findCertificate(int fcmMode, byte[] data) 
	{
		Pointer serialPtr = new Pointer(null);
		Pointer issuerPtr = new Pointer(null);
		
		// The issuer and serial are pulled out once before the scan; unparsable data returns null.
		if (fcmMode==CertificateFinder.FCM_ISSUERnSERIAL) {						
			try {
				serialPtr = Ddec.DerGetElementPtr(data, "Ssi").first;
				issuerPtr = Ddec.DerGetElementPtr(data, "Ss").first;
				}
			catch (DdecException ex) {
				return null;
				}			
			}
		
		
		File dir = new File(this.folder);
		Certificate cert =  null;
		// findOk is set before parsing and cleared at the end of each iteration, so it stays true
		// only when a break leaves the loop on a match.
		boolean findOk = false;
		
		File[] files = dir.listFiles();
		// missing or unreadable folder
		if (files == null)
			return null;
		
		for(final File file : files) {
			if (!file.getName().toLowerCase().contains(".c") || file.isDirectory() || file.isHidden())
				continue;
			
			try {
				findOk = true;
				cert = new Certificate(file.getAbsolutePath());
				
				if (fcmMode==CertificateFinder.FCM_ISSUERnSERIAL) {						
					byte[] certSN = cert.getSerial();
					if (serialPtr.CompareTo(certSN))
						{
						byte[] certDN = cert.getIssuerDN();
						if (issuerPtr.CompareTo(certDN))
							break;
						}
					}
							
				if (fcmMode==CertificateFinder.FCM_KEYID) {
					byte[] certKID = cert.getSubjectKeyIdentifier();
					if (new Pointer(data).CompareTo(certKID) )
							break;
					}
				
				if (fcmMode==CertificateFinder.FCM_SUBJECT) {
					byte[] certSDN = cert.getSubjectDN();
					if (new Pointer(data).CompareTo(certSDN))
							break;
					}
				}
			catch (Exception ex) {
				//skip
				}
			findOk = false;
			}
				
		if (findOk)
			return cert.getEncoded();
		
		return null;
		}	
	
	String folder;
}
