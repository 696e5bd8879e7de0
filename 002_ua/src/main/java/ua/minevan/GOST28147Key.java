/*
 * Holds a 32-byte GOST 28147 key behind the JCA SecretKey interface, with an optional pSBox array.
 * getEncoded hands out copies of the key bytes, and finalize zeroes them.
 */
package ua.minevan;

import java.io.Serializable;
import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 * This class is internal class
 * Represents GOST 28147-89 secret key
 * Unprotected.
 */
public final class GOST28147Key implements Serializable, SecretKey {

    static final long serialVersionUID = 1837178043947839905L;

    byte[] keyData;
    byte[] pSBox;

    GOST28147Key(byte[] _key)
    {
        keyData = new byte[32];
        this.pSBox = null;
        // Only the first 32 bytes are copied, and a shorter array throws
        // IndexOutOfBoundsException.
        System.arraycopy(_key, 0, keyData, 0, 32);
    }

    GOST28147Key(byte[] _key, byte[] _sbox) {
        keyData = new byte[32];
        System.arraycopy(_key, 0, keyData, 0, 32);

        // The array is kept by reference, not copied.
        this.pSBox = _sbox;
    }

    @Override
    public String getFormat() {
        return "RAW";
    }

    @Override
    public String getAlgorithm() {
        return "GOST28147";
    }

    @Override
    public byte[] getEncoded() {
        // A clone, so callers cannot change the stored key.
        return keyData.clone();
    }

    @Override
    protected void finalize() throws Throwable {
        if (keyData!=null) {
            Arrays.fill(keyData, (byte)0);
            keyData = null;
        }
        super.finalize();
    }
}
