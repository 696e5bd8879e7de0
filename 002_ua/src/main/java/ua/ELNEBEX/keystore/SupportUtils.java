package ua.ELNEBEX.keystore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.CertificateException;
import ua.minevan.DsLib.Utils.Ddec;

public class SupportUtils {
	public static final int UByteMAX_VALUE = 0xFF;
	public static final int NANOS_IN_MILLIS = 1000000;


	/**
	 * Creates a file name for a certificate in a cache that will not confuse user
	 * @param cer
	 * @return file name in form *.cer
	 */
	public static String makeCachingFilename(Certificate cer) {
		String substitute = null;
		try {
			// The issuer's SERIALNUMBER attribute is preferred; a hash of the issuer DN is used
			// when it is missing.
			substitute = cer.getIssuerName("SERIALNUMBER"); //$NON-NLS-1$
		} catch (CertificateException ignored) {}

		if(substitute == null) {
			int hash = 1;
			for(byte b : cer.getIssuerDN())
				hash = (hash * 167 + (b & UByteMAX_VALUE) * 5) % 8955043;
			substitute = "R" + Integer.toString(hash + 1000000); //$NON-NLS-1$
		} else {
			StringBuilder sb = new StringBuilder(substitute);
			for(int i = 0; i < sb.length(); i++)
				if(sb.charAt(i) >= '0' && sb.charAt(i) <= '9' ||
						sb.charAt(i) >= 'A' && sb.charAt(i) <= 'Z' ||
						sb.charAt(i) >= 'a' && sb.charAt(i) <= 'z' ||
						sb.charAt(i) == '-' || sb.charAt(i) == '_')
					continue;
				else
					sb.setCharAt(i, (char) ('a' + sb.charAt(i) % 26));
			// At most 20 characters keep the file name short.
			if(sb.length() > 20)
				sb.setLength(20);
			substitute = sb.toString();
		}
		try {
			return substitute + "-" + getSerialAsText(cer) + ".cer"; //$NON-NLS-1$ //$NON-NLS-2$
		} catch (CertificateException ignored) {
		}

		return substitute + "-CERT.cer"; //$NON-NLS-1$
	}


	/**
	 * Returns certificate serial number as hex string
	 * @param cer
	 */
	public static final String getSerialAsText(Certificate cer) throws CertificateException {
		byte[] buf = null;
		try {
			buf = Ddec.DerGetElementBuf(cer.getEncoded(), "SSoe0I"); //$NON-NLS-1$
		} catch (Throwable ignored) {
		}
		if(buf != null) {
			int bufPos = 0, count = buf.length;
			// Only the last 20 bytes of the serial are printed, giving at most 40 hex digits.
			if(count > 20) {
				bufPos += count - 20;
				count = 20;
			}
			StringBuilder num = new StringBuilder();
			num.setLength(count * 2);
			for(int i = 0; i < num.length(); i++) {
				// Even i takes the high nibble and odd i the low one; e.g. byte 0x3C gives "3C".
				int nibble = (buf[bufPos + (i >> 1)] >> 4 - (i & 1) * 4) & 0xF;
				if(nibble > 9)
					nibble += 'A' - '0' - 10;
				num.setCharAt(i, (char) (nibble + '0'));
			}
			return num.toString();
		} else
			throw new CertificateException(-9);
	}


	/**
	 * Reads all data from a file to array and close it
	 * @param f
	 * @return file contents
	 */
	static byte[] readAllBytes(File f) throws IOException {
		FileInputStream is = new FileInputStream(f);
		try {
			byte[] ret = new byte[(int) f.length()];
			// A single read call is relied on to fill the whole array; files over 2 GB overflow
			// the int cast.
			is.read(ret);
			return ret;
		} finally {
			is.close();
		}
	}
}
