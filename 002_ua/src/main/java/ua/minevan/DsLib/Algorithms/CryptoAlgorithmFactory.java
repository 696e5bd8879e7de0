/*
 * A base factory whose lookups all return null and whose random source throws, so a subclass
 * overrides only what it supports and falls back to super for the rest. Callers get null for an
 * algorithm nobody handles. GENERATE is a marker passed as cryptparams to ask for fresh
 * parameters.
 */
package ua.minevan.DsLib.Algorithms;

import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.PrivateKeys.PrivateKey;

public class CryptoAlgorithmFactory {
    /**
     * The subclasses shown compare it by reference (==), so a different empty array does not
     * request generation.
     */
    public static final byte[] GENERATE = new byte[0];


    /**
     * Protected, so only subclasses or the package can create one.
     */
    protected CryptoAlgorithmFactory() { 
    }



    public MessageDigestAlg getDigestAlg(String alg, byte[] mdparams, Certificate signerCert) {
        return null;
    }

    /**
     * опросить HMAC
     *
     * @param alg      oid
     * @param mdparams параметры или null
     * @param key      ключ
     * @return MessageDigestAlg для HMAC с этим алгоритмом
     */
    public MessageDigestAlg getHmacAlg(String alg, byte[] mdparams, byte[] key) {
        return null;
    }

    public MessageDigestAlg getMacingAlg(String alg, byte[] mdparams, byte[] key) {
        return null;
    }

    /**
     * Create signature verifier
     */
    public MessageVerifierAlg getVerifierAlg(String alg, byte[] mdparams, String siganlg, byte[] signparams,
                                             Certificate verifierCert)  {
        return null;
    }

    /**
     * Create content encryption algorithm
     */
    public ContentEncryptionAlg getEncryptionAlg(String alg, byte[] cryptparams, byte[] key) {
        return null;
    }

    public KeyWrapAlg getWrapAlg(int wrapmode, Certificate rcpCert) {
        return null;
    }

    public PasswordBasedAlg getPasswordBasedAlg(String passw, String algParam, byte[] params) {
        return null;
    }

    public PasswordBasedAlg getPasswordBasedAlg(String passw, String algParam, byte[] salt, int iters,
                                                String digestAlg, String cipherAlg){
        return null;
    }

    public PrivateKey getSignerAlg(byte[] encoded, String oid, int type, byte[] key) {
        return null;
    }

    /**
     * Subclasses must override this before any method that generates keys or IVs is called.
     */
    public void generateRandom(byte[] buf) {
        throw new ClassCastException("rng not implemented");
    }
}
