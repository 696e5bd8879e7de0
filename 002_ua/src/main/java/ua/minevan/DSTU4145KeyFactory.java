/*
 * Converts DSTU 4145 keys to and from key specs. This package's own spec classes wrap an already
 * parsed key, while PKCS#8 and X.509 specs carry encoded bytes. Those bytes are parsed by the
 * software private-key constructor or by the public-key constructor. Every failure, whether a
 * wrong type or a parse error, ends in an exception with Consts message 7.
 */
package ua.minevan;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * Convert outer keys
 */
public final class DSTU4145KeyFactory extends KeyFactorySpi {

	/**
	 * Method returns the key specification for the key
	 *
	 * @param key - the key which should be specified
	 * @param keySpec - the requested key specification class
	 *
	 * @see java.security.KeyFactorySpi#engineGetKeySpec(java.security.Key, java.lang.Class)
	 */
	protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
		if (key instanceof DSTU4145PrivateKey) {
			try {
				// When the requested class is DSTU4145PrivateKeySpec or a supertype of it, such as
				// KeySpec itself, the package's own spec is built. Otherwise a PKCS8EncodedKeySpec
				// is built and cast, so a class that fits neither makes cast throw, which the
				// catch turns into InvalidKeySpecException.
				return keySpec.cast(keySpec.isAssignableFrom(DSTU4145PrivateKeySpec.class) ? new DSTU4145PrivateKeySpec(key.getEncoded()) : new PKCS8EncodedKeySpec(key.getEncoded()));
			} catch (Exception e) {
				throw new InvalidKeySpecException(Consts.GetMsgError(7));
			}
		} else if (key instanceof DSTU4145PublicKey) {
			try {
				return keySpec.cast(keySpec.isAssignableFrom(DSTU4145PublicKeySpec.class) ? new DSTU4145PublicKeySpec(key.getEncoded()) : new X509EncodedKeySpec(key.getEncoded()));
			} catch (Exception e) {
				throw new InvalidKeySpecException(Consts.GetMsgError(7));
			}
		} else if (key instanceof PublicKey) {
			try {
				// A public key of any other class is rewrapped through its encoding in the same
				// way as a DSTU4145PublicKey.
				return keySpec.cast(keySpec.isAssignableFrom(DSTU4145PublicKeySpec.class) ? new DSTU4145PublicKeySpec(key.getEncoded()) : new X509EncodedKeySpec(key.getEncoded()));
			} catch (Exception e) {
				throw new InvalidKeySpecException(Consts.GetMsgError(7));
			}
		}
		throw new InvalidKeySpecException(Consts.GetMsgError(7));
	}

	/**
	 * Returns the very object passed in for this package's key types; nothing is re-encoded.
	 */
	protected Key engineTranslateKey(Key key) throws InvalidKeyException {
		if (key instanceof DSTU4145PrivateKey)
			return (DSTU4145PrivateKey) key;
		else if (key instanceof DSTU4145PublicKey)
			return (DSTU4145PublicKey) key;
		throw new InvalidKeyException(Consts.GetMsgError(7));
	}

	protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
		DSTU4145PrivateKey privateKey = null;
		try {
			// check has the keySpec the correct type?
			if (keySpec instanceof DSTU4145PrivateKeySpec) {
				privateKey = ((DSTU4145PrivateKeySpec) keySpec).getKey();
			} else if (keySpec instanceof PKCS8EncodedKeySpec) {
				byte[] encoded = ((PKCS8EncodedKeySpec) keySpec).getEncoded();

				privateKey = new DSTU4145PrivateKey_SW(encoded);
			} else if (keySpec instanceof X509EncodedKeySpec) {
				byte[] encoded = ((X509EncodedKeySpec) keySpec).getEncoded();

				// An X.509 spec is parsed with the same software private-key constructor as a
				// PKCS#8 one.
				privateKey = new DSTU4145PrivateKey_SW(encoded);
			} else {
				throw new InvalidKeySpecException(Consts.GetMsgError(7));
			}
			return privateKey;
		} catch (Exception e) {
			// This catch also receives the InvalidKeySpecException thrown above, so every failure
			// reports the same message.
			throw new InvalidKeySpecException(Consts.GetMsgError(7));
		}
	}

	protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
		DSTU4145PublicKey publicKey = null;
		try {
			if (keySpec instanceof DSTU4145PublicKeySpec) {
				publicKey = ((DSTU4145PublicKeySpec) keySpec).getKey();
			} else if (keySpec instanceof PKCS8EncodedKeySpec) {
				byte[] encoded = ((PKCS8EncodedKeySpec) keySpec).getEncoded();

				// A PKCS#8 spec is parsed with the same public-key constructor as an X.509 one.
				publicKey = new DSTU4145PublicKey(encoded);
			} else if (keySpec instanceof X509EncodedKeySpec) {
				byte[] encoded = ((X509EncodedKeySpec) keySpec).getEncoded();

				publicKey = new DSTU4145PublicKey(encoded);
			} else {
				throw new InvalidKeySpecException(Consts.GetMsgError(7));
			}
			return publicKey;
		} catch (Exception e) {
			throw new InvalidKeySpecException(Consts.GetMsgError(7));
		}
	}
}
