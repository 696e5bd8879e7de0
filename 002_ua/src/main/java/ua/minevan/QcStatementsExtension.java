/*
 * Models a certificate extension with OID 1.3.6.1.5.5.7.1.3 as a sun.security.x509 Extension and
 * CertAttrSet. Only the two-argument constructor fills in the id, critical flag and raw value.
 * encode and the attribute methods write nothing or return null.
 */
package ua.minevan;

import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.CertificateException;
import java.util.Enumeration;

import sun.security.util.ObjectIdentifier;
import sun.security.x509.CertAttrSet;
import sun.security.x509.Extension;

public class QcStatementsExtension extends Extension implements CertAttrSet {
    
    /**
     * Ignores its argument and leaves the id, flag and value unset.
     */
    public QcStatementsExtension(byte[] extensionValue) {
    }

    /**
     * value must be a byte array and critical non-null; otherwise the cast or the unboxing throws.
     */
    public QcStatementsExtension(Boolean critical, Object value) throws IOException {
        this.extensionId = ObjectIdentifier.of("1.3.6.1.5.5.7.1.3");
        this.critical = critical.booleanValue();
        this.extensionValue = (byte[]) value;
    }

    @Override
    public void encode(sun.security.util.DerOutputStream out) throws IOException {
    }

    @Override
    public void set(String name, Object obj) throws CertificateException, IOException {
    }

    @Override
    public Object get(String name) throws CertificateException, IOException {
        return null;
    }

    @Override
    public void delete(String name) throws CertificateException, IOException {
    }

    @Override
    public Enumeration getElements() {
        return null;
    }

    @Override
    public String getName() {
        return QcStatementsExtension.class.getName();
    }
    
    
}
