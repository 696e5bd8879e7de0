package ua.minevan;

import java.math.BigInteger;

import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;

import ua.jalnedex.author.cryptolib.Ecc4145;

/**
 * Software-held DSTU 4145 private key: the scalar d lives in memory, unlike card-held keys, and
 * travels with its curve and Uz table.
 */
public final class DSTU4145PrivateKey_SW extends DSTU4145PrivateKey
		implements java.security.PrivateKey {

	static final long serialVersionUID = 439137420547691618L;

	/** The private key value d. */
	BigInteger KeyD = null;

	/**
	 * Instantiates a DSTU4145PrivateKey_SW.
	 * 
	 * @param d
	 *            The private key value d.
	 * @param curve
	 *            The curve.
	 * @param sBoxes
	 *            Private material (Permutation and sBlox).
	 * @throws java.security.InvalidKeyException
	 *             on invalid params.
	 */
	/* package */DSTU4145PrivateKey_SW(BigInteger d, Ecc4145 curve, byte[] sBoxes)
			throws java.security.InvalidKeyException {
		super();
		this.ecc = curve;
		this.KeyD = d;
		this.Uz = sBoxes;
	}

	/**
	 * Instantiates a DSTU4145PrivateKey_SW.
	 * 
	 * @param bytes
	 *            The PrivateKeyInfo PKCS#8 structure to be parsed.
	 * @throws java.security.InvalidKeyException
	 *             on parsing errors.
	 */
	/* package */DSTU4145PrivateKey_SW(byte[] bytes)
			throws java.security.InvalidKeyException {
		try {
			DerInputStream is = new DerInputStream(bytes);

			// The outer sequence must hold at least four elements; element 1 carries the algorithm
			// parameters and element 2 the octet string wrapping d.
			DerValue[] values = is.getSequence(4);
			// Read curve and SBoxes.
			DerInputStream algis = new DerInputStream(values[1].toByteArray());
			DerValue[] algvals = algis.getSequence(3);
			Object[] param = RandomSource.decodeParams(algvals[1]
					.toByteArray());
			this.ecc = (Ecc4145) (param[0]);
			this.Uz = (byte[]) (param[1]);
			// Read the private key value.
			byte[] os = values[2].getOctetString();
			DerInputStream kis = new DerInputStream(os);

			// d is stored as a DER INTEGER nested inside the octet string, so it is parsed a
			// second time from those bytes.
			BigInteger ekd = kis.getBigInteger();

			this.KeyD = ekd;
		} catch (Exception e) {
			// Something go wrong. Thrown InvalidKeyException.
			throw new java.security.InvalidKeyException(Consts
					.GetMsgError(10));
		}
	}

	@Override
	public String getAlgorithm() {
		return "DSTU4145";
	}

	// Make ASN.1 PKCS#8 structure
	@Override
	public byte[] getEncoded() {
		// A key built without d has no encoding; null here also makes equals match only against
		// another key whose encoding is null.
		if (this.KeyD == null)
			return null;

		try {
			// Write algorithm parameters.
			DerOutputStream algos = new DerOutputStream();
			algos.putOID(ObjectIdentifier.of(Consts.strStdOid));
			algos.write(RandomSource.encodeParams(ecc, Uz));

			DerOutputStream algOS = new DerOutputStream();
			// The version 0 is written before the algorithm sequence, matching the order the
			// parsing constructor reads (index 1 algorithm, index 2 key).
			algOS.putInteger(0); // Version.
			algOS.write(DerValue.tag_Sequence, algos);

			// Private key value as an octet string.
			DerOutputStream encKey = new DerOutputStream();
			BigInteger ekd = KeyD;

			encKey.putInteger(ekd);
			algOS.write(DerValue.tag_OctetString, encKey);

			// Whole private key info structure.
			DerOutputStream keyOS = new DerOutputStream();
			keyOS.write(DerValue.tag_Sequence, algOS);

			return keyOS.toByteArray();
		} catch (Exception e) {
			// Something go wrong. Thrown RuntimeException - "This is not
			// happened" exception.
			throw new RuntimeException(Consts.GetMsgError(14));
		}
	}

	@Override
	public String toString() {
		return "<DSTU4145 SW key>";
	}

	@Override
	public int hashCode() {
		if (KeyD == null)
			return 0;
		// Only the first five bytes of d's two's-complement form feed the hash, and the shift
		// pushes the first byte out of the int, so at most four bytes count; e.g. bytes 01 02 03
		// yield 0x010203.
		byte[] out = KeyD.toByteArray();
		int hash = 0;
		int len = out.length;
		if (len > 5)
			len = 5;
		for (int i = 0; i < len; i++)
			hash = (hash << 8) + (out[i] & 0xff);
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof java.security.PrivateKey))
			return false;
		// Equality compares full encodings, so keys with the same d but a different curve or Uz
		// table are unequal.
		return java.util.Arrays.equals(getEncoded(),
				((java.security.PrivateKey) obj).getEncoded());
	}
}
