/*
 * Computes HMAC on top of another digest object, which it takes over for its own use. The key is
 * turned into inner and outer pads, and the inner pad is fed at once. Data then goes straight into
 * the digest. getDigest finishes the inner hash, hashes the outer pad and the inner result, and
 * feeds the inner pad again so the next MAC can start.
 */
package ua.minevan.DsLib.Algorithms;

/**
 * HMAC (RFC 2104) over any hash of this package; getDigest returns the MAC and starts a new one
 * with the same key.
 */
public class MessageHmacGeneral extends MessageDigestAlg {
    private MessageDigestAlg digest;
    private byte[] ipad, opad;

    MessageHmacGeneral(MessageDigestAlg digest, byte[] key) {
        this.digest = digest;
        int blockSize = digest.getBlockSize();
        // A key longer than one block is replaced by its hash; shorter keys are zero-padded by the
        // loop below.
        if (key.length > blockSize) {
            digest.update(key);
            key = digest.getDigest();
        }
        ipad = new byte[blockSize];
        opad = new byte[blockSize];
        for (int i = 0; i < blockSize; i++) {
            byte k = i < key.length ? key[i] : 0;
            ipad[i] = (byte) (k ^ 0x36);
            opad[i] = (byte) (k ^ 0x5C);
        }
        digest.update(ipad);
    }

    public String getOid() {
        return digest.getOid();
    }

    public byte[] getParams() {
        return digest.getParams();
    }

    public int getBlockSize() {
        return digest.getBlockSize();
    }

    public void update(byte[] data) {
        digest.update(data);
    }

    public byte[] getDigest() {
        byte[] inner = digest.getDigest();
        digest.update(opad);
        digest.update(inner);
        byte[] mac = digest.getDigest();
        digest.update(ipad);
        return mac;
    }
}
