/*
 * Checks RSA signatures through a JCA Signature named by the caller. The constructor initialises
 * it with the public key from the certificate, update feeds the data, and verify returns the
 * result. A key or update failure clears keyValid; after that, update skips the data and verify
 * returns false.
 */
package ua.minevan.DsLib.Algorithms;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import ua.minevan.DsLib.Certificate;

/**
 * RSA PKCS#1 v1.5 signature check through the JCA, with the key of the signer's certificate.
 * A key the JCA cannot take makes every signature invalid.
 */
public class MessageVerifierRsa15 extends MessageVerifierAlg {
    private Signature sg;
    private boolean keyValid;

    MessageVerifierRsa15(String sigOid, byte[] sigParams, Certificate cert, String jcaSigName)
            throws NoSuchAlgorithmException {
        // An unknown signature name is not caught here and leaves the constructor as
        // NoSuchAlgorithmException.
        sg = Signature.getInstance(jcaSigName);
        try {
            KeyFactory kf = KeyFactory.getInstance("RSA");
            sg.initVerify(kf.generatePublic(new X509EncodedKeySpec(cert.getPublicKeyInfo())));
            keyValid = true;
        } catch (GeneralSecurityException e) {
            keyValid = false;
        }
    }

    public void update(byte[] data) {
        try {
            if (keyValid) sg.update(data);
        } catch (GeneralSecurityException e) {
            keyValid = false;
        }
    }

    public boolean verify(byte[] signature) {
        try {
            return keyValid && sg.verify(signature);
        } catch (GeneralSecurityException e) {
            return false;
        }
    }
}
