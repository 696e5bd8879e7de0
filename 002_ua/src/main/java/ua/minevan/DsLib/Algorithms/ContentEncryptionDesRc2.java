/*
 * Runs DES, triple DES or RC2 in CBC with PKCS5 padding through a JCA Cipher whose IV comes from
 * the DER parameters given to the constructor. The cipher is initialised lazily on the first
 * encrypt or decrypt call, and that call's direction holds for the object's life. Plain calls go
 * to Cipher.update and the Final ones to doFinal. getParams hands the IV back as an OCTET STRING.
 */
package ua.minevan.DsLib.Algorithms;

import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES, triple DES (two- or three-key) and RC2 in CBC mode through the JCA, as PKCS#12 and CMS use
 * them. Processing is done in place, as in ContentEncryptionDes.
 */
public class ContentEncryptionDesRc2 extends ContentEncryptionAlg {
    private int type,      // 0 - DES / triple DES, 2 - RC2
            keySize,       // key length in octets
            direction;     // 0 - not set, 1 - encrypt, 2 - decrypt
    /**
     * The IV; it stays all zero when param is null or starts with another tag.
     */
    private byte[] sync = new byte[8];
    private byte[] key;
    private String jcaName;
    private Cipher cipher;

    ContentEncryptionDesRc2(int type, int keySize, int mode, byte[] param, byte[] keyOctets)
            throws NoSuchAlgorithmException {
        this.type = type;
        this.keySize = keySize;
        // Any mode other than 2 is rejected before the parameters are read.
        if (mode != 2) throw new IllegalArgumentException();
        // An OCTET STRING: byte 1 is its length and the 8 IV bytes start at index 2.
        if (param != null && param[0] == 0x04) System.arraycopy(param, 2, sync, 0, 8);
        else if (param != null && param[0] == 0x30) {
            int p = 2;
            // A leading INTEGER is skipped by its length byte; for 30 0E 02 02 00 3A 04 08 … p
            // moves from 2 to 6 and the IV is copied from index 8. Its value is not used, since
            // the RC2 effective key bits come from keySize.
            if (param[p] == 0x02) p += 2 + param[p + 1];
            if (param[p] == 0x04) System.arraycopy(param, p + 2, sync, 0, 8);
        }
        // finalize zeroes this copy, and getKeyOctets returns this same array.
        key = keyOctets.clone();
        // Type 2 picks RC2, otherwise 8 octets pick DES and any other size DESede.
        jcaName = type == 2 ? "RC2" : keySize == 8 ? "DES" : "DESede";
        try {
            cipher = Cipher.getInstance(jcaName + "/CBC/PKCS5Padding");
        } catch (NoSuchPaddingException e) {
            throw new NoSuchAlgorithmException(e);
        }
    }

    public String getOid() {
        if (type == 2) return "1.2.840.113549.3.2";
        return keySize == 8 ? "1.3.14.3.2.7" : "1.2.840.113549.3.7";
    }

    public byte[] getParams() {
        byte[] epm = new byte[10];
        epm[0] = 0x04;
        epm[1] = 8;
        System.arraycopy(sync, 0, epm, 2, 8);
        return epm;
    }

    public byte[] getKeyOctets() {
        return key;
    }

    public int getKeySize() {
        return keySize;
    }

    private int run(int algDirection, boolean last, byte[] data, int dataPos, int dataSize) {
        try {
            // The cipher is initialised only once, so a later call of the other direction still
            // runs in the first one's mode.
            if (direction == 0) {
                direction = algDirection;
                byte[] k = key;
                AlgorithmParameterSpec spec = new IvParameterSpec(sync);
                // RC2's effective key bits are keySize*8, e.g. 16 octets give 128.
                if (type == 2)
                    spec = new RC2ParameterSpec(keySize * 8, sync);
                else if (keySize == 16) {
                    // two-key triple DES: K1 K2 K1
                    k = new byte[24];
                    System.arraycopy(key, 0, k, 0, 16);
                    System.arraycopy(key, 0, k, 16, 8);
                }
                cipher.init(direction == 1 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                        new SecretKeySpec(k, jcaName), spec);
            }
            // The returned count can differ from dataSize: update holds back a partial block (20
            // bytes give 16), and a final encrypt of 10 bytes writes 16, so the array needs room
            // past dataSize.
            if (last) return cipher.doFinal(data, dataPos, dataSize, data, dataPos);
            return cipher.update(data, dataPos, dataSize, data, dataPos);
        } catch (Exception e) {
            // JCA failures such as a wrong key length or bad padding surface unchecked, with the
            // cause kept.
            throw new IllegalArgumentException(e);
        }
    }

    public int encrypt(byte[] data, int dataPos, int dataSize) {
        return run(1, false, data, dataPos, dataSize);
    }

    public int encryptFinal(byte[] data, int dataPos, int dataSize) {
        return run(1, true, data, dataPos, dataSize);
    }

    public int decrypt(byte[] data, int dataPos, int dataSize) {
        return run(2, false, data, dataPos, dataSize);
    }

    public int decryptFinal(byte[] data, int dataPos, int dataSize) {
        return run(2, true, data, dataPos, dataSize);
    }

    public void finalize() {
        for (int i = 0; i < key.length; i++) key[i] = 0;
    }
}
