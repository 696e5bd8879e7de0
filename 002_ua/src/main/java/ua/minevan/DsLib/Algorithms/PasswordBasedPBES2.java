/*
 * Holds one PBES2 or PBMAC1 scheme, either read from its DER parameters or built from a salt, an
 * iteration count and algorithm OIDs; in the second case the DER parameters are encoded at once.
 * Both forms fill the same fields: salt, iterations, an optional key length, the PRF OID, and the
 * encryption or MAC OID with its parameters. deriveKey runs PBKDF2 with an HMAC keyed by the UTF-8
 * password. getEncryptor, for PBES2, or getDigester, for PBMAC1, turns that output into a cipher
 * or MAC from the factory, and the other method returns null.
 */
package ua.minevan.DsLib.Algorithms;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import ua.minevan.DsLib.DsAlgorithmException;
import ua.minevan.DsLib.DsDataCorruptedException;
import ua.minevan.DsLib.DsException;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DdecException;
import ua.minevan.DsLib.Utils.DerEncoder;

/**
 * PBES2 (1.2.840.113549.1.5.13) and PBMAC1 (1.2.840.113549.1.5.14) of RFC 8018, with the PBKDF2
 * key derivation over an HMAC of the factory. For PBMAC1 the "encryption" OID is the MAC's.
 */
public class PasswordBasedPBES2 extends PasswordBasedAlg {
    private static final String PBMAC1 = "1.2.840.113549.1.5.14";
    private String oid, prfOid, encOid;
    private byte[] params, password, salt, encParams;
    private int iterations, keyLength;
    private CryptoAlgorithmFactory algs;

    /** Reads the scheme from its DER parameters. */
    PasswordBasedPBES2(String pass, String oid, byte[] params, CryptoAlgorithmFactory algs) throws DsException {
        this.oid = oid;
        this.params = params;
        this.algs = algs;
        password = pass == null ? new byte[0] : pass.getBytes(StandardCharsets.UTF_8);
        try {
            // Only PBKDF2 (1.2.840.113549.1.5.12) is accepted as the key derivation. Anything else
            // throws DsAlgorithmException, which is not a DdecException and so passes through the
            // catch below.
            if (!Ddec.DerGetElementOid(params, "SSD").equals("1.2.840.113549.1.5.12"))
                throw new DsAlgorithmException();
            salt = Ddec.DerGetElementBuf(params, "SSdSQ");
            iterations = Ddec.DerGetElementInt(params, "SSdSqI");
            // The key length is optional; when it is absent, keyLength stays 0 and getEncryptor
            // asks the cipher for its key size.
            if (Ddec.DerIsElementPresent(params, "SSdSqiI"))
                keyLength = Ddec.DerGetElementInt(params, "SSdSqiI");
            // hmacWithSHA1 when the PRF is absent
            prfOid = "1.2.840.113549.2.7";
            if (Ddec.DerIsElementPresent(params, "SSdSqioiSD"))
                prfOid = Ddec.DerGetElementOid(params, "SSdSqioiSD");
            encOid = Ddec.DerGetElementOid(params, "SsSD");
            encParams = Ddec.TryGetElementBuf(params, "SsSdx");
        } catch (DdecException e) {
            throw new DsDataCorruptedException();
        }
    }

    /** A new scheme; null PRF and cipher select HMAC GOST 34.311 and GOST 28147 CFB. */
    PasswordBasedPBES2(String pass, String oid, byte[] salt, int iters, String prfOid, String encOid,
                       CryptoAlgorithmFactory algs) {
        this.oid = oid;
        this.algs = algs;
        this.salt = salt;
        this.iterations = iters;
        this.prfOid = prfOid != null ? prfOid : "1.2.804.2.1.1.1.1.1.2";
        // Without an encryption OID, PBMAC1 uses the PRF's OID as its MAC, and PBES2 uses GOST
        // 28147 CFB (1.2.804.2.1.1.1.1.1.1.3).
        this.encOid = encOid != null ? encOid : oid.equals(PBMAC1) ? this.prfOid : "1.2.804.2.1.1.1.1.1.1.3";
        password = pass == null ? new byte[0] : pass.getBytes(StandardCharsets.UTF_8);
        // PBMAC1 fixes a 32-octet key, which is written into the parameters. For PBES2 the key
        // length is left out and only the cipher's parameters are taken from a generated probe, so
        // encParams stays null when the factory lacks the cipher.
        if (oid.equals(PBMAC1))
            keyLength = 32;
        else {
            ContentEncryptionAlg probe = algs.getEncryptionAlg(this.encOid, CryptoAlgorithmFactory.GENERATE, null);
            if (probe != null) encParams = probe.getParams();
        }
        DerEncoder enc = new DerEncoder();
        enc.SeqBegin();
        enc.SeqBegin();
        enc.addOid("1.2.840.113549.1.5.12");
        enc.SeqBegin();
        enc.addOctets(salt);
        enc.addInteger(iters);
        // keyLength is nonzero here only for PBMAC1.
        if (keyLength > 0) enc.addInteger(keyLength);
        enc.SeqBegin();
        enc.addOid(this.prfOid);
        // The PRF parameters are always written as DER NULL.
        enc.addNull();
        enc.SeqEnd();
        enc.SeqEnd();
        enc.SeqEnd();
        enc.SeqBegin();
        enc.addOid(this.encOid);
        enc.addDerParams(encParams);
        enc.SeqEnd();
        enc.SeqEnd();
        params = enc.getEncoded();
    }

    /** PBKDF2: n octets, or null when the factory has no such PRF. */
    byte[] deriveKey(int n) {
        // The password is the HMAC key, so one HMAC object serves every block. This relies on
        // getDigest starting a new MAC with the same key, as MessageHmacGeneral does.
        MessageDigestAlg prf = algs.getHmacAlg(prfOid, null, password);
        if (prf == null) return null;
        byte[] out = new byte[n];
        // Blocks are numbered from 1 and their T values are joined in order. For n = 40 and a
        // 32-octet PRF, block 1 fills octets 0 to 31 and block 2 gives its first 8 octets to 32 to
        // 39.
        for (int block = 1, pos = 0; pos < n; block++) {
            prf.update(salt);
            // The block index as a 4-octet big-endian integer, as PBKDF2 requires.
            prf.update(new byte[]{(byte) (block >>> 24), (byte) (block >>> 16), (byte) (block >>> 8), (byte) block});
            byte[] u = prf.getDigest();
            byte[] t = u.clone();
            // U1 comes from the salt and the index; each later U is the HMAC of the one before it
            // and is XORed into T. An iteration count of 1 or less leaves T equal to U1.
            for (int r = 1; r < iterations; r++) {
                prf.update(u);
                u = prf.getDigest();
                for (int k = 0; k < t.length; k++) t[k] ^= u[k];
            }
            System.arraycopy(t, 0, out, pos, Math.min(t.length, n - pos));
            pos += t.length;
        }
        return out;
    }

    public String getOid() {
        return oid;
    }

    public byte[] getParams() {
        return params;
    }

    public ContentEncryptionAlg getEncryptor() {
        // PBMAC1 yields a MAC, not a cipher.
        if (oid.equals(PBMAC1)) return null;
        int len = keyLength;
        if (len == 0) {
            ContentEncryptionAlg probe = algs.getEncryptionAlg(encOid, CryptoAlgorithmFactory.GENERATE, null);
            if (probe == null) return null;
            len = probe.getKeySize();
        }
        byte[] key = deriveKey(len);
        if (key == null) return null;
        ContentEncryptionAlg enc = algs.getEncryptionAlg(encOid, encParams, key);
        Arrays.fill(key, (byte) 0);
        return enc;
    }

    public MessageDigestAlg getDigester() {
        if (!oid.equals(PBMAC1)) return null;
        // Without a stated length, the MAC key is 32 octets.
        byte[] key = deriveKey(keyLength > 0 ? keyLength : 32);
        // For PBMAC1, encOid names the MAC algorithm.
        return key == null ? null : algs.getHmacAlg(encOid, null, key);
    }

    public String getKdf2PrfOid() {
        return prfOid;
    }

    public String getPbe2EncOid() {
        return encOid;
    }
}
