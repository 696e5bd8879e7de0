/*
 * Extends the national factory with platform-backed international algorithms: SHA and MD5 digests,
 * RSA verifiers, HMAC OID mapping, AES, DES/triple DES and RC2 content ciphers, RSA key wrap,
 * password schemes in the 1.2.840.113549.1.12.1 range, and RSA PKCS#8 keys. Each method checks its
 * own OIDs first and otherwise defers to super, so the national OIDs keep working. A
 * NoSuchAlgorithmException from the platform yields null instead of falling through. Generated
 * keys and IVs come from the inherited shared generator.
 */
package ua.minevan.DsLib.Algorithms;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.DsException;
import ua.minevan.DsLib.PrivateKeys.PrivateKey;
import ua.minevan.DsLib.PrivateKeys.PrivateKeyRsaPkcs8;
import ua.minevan.DsLib.Utils.Ddec;

public class InternationalAlgFactory extends CryptolibAlgFactory {

    /**
     * The third argument is each hash's block size in bytes: 64 for SHA-1, SHA-224, SHA-256 and
     * MD5, and 128 for SHA-384 and SHA-512.
     */
    public MessageDigestAlg getDigestAlg(String alg, byte[] mdparams, Certificate signerCert) {
        try {
            if (alg.equals("1.3.14.3.2.26"))
                return new MessageDigestJCA(alg, "SHA-1", 64);
            if (alg.equals("2.16.840.1.101.3.4.2.4"))
                return new MessageDigestJCA(alg, "SHA-224", 64);
            if (alg.equals("2.16.840.1.101.3.4.2.1"))
                return new MessageDigestJCA(alg, "SHA-256", 64);
            if (alg.equals("2.16.840.1.101.3.4.2.2"))
                return new MessageDigestJCA(alg, "SHA-384", 128);
            if (alg.equals("2.16.840.1.101.3.4.2.3"))
                return new MessageDigestJCA(alg, "SHA-512", 128);
            if (alg.equals("1.2.840.113549.2.5"))
                return new MessageDigestJCA(alg, "MD5", 64);
        } catch (NoSuchAlgorithmException ee) {
            return null;
        }

        return super.getDigestAlg(alg, mdparams, signerCert);
    }

    public MessageVerifierAlg getVerifierAlg(String derivatedAlg, byte[] derivatedParams, String signAlg,
                                             byte[] signParams, Certificate verifierCert) {
        try {
            // For the bare RSA key OID, the JCA name is built from the digest OID; for example
            // SHA-256 gives "SHA256withRSA". An unknown digest returns null without trying super.
            if (signAlg.equals("1.2.840.113549.1.1.1")) { // RSA
                String jcaSigAlg = "";
                if (derivatedAlg.equals("1.3.14.3.2.26")) jcaSigAlg = "SHA1";
                if (derivatedAlg.equals("2.16.840.1.101.3.4.2.4")) jcaSigAlg = "SHA224";
                if (derivatedAlg.equals("2.16.840.1.101.3.4.2.1")) jcaSigAlg = "SHA256";
                if (derivatedAlg.equals("2.16.840.1.101.3.4.2.2")) jcaSigAlg = "SHA384";
                if (derivatedAlg.equals("2.16.840.1.101.3.4.2.3")) jcaSigAlg = "SHA512";
                if (derivatedAlg.equals("1.2.840.113549.2.5")) jcaSigAlg = "MD5";
                if (jcaSigAlg.equals(""))
                    return null;
                return new MessageVerifierRsa15(signAlg, signParams, verifierCert, jcaSigAlg + "withRSA");
            } else if (signAlg.equals("1.2.840.113549.1.1.5") || signAlg.equals("1.3.14.3.2.29")) {
                return new MessageVerifierRsa15(signAlg, signParams, verifierCert, "SHA1withRSA");
            } else if (signAlg.equals("1.2.840.113549.1.1.11")) {
                return new MessageVerifierRsa15(signAlg, signParams, verifierCert, "SHA256withRSA");
            } else if (signAlg.equals("1.2.840.113549.1.1.12")) {
                return new MessageVerifierRsa15(signAlg, signParams, verifierCert, "SHA384withRSA");
            } else if (signAlg.equals("1.2.840.113549.1.1.13")) {
                return new MessageVerifierRsa15(signAlg, signParams, verifierCert, "SHA512withRSA");
            } else if (signAlg.equals("1.2.840.113549.1.1.4") || signAlg.equals("1.3.14.3.2.3")) {
                return new MessageVerifierRsa15(signAlg, signParams, verifierCert, "MD5withRSA");
            }
        } catch (NoSuchAlgorithmException ee) {
            return null;
        }
        return super.getVerifierAlg(derivatedAlg, derivatedParams, signAlg, signParams, verifierCert);
    }

    public MessageDigestAlg getHmacAlg(String alg, byte[] mdparams, byte[] key) {
        // HMAC OIDs are mapped to digest OIDs. super.getHmacAlg then calls getDigestAlg, which
        // dispatches back to this class, so the platform digests are found.
        if (alg.equals("1.2.840.113549.2.7") || alg.equals("1.3.6.1.5.5.8.1.2"))
            alg = "1.3.14.3.2.26";
        else if (alg.equals("1.2.840.113549.2.9"))
            alg = "2.16.840.1.101.3.4.2.1";
        else if (alg.equals("1.2.840.113549.2.10"))
            alg = "2.16.840.1.101.3.4.2.2";
        else if (alg.equals("1.2.840.113549.2.11"))
            alg = "2.16.840.1.101.3.4.2.3";
        else if (alg.equals("1.2.840.113549.2.8"))
            alg = "2.16.840.1.101.3.4.2.4";
        else if (alg.equals("1.3.6.1.5.5.8.1.1"))
            alg = "1.2.840.113549.2.5";
        return super.getHmacAlg(alg, mdparams, key);
    }

    public ContentEncryptionAlg getEncryptionAlg(String alg, byte[] cryptparams, byte[] key) {

        // AES: key size in bits | mode
        if ((alg.charAt(0) == '2') && (alg.charAt(2) == '1')) {
            // algcode packs key bits with the mode. For ".1.42", 256|2 = 258; the mask 0x1F0 gives
            // 256 bits, which is 32 key bytes, and the mask 7 gives mode 2. For ".1.24", 196 gives
            // 192 bits and mode 4.
            int algcode = 0;
            if (alg.equals("2.16.840.1.101.3.4.1.2")) algcode = 128 | 2;
            if (alg.equals("2.16.840.1.101.3.4.1.4")) algcode = 128 | 4;
            if (alg.equals("2.16.840.1.101.3.4.1.22")) algcode = 192 | 2;
            if (alg.equals("2.16.840.1.101.3.4.1.24")) algcode = 192 | 4;
            if (alg.equals("2.16.840.1.101.3.4.1.42")) algcode = 256 | 2;
            if (alg.equals("2.16.840.1.101.3.4.1.44")) algcode = 256 | 4;
            if (algcode > 0) {
                // 18 random bytes are drawn, then the first two are overwritten with 0x04,0x10,
                // leaving a 16-byte random IV after the header.
                if (((key == null) && (cryptparams == null)) || (cryptparams == GENERATE)) {
                    cryptparams = new byte[18];
                    generateRandom(cryptparams);
                    cryptparams[0] = 0x04;
                    cryptparams[1] = 0x10;
                }

                boolean keyGenerated = false;
                if (key == null) {
                    key = new byte[(algcode & 0x1F0) / 8];
                    keyGenerated = true;
                    generateRandom(key);
                }

                try {
                    ContentEncryptionAes em = new ContentEncryptionAes(algcode & 0x1F0, algcode & 7, cryptparams, key);
                    // A generated key is cleared once the cipher object exists; a caller's key is
                    // left untouched.
                    if (keyGenerated)
                        Arrays.fill(key, (byte) 0);
                    return em;
                } catch (NoSuchAlgorithmException ee) {
                    return null;
                }
            }
        }

        // DES / triple DES: key size in bytes
        if ((alg.charAt(0) == '1')) {
            // algcode is the key length in bytes: 8 for the first pair of OIDs, 24 for the next
            // three, and 16 for ".12.1.4".
            int algcode = 0;
            if (alg.equals("1.3.14.3.2.7") || alg.equals("1.3.36.3.1.1.2.1")) algcode = 8;
            if (alg.equals("1.2.840.113549.3.7") || alg.equals("1.3.36.3.1.3.2.1")) algcode = 24;
            if (alg.equals("1.2.840.113549.1.12.1.3")) algcode = 24;
            if (alg.equals("1.2.840.113549.1.12.1.4")) algcode = 16;
            if (algcode > 0) {
                // Same layout as the AES branch, but with an 8-byte IV: 10 bytes with header
                // 0x04,0x08.
                if (((key == null) && (cryptparams == null)) || (cryptparams == GENERATE)) {
                    cryptparams = new byte[10];
                    generateRandom(cryptparams);
                    cryptparams[0] = 0x04;
                    cryptparams[1] = 0x08;
                }

                boolean keyGenerated = false;
                if (key == null) {
                    key = new byte[algcode];
                    keyGenerated = true;
                    generateRandom(key);
                }

                try {
                    // The first argument is 0 here and 2 in the RC2 branch; the key length comes
                    // from algcode.
                    ContentEncryptionDesRc2 em = new ContentEncryptionDesRc2(0, algcode, 2, cryptparams, key);
                    if (keyGenerated)
                        Arrays.fill(key, (byte) 0);
                    return em;
                } catch (NoSuchAlgorithmException ee) {
                    return null;
                }
            }
        }

        // RC2: 0x200 | key size in bytes
        if ((alg.charAt(5) == '4')) {
            int algcode = 0;
            // The low byte is the key length: 0x210 gives 16 bytes and 0x205 gives 5 bytes.
            if (alg.equals("1.2.840.113549.1.12.1.5")) algcode = 0x200 | 16;
            if (alg.equals("1.2.840.113549.1.12.1.6")) algcode = 0x200 | 5;
            if (algcode > 0) {
                if (((key == null) && (cryptparams == null)) || (cryptparams == GENERATE)) {
                    cryptparams = new byte[10];
                    generateRandom(cryptparams);
                    cryptparams[0] = 0x04;
                    cryptparams[1] = 0x08;
                }

                boolean keyGenerated = false;
                if (key == null) {
                    key = new byte[algcode & 0xFF];
                    keyGenerated = true;
                    generateRandom(key);
                }

                if ((algcode & 0xFF00) == 0x200) {
                    try {
                        ContentEncryptionDesRc2 em =
                                new ContentEncryptionDesRc2(2, algcode & 0xFF, 2, cryptparams, key);
                        if (keyGenerated)
                            Arrays.fill(key, (byte) 0);
                        return em;
                    } catch (NoSuchAlgorithmException ee) {
                        return null;
                    }
                }
            }
        }

        // Anything still unmatched goes to the national factory, which accepts only its two cipher
        // OIDs.
        return super.getEncryptionAlg(alg, cryptparams, key);
    }

    /**
     * Any exception here returns null directly instead of trying super.
     */
    public KeyWrapAlg getWrapAlg(int wrapmode, Certificate receiverCert) {
        try {
            String algid = receiverCert.getPublicKeyAlgOid();
            if (algid.equals("1.2.840.113549.1.1.1"))
                return new KeyWrapRsa15(wrapmode, receiverCert, this);
        } catch (Exception e) {
            return null;
        }
        return super.getWrapAlg(wrapmode, receiverCert);
    }

    public PasswordBasedAlg getPasswordBasedAlg(String pass, String algParam, byte[] params) {
        // The bounds compare strings lexicographically; for example "1.2.840.113549.1.12.1.3"
        // passes because '3' lies between '1' and '6'. The digest is always the SHA-1 OID,
        // whatever algParam is.
        if ((algParam.compareTo("1.2.840.113549.1.12.1.1") >= 0) &&
                (algParam.compareTo("1.2.840.113549.1.12.1.6") <= 0)) {
            byte[] salt = Ddec.TryGetElementBuf(params, "SosQ");
            int iters = Ddec.TryGetElementInt(params, "SosqI");
            MessageDigestAlg dig = getDigestAlg("1.3.14.3.2.26", null, null);
            return new PasswordBasedPBES1(pass, algParam, dig, salt, iters, this);
        }
        return super.getPasswordBasedAlg(pass, algParam, params);
    }

    public PasswordBasedAlg getPasswordBasedAlg(String pass, String algParam, byte[] salt, int iters,
                                                String digestOid, String cryptOid) {
        if ((algParam.compareTo("1.2.840.113549.1.12.1.1") >= 0) &&
                (algParam.compareTo("1.2.840.113549.1.12.1.6") <= 0)) {
            MessageDigestAlg dig = getDigestAlg("1.3.14.3.2.26", null, null);
            return new PasswordBasedPBES1(pass, algParam, dig, salt, iters, this);
        }
        return super.getPasswordBasedAlg(pass, algParam, salt, iters, digestOid, cryptOid);
    }

    public PrivateKey getSignerAlg(byte[] encoded, String oid, int type, byte[] key) {
        // Only the exact RSA OID is handled here; everything else, including the national prefix,
        // goes to super.
        if (oid == null)
            oid = Ddec.TryGetElementOid(encoded, "SiSD");
        if (oid.equals("1.2.840.113549.1.1.1")) {
            try {
                return new PrivateKeyRsaPkcs8(encoded, oid, type, key);
            } catch (DsException e) {
            }
            return null;
        }
        return super.getSignerAlg(encoded, oid, type, key);
    }

}
