package ua.minevan.DsLib.Algorithms;

import java.util.Arrays;

import ua.minevan.DsLib.Utils.ArrayUtil;
import ua.minevan.DsLib.Utils.DerEncoder;

/**
 * PKCS#12 password-based encryption and MAC (RFC 7292 appendix B key derivation). The OID is a
 * pbeWithSHAAnd... scheme, or a hash OID when only the MAC (getDigester) is wanted.
 */
public class PasswordBasedPBES1 extends PasswordBasedAlg {
    private String oid;
    private MessageDigestAlg digest;
    private byte[] password, salt;
    private int iterations;
    private CryptoAlgorithmFactory algs;

    PasswordBasedPBES1(String pass, String oid, MessageDigestAlg digest, byte[] salt, int iters,
                       CryptoAlgorithmFactory algs) {
        this.oid = oid;
        this.digest = digest;
        this.salt = salt;
        this.iterations = iters;
        this.algs = algs;
        // BMPString with two zero octets at the end; no password is an empty string
        password = new byte[0];
        // A null password gives zero-length input, not the two terminating zeros.
        if (pass != null) {
            byte[] p = ArrayUtil.AsBigEndianUnicode(pass);
            password = Arrays.copyOf(p, p.length + 2);
        }
    }

    /** n octets of key material; id 1 - key, 2 - IV, 3 - MAC key. */
    byte[] deriveKey(int id, int n) {
        int v = digest.getBlockSize();
        // Salt and password are each repeated up to a multiple of v. For example, v = 64 and an
        // 8-octet salt give 64 octets. An empty password gives length 0, so the password loop
        // never runs.
        int saltLen = v * ((salt.length + v - 1) / v);
        byte[] in = new byte[saltLen + v * ((password.length + v - 1) / v)];
        for (int k = 0; k < saltLen; k++) in[k] = salt[k % salt.length];
        for (int k = saltLen; k < in.length; k++) in[k] = password[(k - saltLen) % password.length];
        byte[] diversifier = new byte[v];
        Arrays.fill(diversifier, (byte) id);
        byte[] out = new byte[n];
        for (int pos = 0; pos < n; ) {
            digest.update(diversifier);
            digest.update(in);
            byte[] a = digest.getDigest();
            // With iterations below 1 the input is still hashed once.
            for (int r = 1; r < iterations; r++) {
                digest.update(a);
                a = digest.getDigest();
            }
            System.arraycopy(a, 0, out, pos, Math.min(a.length, n - pos));
            // The last block may push pos past n; only n - pos octets of it were copied.
            pos += a.length;
            // each v-octet block of the input becomes (block + A repeated + 1) mod 2^(8v)
            for (int j = 0; j < in.length; j += v)
                for (int k = v - 1, c = 1; k >= 0; k--, c >>>= 8) {
                    c += (in[j + k] & 0xFF) + (a[k % a.length] & 0xFF);
                    in[j + k] = (byte) c;
                }
        }
        return out;
    }

    public String getOid() {
        return oid;
    }

    public byte[] getParams() {
        DerEncoder enc = new DerEncoder();
        enc.SeqBegin();
        enc.addOctets(salt);
        enc.addInteger(iterations);
        enc.SeqEnd();
        return enc.getEncoded();
    }

    public ContentEncryptionAlg getEncryptor() {
        // the key length is that of the cipher the factory makes for this OID
        ContentEncryptionAlg probe = algs.getEncryptionAlg(oid, CryptoAlgorithmFactory.GENERATE, null);
        if (probe == null) return null;
        byte[] key = deriveKey(1, probe.getKeySize());
        // The IV goes to the factory as a DER OCTET STRING of 8 derived octets.
        byte[] iv = new byte[10];
        iv[0] = 0x04;
        iv[1] = 8;
        System.arraycopy(deriveKey(2, 8), 0, iv, 2, 8);
        ContentEncryptionAlg enc = algs.getEncryptionAlg(oid, iv, key);
        Arrays.fill(key, (byte) 0);
        return enc;
    }

    public MessageDigestAlg getDigester() {
        // Hashes empty input only to learn the output length for the MAC key.
        digest.update(new byte[0]);
        byte[] key = deriveKey(3, digest.getDigest().length);
        return algs.getHmacAlg(digest.getOid(), digest.getParams(), key);
    }

    public String getKdf2PrfOid() {
        return null;
    }

    public String getPbe2EncOid() {
        return null;
    }
}
