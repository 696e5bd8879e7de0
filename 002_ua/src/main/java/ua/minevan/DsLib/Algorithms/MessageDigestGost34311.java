package ua.minevan.DsLib.Algorithms;

import ua.jalnedex.author.cryptolib.Gost34311;

/**
 * GOST 34.311-95 hash. The parameters are null, DER NULL, or an OCTET STRING holding the 64-byte
 * S-box (DKE) of the key's curve parameters.
 */
public class MessageDigestGost34311 extends MessageDigestAlg {
    private byte[] params;
    private Gost34311 hash;

    MessageDigestGost34311(byte[] params) {
        this.params = params;
        byte[] sbox = null;
        // Only an OCTET STRING of exactly 64 bytes (04 40) gives an S-box; otherwise sbox stays
        // null.
        if (params != null && params.length >= 66 && params[0] == 0x04 && params[1] == 64) {
            sbox = new byte[64];
            System.arraycopy(params, 2, sbox, 0, 64);
        }
        hash = new Gost34311(sbox, null, true);
    }

    public String getOid() {
        return "1.2.804.2.1.1.1.1.2.1";
    }

    public byte[] getParams() {
        return params;
    }

    public int getBlockSize() {
        // 32-byte block, used by HMAC for key padding.
        return 32;
    }

    public void update(byte[] data) {
        hash.Hash(data, data.length);
    }

    public byte[] getDigest() {
        return hash.HashEnd();
    }
}
