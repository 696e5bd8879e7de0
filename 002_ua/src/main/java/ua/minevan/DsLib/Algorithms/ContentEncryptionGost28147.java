/*
 * Wraps a block cipher from the crypto library as a content encryption algorithm that works in
 * mode 2 or mode 3, chosen at construction. The constructor reads DER-style parameter bytes to
 * find an 8-byte IV and a 64-byte substitution table, builds a normalized parameter blob, reorders
 * the table into the layout the cipher takes, and keys the cipher. Every encrypt and decrypt works
 * in place and returns the input length unchanged. The copy-out overloads copy the input into the
 * output buffer and then work there, and the final variants add no padding or buffering.
 */
package ua.minevan.DsLib.Algorithms;

import ua.jalnedex.author.cryptolib.Gost28147;

public class ContentEncryptionGost28147 extends ContentEncryptionAlg {
    private int mode;
    /**
     * pParams stays null when no IV and no table were recognized; key holds a 32-byte copy of
     * keyData.
     */
    private byte[] pParams, key = new byte[32];
    private Gost28147 cipher;
    /**
     * A 78-byte template whose bytes 4..11 take the IV and bytes 14..77 take the table; its own
     * table is used when encParams supplies none.
     */
    private static byte[] gostDefaultParams = new byte[]
            {
                    0x30, 0x4C, 0x04, 0x08, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x04, 0x40, (byte) 0xA9, (byte) 0xD6,
                    (byte) 0xEB, 0x45, (byte) 0xF1, 0x3C, 0x70, (byte) 0x82, (byte) 0x80, (byte) 0xC4, (byte) 0x96, 0x7B, 0x23, 0x1F,
                    0x5E, (byte) 0xAD, (byte) 0xF6, 0x58, (byte) 0xEB, (byte) 0xA4, (byte) 0xC0, 0x37, 0x29, 0x1D, 0x38, (byte) 0xD9,
                    0x6B, (byte) 0xF0, 0x25, (byte) 0xCA, 0x4E, 0x17, (byte) 0xF8, (byte) 0xE9, 0x72, 0x0D, (byte) 0xC6, 0x15,
                    (byte) 0xB4, 0x3A, 0x28, (byte) 0x97, 0x5F, 0x0B, (byte) 0xC1, (byte) 0xDE, (byte) 0xA3, 0x64, 0x38, (byte) 0xB5,
                    0x64, (byte) 0xEA, 0x2C, 0x17, (byte) 0x9F, (byte) 0xD0, 0x12, 0x3E, 0x6D, (byte) 0xB8, (byte) 0xFA, (byte) 0xC5,
                    0x79, 0x04,
            };
    /**
     * A 12-byte template used when only an IV is found; the IV goes into bytes 4..11.
     */
    private static byte[] gostShortDefaultParams = new byte[]
            { 0x30, 0x0A, 0x04, 0x08, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

    /** mode 2 selects the M2 routines, mode 3 the M3 routines; other modes leave data unchanged. */
    ContentEncryptionGost28147(int mode, byte[] encParams, byte[] keyData) {
        this.mode = mode;
        pParams = null;
        // Offsets stay 0 when nothing is found. For example, 0x30,0x0A,0x04,0x08 sets ivOffset 4,
        // while 0x30,0x4C,0x04,0x08 with 64 at index 13 sets ivOffset 4 and sbOffset 14. A leading
        // 0x04,0x40 sets sbOffset 2.
        int ivOffset = 0;
        int sbOffset = 0;
        // encParams must hold at least 2 bytes, 4 when it starts with 0x30, and cover offset plus
        // 8 or 64 bytes; otherwise an index exception is thrown.
        if (encParams != null) {
            if ((encParams[0] == 0x04) && (encParams[1] == 8)) ivOffset = 2;
            if ((encParams[0] == 0x04) && (encParams[1] == 64)) sbOffset = 2;
            if ((encParams[0] == 0x30) && (encParams[1] >= 10)) {
                if (encParams[3] == 64) sbOffset = 4;
                if (encParams[3] == 8) {
                    ivOffset = 4;
                    if ((encParams[1] >= 76) && (encParams[13] == 64)) sbOffset = 14;
                }
            }
        }
        // Bytes of the template that are not overwritten keep their default values.
        if (sbOffset != 0) {
            pParams = (byte[]) gostDefaultParams.clone();
            System.arraycopy(encParams, sbOffset, pParams, 14, 64);
            if (ivOffset != 0)
                System.arraycopy(encParams, ivOffset, pParams, 4, 8);
        } else if (ivOffset != 0) {
            pParams = (byte[]) gostShortDefaultParams.clone();
            System.arraycopy(encParams, ivOffset, pParams, 4, 8);
        }

        byte[] sbox = new byte[64];
        if (sbOffset != 0) System.arraycopy(encParams, sbOffset, sbox, 0, 64);
        else System.arraycopy(gostDefaultParams, 14, sbox, 0, 64);
        // Only the first 32 bytes of keyData are used, and it must have at least that many.
        System.arraycopy(keyData, 0, key, 0, 32);
        byte[] t = new byte[64];
        // Each 16-byte group of output pairs bytes s and s+8 of the same input group, splitting
        // their nibbles. For i=0, s=0: t[0] takes sbox[0]'s high nibble low and sbox[8]'s high
        // nibble high, t[1] the two low nibbles. At i=16, s=16, so sbox[16] is paired with
        // sbox[24].
        for (int i = 0, s; i < 64; ) {
            s = ((i >> 1) & 7) + (i & 0xF0);
            t[i++] = (byte) ((((sbox[s] >> 4) & 0xF) | (sbox[s + 8] & 0xF0)));
            t[i++] = (byte) ((((sbox[s] & 0xF)) | (sbox[s + 8] << 4)));
        }

        cipher = new Gost28147(t, key);
        // SetSync is only called when an IV was found.
        if (ivOffset != 0) {
            byte[] iv = new byte[8];
            System.arraycopy(encParams, ivOffset, iv, 0, 8);
            cipher.SetSync(iv);
        }
    }

    /**
     * getKeyOctets returns this same array, so its holder sees the zeros too.
     */
    public void finalize() {
        for (int i = 0; i < 32; i++) key[i] = 0;
    }

    /**
     * Any mode other than 2 or 3 yields null.
     */
    public String getOid() {
        if (mode == 3) return "1.2.804.2.1.1.1.1.1.1.3";
        if (mode == 2) return "1.2.804.2.1.1.1.1.1.1.2";
        return null;
    }

    public byte[] getParams() {
        return pParams;
    }

    public byte[] getKeyOctets() {
        return key;
    }

    public int getKeySize() {
        return 32;
    }


    public int encrypt(byte[] buf, int off, int len) {
        int ln = len;
        switch (mode) {
            case 2:
                cipher.M2Enc(buf, off, len);
                break;
            case 3:
                cipher.M3Enc(buf, off, len);
                break;
            default:
                break;
        }

        return ln;
    }

    public int encryptFinal(byte[] buf, int off, int len) {
        return encrypt(buf, off, len);
    }

    public int decrypt(byte[] buf, int off, int len) {
        int ln;
        ln = len;
        switch (mode) {
            case 2:
                cipher.M2Dec(buf, off, len);
                break;
            case 3:
                cipher.M3Dec(buf, off, len);
                break;
            default:
                break;
        }

        return ln;
    }

    public int decryptFinal(byte[] buf, int off, int len) {
        return decrypt(buf, off, len);
    }

    /**
     * The input is left as is unless it shares storage with the output.
     */
    public int encrypt(byte[] inbuf, int inoff, int len, byte[] outbuf, int outoff) {
        System.arraycopy(inbuf, inoff, outbuf, outoff, len);
        return encrypt(outbuf, outoff, len);
    }

    /**
     * Delegates to encrypt directly; this is the same result as encryptFinal, which also ends in
     * encrypt.
     */
    public int encryptFinal(byte[] inbuf, int inoff, int len, byte[] outbuf, int outoff) {
        System.arraycopy(inbuf, inoff, outbuf, outoff, len);
        return encrypt(outbuf, outoff, len);
    }

    public int decrypt(byte[] inbuf, int inoff, int len, byte[] outbuf, int outoff) {
        System.arraycopy(inbuf, inoff, outbuf, outoff, len);
        return decrypt(outbuf, outoff, len);
    }

    public int decryptFinal(byte[] inbuf, int inoff, int len, byte[] outbuf, int outoff) {
        System.arraycopy(inbuf, inoff, outbuf, outoff, len);
        return decrypt(outbuf, outoff, len);
    }

}
