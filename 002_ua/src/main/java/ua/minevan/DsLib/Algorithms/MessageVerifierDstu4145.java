package ua.minevan.DsLib.Algorithms;

import java.util.Arrays;

import ua.jalnedex.author.cryptolib.EcPoint;
import ua.jalnedex.author.cryptolib.Ecc4145;
import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.PrivateKeys.PrivateKeyDstuPkcs8;
import ua.minevan.DsLib.Utils.ArrayUtil;
import ua.minevan.DsLib.Utils.Ddec;

/**
 * DSTU 4145 signature check with the public key of the signer's certificate. The signature is
 * taken raw or wrapped in an OCTET STRING header. A certificate whose curve or key cannot be read
 * makes every signature invalid.
 */
public class MessageVerifierDstu4145 extends MessageVerifierAlg {
    private static final String OID_DSTU_BE = "1.2.804.2.1.1.1.1.3.1.1.1.1";
    private MessageDigestAlg digest;
    private Ecc4145 ecc = new Ecc4145();
    private EcPoint publicKey;

    MessageVerifierDstu4145(String sigOid, byte[] sigParams, Certificate cert, MessageDigestAlg digest) {
        this.digest = digest;
        try {
            String keyOid = cert.getPublicKeyAlgOid();
            // Any RuntimeException while reading the curve or key leaves publicKey null, so verify
            // returns false instead of throwing.
            if (PrivateKeyDstuPkcs8.initializeEccByParams(keyOid, cert.getPublicKeyAlgParams(), ecc))
                publicKey = decodePoint(ecc, keyOid, cert.getPublicKey());
        } catch (RuntimeException e) {
            publicKey = null;
        }
    }

    /**
     * A point as keys carry it: OCTET STRING of the compressed point, little-endian except under
     * the big-endian key OID (as PrivateKeyDstuPkcs8 reads and writes it).
     */
    static EcPoint decodePoint(Ecc4145 ecc, String keyOid, byte[] octetString) {
        // Drops the tag and the one-octet length that encodePoint writes.
        byte[] b = Arrays.copyOfRange(octetString, 2, octetString.length);
        if (!keyOid.equals(OID_DSTU_BE))
            ArrayUtil.reverse(b);
        return ecc.ExpandPoint(ecc.fromByteArrayEl(b));
    }

    static byte[] encodePoint(Ecc4145 ecc, String keyOid, EcPoint point) {
        byte[] b = ecc.toByteArray(ecc.ShrinkPoint(point));
        if (!keyOid.equals(OID_DSTU_BE))
            ArrayUtil.reverse(b);
        byte[] os = new byte[b.length + 2];
        os[0] = 0x04;
        // Short-form length, so that decodePoint can skip exactly two header octets.
        os[1] = (byte) b.length;
        System.arraycopy(b, 0, os, 2, b.length);
        return os;
    }

    public void update(byte[] data) {
        digest.update(data);
    }

    public boolean verify(byte[] signature) {
        // The digest is taken first, on every path, including those that return false.
        byte[] dg = digest.getDigest();
        if (publicKey == null || signature == null)
            return false;
        // The wrapped form is longer than a raw signature, starts with the OCTET STRING tag, and
        // its DER length covers the whole array.
        if (signature.length > ecc.SignSize && signature[0] == 0x04
                && Ddec.DerGetTotalSize(signature) == signature.length) {
            // A length written as 0x81 nn puts the content at offset 3; a short-form length puts
            // it at 2.
            int off = (signature[1] & 0xFF) == 0x81 ? 3 : 2;
            if (ecc.Check(publicKey, dg, Arrays.copyOfRange(signature, off, signature.length)))
                return true;
        }
        // Runs when the wrapped check fails as well, so a raw signature that happens to look like
        // an OCTET STRING still verifies.
        return ecc.Check(publicKey, dg, signature);
    }
}
