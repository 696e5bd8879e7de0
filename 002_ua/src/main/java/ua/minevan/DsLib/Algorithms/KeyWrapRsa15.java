/*
 * Encrypts a content key for one recipient by RSA key transport. The constructor builds a PKCS#1
 * v1.5 encrypting cipher from the public key info in the recipient's certificate. Each wrap call
 * encrypts the given key and stores the result for getWrappedKey; a cipher failure makes wrap
 * return false and keeps the earlier result. There is no ephemeral key in this scheme, so
 * getEphemeralKey is always null.
 */
package ua.minevan.DsLib.Algorithms;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import ua.minevan.DsLib.Certificate;

/**
 * Key transport: the content key is encrypted with the recipient's RSA key (PKCS#1 v1.5).
 */
public class KeyWrapRsa15 extends KeyWrapAlg {
    private Cipher rsa;
    private byte[] wrappedKey;

    KeyWrapRsa15(int wrapMode, Certificate cert, CryptoAlgorithmFactory algs) throws GeneralSecurityException {
        KeyFactory kf = KeyFactory.getInstance("RSA");
        rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, kf.generatePublic(new X509EncodedKeySpec(cert.getPublicKeyInfo())));
    }

    public String getOid() {
        return "1.2.840.113549.1.1.1";
    }

    public byte[] getParams() {
        // DER NULL as the algorithm parameters.
        return new byte[]{0x05, 0x00};
    }

    public boolean wrap(byte[] cek) {
        try {
            wrappedKey = rsa.doFinal(cek);
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    public byte[] getWrappedKey() {
        return wrappedKey;
    }

    public byte[] getEphemeralKey() {
        return null;
    }
}
