/*
 * Generates 32-byte GOST 28147 keys for the JCA. The SecureRandom given at init is kept for all
 * later keys; with none set, engineGenerateKey draws from RandomSource.
 */
package ua.minevan;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * 256-bit GOST 28147 keys from the given SecureRandom, or from RandomSource when none is given.
 */
public final class GOST28147KeyGenerator extends KeyGeneratorSpi {
    private SecureRandom random = null;

    @Override
    protected void engineInit(SecureRandom secureRandom) {
        // A null SecureRandom here sends later keys to RandomSource.
        random = secureRandom;
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec spec, SecureRandom secureRandom)
            throws InvalidAlgorithmParameterException {
        // Parameter specs are always rejected.
        throw new InvalidAlgorithmParameterException(Consts.GetMsgError(16));
    }

    @Override
    protected void engineInit(int keySize, SecureRandom secureRandom) {
        // Only 256 bits is accepted, matching the 32-byte keys.
        if (keySize != 256)
            throw new InvalidParameterException(Consts.GetMsgError(16));
        random = secureRandom;
    }

    @Override
    protected SecretKey engineGenerateKey() {
        byte[] key = new byte[32];
        if (random != null)
            random.nextBytes(key);
        else
            RandomSource.fillRandom(key, 0, 32);
        GOST28147Key res = new GOST28147Key(key);
        java.util.Arrays.fill(key, (byte) 0);
        return res;
    }
}
