/*
 * Wraps a JCA MessageDigest found by its provider name, while reporting the OID and block size
 * given at construction. update and getDigest pass straight through, and digest() resets the
 * engine for the next message.
 */
package ua.minevan.DsLib.Algorithms;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hash algorithm of the JCA providers (SHA-1, SHA-2, MD5), named by its OID.
 */
public class MessageDigestJCA extends MessageDigestAlg {
    private String oid;
    private int blockSize;
    private MessageDigest md;

    MessageDigestJCA(String oid, String jcaName, int blockSize) throws NoSuchAlgorithmException {
        this.oid = oid;
        this.blockSize = blockSize;
        md = MessageDigest.getInstance(jcaName);
    }

    public String getOid() {
        return oid;
    }

    public byte[] getParams() {
        // DER NULL parameters, whatever the hash.
        return new byte[]{0x05, 0x00};
    }

    public int getBlockSize() {
        return blockSize;
    }

    public void update(byte[] data) {
        md.update(data);
    }

    public byte[] getDigest() {
        return md.digest();
    }
}
