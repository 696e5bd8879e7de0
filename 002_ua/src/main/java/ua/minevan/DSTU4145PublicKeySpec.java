package ua.minevan;

/**
 * A key specification for a DSTU-4145 public key.
 */
public final class DSTU4145PublicKeySpec implements java.security.spec.KeySpec {
	/**
	 * The public key.
	 */
	DSTU4145PublicKey key = null;

	/**
	 * Parses an encoded public key; parse errors come out as InvalidKeyException.
	 */
	public DSTU4145PublicKeySpec(byte[] bytestring)
			throws java.security.InvalidKeyException {
		key = new DSTU4145PublicKey(bytestring);
	}

	/**
	 * Returns the key.
	 * 
	 * @return The DSTU4145 public key.
	 */
	public DSTU4145PublicKey getKey() {
		return key;
	}
}
