/*
 * Wraps encoded private key bytes, which the constructor parses into a software key that getKey
 * returns.
 */
package ua.minevan;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

public final class DSTU4145PrivateKeySpec implements KeySpec {
	private DSTU4145PrivateKey key = null;

	public DSTU4145PrivateKeySpec(byte[] key) throws InvalidKeyException {
		this.key = new DSTU4145PrivateKey_SW(key);
	}

	public DSTU4145PrivateKey getKey() {
		return key;
	}
}
