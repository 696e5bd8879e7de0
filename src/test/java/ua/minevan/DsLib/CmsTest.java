/*
 * Builds CMS SignedData with CmsAdvanced and EnvelopedData with CmsEnveloped using the shared RSA
 * and DSTU test keys and certificates. Each structure is read back with the same classes, and RSA
 * SignedData is also verified with BouncyCastle. Signatures must fail once a content byte is
 * flipped. A last test encodes and parses a SignaturePolicy. sign and verify are the helpers the
 * other tests reuse.
 */
package ua.minevan.DsLib;

import static org.junit.Assert.*;
import static ua.minevan.DsLib.TestKeys.*;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.Test;

import ua.minevan.DsLib.PrivateKeys.PrivateKey;

/** CMS SignedData and EnvelopedData with RSA and DSTU 4145 keys. */
public class CmsTest {
    static final byte[] TEXT = "Тестовий документ для підпису".getBytes(StandardCharsets.UTF_8);

    static byte[] sign(PrivateKey key, Certificate cert) throws Exception {
        CmsAdvanced cms = new CmsAdvanced(true, ALGS);    // content attached
        cms.addSigner(cert.getEncoded(), key);
        cms.update(TEXT);
        return cms.getEncoded();
    }

    static boolean verify(byte[] signedData) throws Exception {
        CmsAdvanced cms = new CmsAdvanced(signedData, ALGS);
        // A null argument is passed to verifyBegin; verifyAll then reports whether every signer
        // verified.
        cms.verifyBegin(null);
        return cms.verifyAll();
    }

    @Test
    public void signedDataVerifiesAndAChangedContentFails() throws Exception {
        for (PrivateKey key : new PrivateKey[]{RSA, DSTU}) {
            byte[] sd = sign(key, key == RSA ? RSA_CERT : DSTU_CERT);
            assertTrue(verify(sd));
            CmsAdvanced cms = new CmsAdvanced(sd, ALGS);     // checked again on the same object
            // Running verifyBegin and verifyAll twice on one object shows that a second pass
            // starts from a fresh state and does not fail on leftovers from the first.
            for (int k = 0; k < 2; k++) {
                cms.verifyBegin(null);
                assertTrue(cms.verifyAll());
            }
            // The loop has no bound: it relies on the attached content appearing in the encoding,
            // finds its first three bytes and flips a bit two bytes further on.
            for (int i = 0; ; i++)
                if (sd[i] == TEXT[0] && sd[i + 1] == TEXT[1] && sd[i + 2] == TEXT[2]) {
                    sd[i + 5] ^= 1;
                    break;
                }
            assertFalse(verify(sd));
        }
    }

    @Test
    public void rsaSignedDataVerifiesWithBouncyCastle() throws Exception {
        CMSSignedData sd = new CMSSignedData(sign(RSA, RSA_CERT));
        SignerInformation signer = sd.getSignerInfos().getSigners().iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder()
                .build(new X509CertificateHolder(RSA_CERT.getEncoded()))));
        // The content BouncyCastle extracts must be the exact signed bytes, which shows the
        // content was attached.
        assertArrayEquals(TEXT, (byte[]) sd.getSignedContent().getContent());
    }

    @Test
    public void envelopeDecryptsByKeyTransportAndKeyAgreement() throws Exception {
        // Each row holds the recipient's private key, its certificate and the number passed to
        // addRecipient: 0 for the RSA row, 2 and 3 for the two DSTU rows.
        Object[][] cases = {{RSA, RSA_CERT, 0}, {DSTU, DSTU_CERT, 2}, {DSTU, DSTU_CERT, 3}};
        for (Object[] c : cases) {
            CmsEnveloped envelope = new CmsEnveloped(true);
            if (c[0] == RSA) envelope.setContentEncryptionAlg("2.16.840.1.101.3.4.1.42", null);   // AES-256-CBC
            envelope.addRecipient(((Certificate) c[1]).getEncoded(), (Integer) c[2]);
            envelope.update(TEXT);
            byte[] encoded = envelope.getEncoded(ALGS);
            // Decrypt with recipient index 0, the only recipient added.
            assertArrayEquals(TEXT, new CmsEnveloped(encoded).decrypt(0, (PrivateKey) c[0], ALGS));
            // getRecipientIndex must find that single recipient by its certificate at index 0.
            assertEquals(0, new CmsEnveloped(encoded).getRecipientIndex(((Certificate) c[1]).getEncoded()));
        }
    }

    @Test
    public void signaturePolicyKeepsItsUserNotice() throws Exception {
        // Encoded with a null organization, only the explicit text must read back.
        SignaturePolicy text = new SignaturePolicy(new SignaturePolicy("1.2.804.2.1.1.1.2.1", null, null, "Політика").getEncoded());
        assertEquals("Політика", text.getExplicitText());
        // With both organization and text set, each field must read back separately.
        SignaturePolicy both = new SignaturePolicy(new SignaturePolicy("1.2.804.2.1.1.1.2.1", null, "ЦСК", "Політика").getEncoded());
        assertEquals("ЦСК", both.getOrganization());
        assertEquals("Політика", both.getExplicitText());
    }
}
