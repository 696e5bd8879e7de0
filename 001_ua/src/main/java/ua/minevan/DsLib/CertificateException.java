/*
 * Passes an integer error code, optionally with a message, up to DsException for certificate and
 * CRL failures.
 */
package ua.minevan.DsLib;

public class CertificateException extends DsException
{
	public CertificateException(int errorCode)
    {
        super(errorCode);
    }

	public CertificateException(int errorCode, String message)
    {
        super(errorCode, message);
    }
}
