/*
 * Issues certificates and CRLs with BouncyCastle, signing them with the RSA test key as "CN=Test
 * CA", then runs CertificatePathValidator over a certificate for the DSTU test key. An anonymous
 * CertificateValidatorCache trusts the CA, names it as every certificate's signer and serves the
 * static published CRL. Replacing published changes the revocation answer without a new validator.
 * The test expects 0 for a good chain, then distinct negative codes for a revoked, a tampered, an
 * untrusted self-signed and an expired certificate.
 */
package ua.minevan.DsLib.Certificates;

import static org.junit.Assert.*;
import static ua.minevan.DsLib.TestKeys.*;

import java.math.BigInteger;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

import ua.minevan.DsLib.CertRevocationList;
import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.Utils.Two;

/** A CA (the RSA test key) issues a certificate for the DSTU test key; the chain is validated. */
public class PathValidationTest {

    /**
     * The issuer is always "CN=Test CA" and the signer the RSA test key; serial 1 marks the CA and
     * 2 the end entity, matching the serial crl revokes. Validity runs from one minute before now
     * to one hour after.
     */
    static byte[] issue(String subject, byte[] publicKeyInfo, boolean ca, int ku) throws Exception {
        Date now = new Date();
        X509v3CertificateBuilder b = new X509v3CertificateBuilder(new X500Name("CN=Test CA"),
                BigInteger.valueOf(ca ? 1 : 2), new Date(now.getTime() - 60000), new Date(now.getTime() + 3600000),
                new X500Name(subject), SubjectPublicKeyInfo.getInstance(publicKeyInfo));
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        b.addExtension(Extension.keyUsage, true, new KeyUsage(ku));
        // Only end-entity certificates get a CRL distribution point, which makes the validator ask
        // the cache's getCrl for revocation data.
        if (!ca) b.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[]{
                new DistributionPoint(new DistributionPointName(new GeneralNames(
                        new GeneralName(GeneralName.uniformResourceIdentifier, "http://ca.test/ca.crl"))), null, null)}));
        return b.build(new JcaContentSignerBuilder("SHA256withRSA").build(jcaRsaKey())).getEncoded();
    }

    /** A CRL of the test CA, numbered 6, listing serial 2 with the given reason (-1: nothing revoked). */
    static CertRevocationList crl(int reason) throws Exception {
        Date now = new Date();
        X509v2CRLBuilder b = new X509v2CRLBuilder(new X500Name("CN=Test CA"), new Date(now.getTime() - 60000));
        b.setNextUpdate(new Date(now.getTime() + 3600000));
        b.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.valueOf(6)));
        if (reason >= 0) b.addCRLEntry(BigInteger.valueOf(2), now, reason);
        return new CertRevocationList(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(jcaRsaKey())).getEncoded());
    }

    /**
     * Static so the anonymous cache returns whichever CRL the test stored last.
     */
    static CertRevocationList published;

    @Test
    public void chainToATrustedCaIsAcceptedAndABrokenOneRefused() throws Exception {
        Certificate ca = new Certificate(issue("CN=Test CA", RSA_CERT.getPublicKeyInfo(), true,
                KeyUsage.keyCertSign | KeyUsage.cRLSign));
        byte[] user = issue("CN=Test user", DSTU_CERT.getPublicKeyInfo(), false, KeyUsage.digitalSignature);
        // Certificate.getNotBefore must give the same milliseconds as the JDK's parse of the same
        // encoding.
        assertEquals(x509(new Certificate(user)).getNotBefore().getTime(), new Certificate(user).getNotBefore());
        published = crl(-1);
        assertEquals(6, published.getCrlNumber());
        CertificateValidatorCache cache = new CertificateValidatorCache() {
            public Two<CertRevocationList, Integer> getCrl(String uri) {
                return new Two<>(published, CCHS_UNKNOWN);
            }

            public int getCertStatus(Certificate cert) {
                return cert.isEqualTo(ca) ? CCHS_TRUSTED : CCHS_UNKNOWN;
            }

            public Two<Certificate, Integer> getSignerOf(Certificate cert) {
                return new Two<>(ca, CCHS_TRUSTED);
            }
        };
        CertificatePathValidator validator = new CertificatePathValidator(ALGS, cache);
        // Checked with time argument 0 and the empty CRL published, the chain validates to 0.
        assertEquals(0, validator.validate(new Certificate(user), 0, null));
        published = crl(CRLReason.keyCompromise);
        // Serial 2 is now listed with reason keyCompromise, so the same unchanged certificate
        // yields -1.
        assertEquals(-1, validator.validate(new Certificate(user), 0, null));
        user[user.length - 5] ^= 1;     // in the signature
        // The revoked CRL is still published when the signature byte is flipped; the result must
        // be -4.
        assertEquals(-4, validator.validate(new Certificate(user), 0, null));
        assertEquals(-8, validator.validate(RSA_CERT, 0, null));    // self-signed, not trusted
        // A check time two hours ahead lies past both the certificate's notAfter and the CRL's
        // nextUpdate, each one hour ahead; the expected code is -2.
        assertEquals(-2, validator.validate(new Certificate(user), System.currentTimeMillis() + 7200000, null));
    }
}
