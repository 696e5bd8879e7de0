/*
 * Extends the base factory by OID with one hash, a verifier built on it, HMAC over that hash, the
 * Gost28147 content cipher in modes 2 and 3, key wrap for two public-key OIDs, PBES1/PBES2
 * password schemes and PKCS#8 private keys. Each lookup returns null for an OID it does not
 * handle. Most constructor failures are caught and also turned into null. A single lazily created
 * Prng4145A, shared by all instances and guarded by a static lock, supplies the bytes for
 * generated IVs and keys.
 */
package ua.minevan.DsLib.Algorithms;

import java.util.Arrays;

import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.DsException;
import ua.minevan.DsLib.PrivateKeys.PrivateKey;
import ua.minevan.DsLib.PrivateKeys.PrivateKeyDstuPkcs8;
import ua.minevan.DsLib.Utils.Ddec;
import ua.jalnedex.author.cryptolib.Prng4145A;

public class CryptolibAlgFactory extends CryptoAlgorithmFactory {
    /**
     * A static lock, so every factory instance serializes on the one shared generator.
     */
    private static final Object rngLock = new Object();
    private static Prng4145A rng = null;



    public MessageDigestAlg getDigestAlg(String alg, byte[] mdparams, Certificate signerCert) {
        if (!alg.equals("1.2.804.2.1.1.1.1.2.1"))
            return null;

        // When the certificate's key OID matches, its "Sxq" element replaces mdparams. If the
        // lookup fails or the parameters are null, the caller's mdparams stay.
        if (signerCert != null) {
            try {
                String derAlg = signerCert.getPublicKeyAlgOid();
                if (derAlg.equals("1.2.804.2.1.1.1.1.3.1.1") || derAlg.equals("1.2.804.2.1.1.1.1.3.1.1.1.1")) {
                    byte[] derParams = signerCert.getPublicKeyAlgParams();
                    if (derParams != null) {
                        mdparams = Ddec.DerGetElementBuf(derParams, "Sxq");
                    }
                }
            } catch (Exception e) {
            }
        }

        return new MessageDigestGost34311(mdparams);
    }

    public MessageVerifierAlg getVerifierAlg(String derivatedAlg, byte[] derivatedParams, String signAlg,
                                             byte[] signParams, Certificate verifierCert) {
        if (signAlg.equals("1.2.804.2.1.1.1.1.3.1.1")) {
            // The digest's parameters come only from verifierCert, since null is passed.
            MessageDigestAlg dig = getDigestAlg("1.2.804.2.1.1.1.1.2.1", null, verifierCert);
            if (dig == null)
                return null;
            return new MessageVerifierDstu4145(signAlg, signParams, verifierCert, dig);
        } else
            return null;
    }

    /**
     * Создать HMAC по данным алгоритмам
     */
    public MessageDigestAlg getHmacAlg(String alg, byte[] mdparams, byte[] key) {
        // This OID is mapped onto the digest OID; no certificate is passed, so mdparams alone
        // configure the digest.
        if (alg.equals("1.2.804.2.1.1.1.1.1.2"))
            alg = "1.2.804.2.1.1.1.1.2.1";

        MessageDigestAlg dig = getDigestAlg(alg, mdparams, null);
        if (dig == null)
            return null;
        return new MessageHmacGeneral(dig, key);
    }

    public ContentEncryptionAlg getEncryptionAlg(String alg, byte[] cryptparams, byte[] key) {
        if (!alg.equals("1.2.804.2.1.1.1.1.1.1.2") && !alg.equals("1.2.804.2.1.1.1.1.1.1.3"))
            return null;

        // Builds 0x30,10,4,8 plus 8 random bytes, which is the layout the cipher constructor reads
        // with ivOffset 4. If a key is given but cryptparams is null, the cipher gets no IV and
        // getParams returns null.
        if (((key == null) && (cryptparams == null)) || (cryptparams == GENERATE)) {
            byte[] s = new byte[8];
            generateRandom(s);
            cryptparams = new byte[12];
            System.arraycopy(s, 0, cryptparams, 4, 8);
            cryptparams[0] = 0x30;
            cryptparams[1] = 10;
            cryptparams[2] = 4;
            cryptparams[3] = 8;
        }

        boolean keyGenerated = false;
        // The constructor copies the key into its own array, so the generated key can be cleared
        // afterwards.
        if (key == null) {
            key = new byte[32];
            generateRandom(key);
            keyGenerated = true;
        }

        // Index 22 of either accepted OID is its last digit, so "1.2.804.2.1.1.1.1.1.1.3" gives
        // mode 3.
        ContentEncryptionGost28147 em = new ContentEncryptionGost28147(Integer.parseInt(alg.substring(22, 23)),
                cryptparams, key);
        if (keyGenerated)
            Arrays.fill(key, (byte) 0);
        return em;
    }

    public KeyWrapAlg getWrapAlg(int wrapmode, Certificate receiverCert) {
        try {
            // A null certificate or a failing lookup is caught and gives null.
            String algid = receiverCert.getPublicKeyAlgOid();
            if (algid.equals("1.2.804.2.1.1.1.1.3.1.1") || algid.equals("1.2.804.2.1.1.1.1.3.1.1.1.1"))
                return new KeyWrapDstu4145(wrapmode, true, receiverCert, this);
        } catch (Exception e) {
        }
        return null;
    }

    public PasswordBasedAlg getPasswordBasedAlg(String pass, String algParam, byte[] params) {
        // These OIDs use PBES2; a DsException from its constructor gives null.
        if (algParam.equals("1.2.840.113549.1.5.13") || algParam.equals("1.2.840.113549.1.5.14")) {
            try {
                return new PasswordBasedPBES2(pass, algParam, params, this);
            } catch (DsException e) {
            }
            return null;
        }
        // For PBES1, salt and iteration count are read from params. The digest is looked up by
        // algParam itself through the possibly overridden getDigestAlg.
        byte[] salt = Ddec.TryGetElementBuf(params, "SosQ");
        int iters = Ddec.TryGetElementInt(params, "SosqI");
        MessageDigestAlg dig = getDigestAlg(algParam, null, null);
        if (dig == null)
            return null;
        return new PasswordBasedPBES1(pass, algParam, dig, salt, iters, this);
    }

    public PasswordBasedAlg getPasswordBasedAlg(String pass, String algParam, byte[] salt, int iters,
                                                String digestOid, String cryptOid) {
        if (algParam.equals("1.2.840.113549.1.5.13") || algParam.equals("1.2.840.113549.1.5.14"))
            return new PasswordBasedPBES2(pass, algParam, salt, iters, digestOid, cryptOid, this);

        MessageDigestAlg dig = getDigestAlg(algParam, null, null);
        if (dig == null)
            return null;
        return new PasswordBasedPBES1(pass, algParam, dig, salt, iters, this);
    }

    public PrivateKey getSignerAlg(byte[] encoded, String oid, int type, byte[] key) {
        // The OID is taken from encoded when absent; the prefix match also accepts longer OIDs
        // under this arc.
        if (oid == null)
            oid = Ddec.TryGetElementOid(encoded, "SiSD");
        if (oid.startsWith("1.2.804.2.1.1.1.1.3.1.1")) {
            try {
                return new PrivateKeyDstuPkcs8(encoded, oid, type, key);
            } catch (DsException e) {
            }
            return null;
        } else
            return null;
    }

    /**
     * Создать генератор случайных чисел
     */
    public void generateRandom(byte[] buf) {
        // Creation and use share one lock, so concurrent callers neither build two generators nor
        // interleave output.
        synchronized (rngLock) {
            if (rng == null)
                rng = new Prng4145A();

            rng.nextBytes(buf);
        }
    }
}
