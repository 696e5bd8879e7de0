/*
 * Signals that requested certificate data is absent, carrying the same fixed error code from both
 * constructors.
 */
package ua.minevan.DsLib;

public class CertificateDataNotFoundException extends CertificateException
{
    public CertificateDataNotFoundException()
    {
        super(1879048196);
    }

    public CertificateDataNotFoundException(String message)
    {
        super(1879048196, message);
    }
}
