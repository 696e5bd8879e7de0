/*
 * Converts between SecretKeySpec objects and GOST28147Key for the JCA. Generating a secret passes
 * the spec through engineTranslateKey, and engineGetKeySpec hands back the raw encoded key. A
 * GOST28147Key is returned unchanged. Any other key is accepted only when its algorithm name
 * matches Consts.gostAlgorithmName, ignoring case, and its encoding is exactly 32 bytes; other
 * input throws with error message 7.
 */
package ua.minevan;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

/**
 * Raw 32 key bytes (SecretKeySpec "GOST28147") to GOST28147Key and back.
 */
public final class GOST28147KeyFactory extends SecretKeyFactorySpi {

    @Override
    protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
        // SecretKeySpec is itself a SecretKey, so it goes through the same translation; its
        // InvalidKeyException is rethrown as InvalidKeySpecException.
        if (keySpec instanceof SecretKeySpec) {
            try {
                return engineTranslateKey((SecretKeySpec) keySpec);
            } catch (InvalidKeyException e) {
                throw new InvalidKeySpecException(e.getMessage());
            }
        }
        throw new InvalidKeySpecException(Consts.GetMsgError(7));
    }

    @Override
    protected KeySpec engineGetKeySpec(SecretKey key, Class keySpec) throws InvalidKeySpecException {
        // Only a requested class that SecretKeySpec can be assigned to, such as SecretKeySpec or
        // KeySpec itself, is served.
        if (keySpec != null && keySpec.isAssignableFrom(SecretKeySpec.class)
                && key.getAlgorithm().equalsIgnoreCase(Consts.gostAlgorithmName))
            return new SecretKeySpec(key.getEncoded(), Consts.gostAlgorithmName);
        throw new InvalidKeySpecException(Consts.GetMsgError(7));
    }

    @Override
    protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
        // A GOST28147Key passes as it is, without the length and name checks below.
        if (key instanceof GOST28147Key)
            return key;
        byte[] raw = key == null ? null : key.getEncoded();
        if (raw == null || raw.length != 32 || !key.getAlgorithm().equalsIgnoreCase(Consts.gostAlgorithmName))
            throw new InvalidKeyException(Consts.GetMsgError(7));
        return new GOST28147Key(raw);
    }
}
