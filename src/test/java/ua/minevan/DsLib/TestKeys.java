/*
 * Creates one RSA key and one DSTU 4145 key with DsLib, makes a self-signed certificate for each,
 * and shares them with the other DsLib tests as static fields. The static initializer sets RSA's
 * digest before making either certificate. jcaRsaKey and x509 turn these objects into JDK types
 * for tests that also use BouncyCastle.
 */
package ua.minevan.DsLib;

import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;

import ua.minevan.DsLib.Algorithms.CryptoAlgorithmFactory;
import ua.minevan.DsLib.Algorithms.InternationalAlgFactory;
import ua.minevan.DsLib.PrivateKeys.PrivateKey;
import ua.minevan.DsLib.PrivateKeys.PrivateKeyDstuPkcs8;
import ua.minevan.DsLib.PrivateKeys.PrivateKeyRsaPkcs8;

/** Keys and self-signed certificates the DsLib tests share, made by the library itself. */
public class TestKeys {
    public static final CryptoAlgorithmFactory ALGS = new InternationalAlgFactory();
    /**
     * Size 1024 for RSA and 257 for DSTU; the other arguments are null.
     */
    public static final PrivateKey RSA = new PrivateKeyRsaPkcs8(null, null, 1024, null);
    public static final PrivateKey DSTU = new PrivateKeyDstuPkcs8(null, null, 257, null);
    public static final Certificate RSA_CERT, DSTU_CERT;

    static {
        // Set before selfSigned runs, so RSA_CERT is signed with SHA-256 (2.16.840.1.101.3.4.2.1).
        RSA.setDigestAlg("2.16.840.1.101.3.4.2.1", null);
        RSA_CERT = selfSigned(RSA, (byte) 0xA0, null);   // digitalSignature, keyEncipherment
        DSTU_CERT = selfSigned(DSTU, (byte) 0x88, null); // digitalSignature, keyAgreement
    }

    /**
     * The certificate comes from the library's own PKCS#10 request through getEncodedAsCert; the
     * CN holds the key's signature OID, so the RSA and DSTU certificates get different names.
     */
    public static Certificate selfSigned(PrivateKey key, byte ku, String eku) {
        Pkcs10Request request = new Pkcs10Request(key);
        request.addSubjectName("CN", "Test " + key.getSignatureOid());
        request.addExtensionKu(ku);
        request.addExtensionSubjectKeyId();
        if (eku != null) request.addExtensionEku(true, eku);
        return new Certificate(request.getEncodedAsCert());
    }

    public static java.security.PrivateKey jcaRsaKey() throws Exception {
        // Converts the library's PKCS#8 encoding of the RSA key into a JDK key for BouncyCastle's
        // JCA signer builders.
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(RSA.getEncoded()));
    }

    public static X509Certificate x509(Certificate cert) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
    }
}
