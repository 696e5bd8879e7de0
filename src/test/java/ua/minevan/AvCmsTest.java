/*
 * Exercises the AvtorJcaProv provider's CMS helpers with two DSTU 4145 key pairs and a self-signed
 * certificate for the first. Signatures are made detached with AvSignCMS and attached with
 * AvCmsSigner, checked by the provider verifiers and by DsLib's CmsSigned, and must fail once a
 * content byte changes. Envelopes are built with three agreement flavors and must open with the
 * certificate's key and throw InvalidKeyException with the second key. keys runs once before the
 * tests and fills the static pair, other and cert they share.
 */
package ua.minevan;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ua.DSTU4145Params;
import org.junit.BeforeClass;
import org.junit.Test;

import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;
import ua.minevan.DsLib.CmsSigned;
import ua.minevan.DsLib.Algorithms.InternationalAlgFactory;
import ua.minevan.examples.ProviderExample;

/** The provider's CMS helpers with a software DSTU 4145 key and a self-signed certificate. */
public class AvCmsTest {
    private static final byte[] TEXT = "Текст для підпису та шифрування".getBytes(StandardCharsets.UTF_8);
    private static KeyPair pair, other;
    private static X509Certificate cert;

    @BeforeClass
    public static void keys() throws Exception {
        Security.addProvider(new AvtorJcaProv());
        KeyPairGenerator g = KeyPairGenerator.getInstance("DSTU4145", "AvtorJcaProv");
        // curve 257 with the standard's S-box (DKE) in the key parameters
        DerOutputStream params = new DerOutputStream();
        params.putOID(ObjectIdentifier.of(Consts.strStdOidCurve257));
        params.putOctetString(DSTU4145Params.getDefaultDKE());
        // The parameters are a DER SEQUENCE of the curve OID followed by the DKE as an OCTET
        // STRING, passed as encoded bytes.
        g.initialize(new DSTU4145AlgorithmParameterSpec(new DerValue(DerValue.tag_Sequence, params.toByteArray()).toByteArray()));
        pair = g.generateKeyPair();
        // A second pair on the same curve, used only as the wrong key that must not open an
        // envelope.
        other = g.generateKeyPair();
        cert = ProviderExample.certificate(pair, "CN=AvCmsTest, C=UA");
    }

    @Test
    public void signedDataVerifiesAndFailsOnChangedContent() throws Exception {
        AvSignCMS s = new AvSignCMS();
        byte[] detached = s.SignData(TEXT, new Certificate[]{cert}, new PrivateKey[]{pair.getPrivate()}, false);
        // VerifyData returns the signers' certificates when the signature matches the content
        // supplied here, and null when it does not.
        assertArrayEquals(new Certificate[]{cert}, s.VerifyData(detached, TEXT, null));
        byte[] changed = TEXT.clone();
        changed[0] ^= 1;
        assertNull(s.VerifyData(detached, changed, null));

        AvCmsSigner signer = new AvCmsSigner();
        signer.attachData = true;
        signer.addSigner(cert, pair.getPrivate());
        signer.update(TEXT);
        byte[] attached = signer.getEncoded();
        assertNotNull(new AvCmsVerifier(attached).verify());
        assertTrue(dsLibVerifies(attached));
        // The loop has no bound: it finds the first three bytes of TEXT inside the attached
        // encoding and flips a bit one byte further into the content, and relies on the content
        // being embedded because attachData is set.
        for (int i = 0; ; i++)
            if (attached[i] == TEXT[0] && attached[i + 1] == TEXT[1] && attached[i + 2] == TEXT[2]) {
                attached[i + 4] ^= 1;
                break;
            }
        assertNull(new AvCmsVerifier(attached).verify());
        assertFalse(dsLibVerifies(attached));
    }

    /** DsLib's own CMS code reads the provider helpers' output. */
    private static boolean dsLibVerifies(byte[] signedData) throws Exception {
        CmsSigned cms = new CmsSigned(signedData);
        cms.verifyBegin(new InternationalAlgFactory(), null);
        return cms.verifyAll();
    }

    @Test
    public void envelopeOpensForEachAgreementButNotWithAnotherKey() throws Exception {
        AvCryptCMS c = new AvCryptCMS();
        for (String flavor : new String[]{"AVTORDH", "ECDHSTD", "ECDHCFT"}) {
            // Element 0 of the returned array is the encoded envelope; true is passed for each
            // flavor.
            byte[] env = (byte[]) c.encryptData(TEXT, null, new Certificate[]{cert},
                    "GOST28147/CFB/NoPadding", flavor, true)[0];
            assertArrayEquals(flavor, TEXT, c.decryptData(env, null, cert, pair.getPrivate()));
            try {
                // The private key of the other pair must be refused with InvalidKeyException;
                // reaching fail means the envelope opened, or decryption ended without that
                // exception.
                c.decryptData(env, null, cert, other.getPrivate());
                fail(flavor);
            } catch (InvalidKeyException expected) {
            }
        }
    }
}
