package ua.minevan;

import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;

import ua.jalnedex.author.cryptolib.EcPoint;
import ua.jalnedex.author.cryptolib.Ecc4145;

/**
 * Public point Q with its curve and Uz table; encoded with a compressed point, little end first.
 */
public final class DSTU4145PublicKey implements java.security.PublicKey {
	/**
	 * The public point Q (X,Y).
	 */
	EcPoint keyQ;

	/** The elliptic curve. */
	Ecc4145 ec = null;

	/** Private material (Permutation and sBlox). */
	byte[] uz;

	/**
	 * Instantiates a DSTU4145PublicKey.
	 * 
	 * @param curve
	 *            The elliptic curve used.
	 * @param publicQ
	 *            The public key Q.
	 * @throws java.security.InvalidKeyException
	 *             on invalid parameters.
	 */
	/* package */DSTU4145PublicKey(EcPoint publicQ, Ecc4145 curve, byte[] _sBoxes)
			throws java.security.InvalidKeyException {
		// Q is copied so the caller's later changes to publicQ do not reach this key.
		keyQ = publicQ.newCopy();
		ec = curve;
		uz = _sBoxes;
	}

	// Unpacks a 64- or 128-byte Uz table.
	static byte[] UnPackUz(byte[] data) {
		if (data.length == 64)
			return unpackUzNibbles64(data);
		else if (data.length == 128)
			return unpackUzNibbles128(data);
		else
			return null;
	}

	/**
	 * Unpacks a 64-byte Uz table.
	 * @param data packed table
	 * @return P1,P2
	 */
	private static byte[] unpackUzNibbles64(byte[] data) {
		byte[] P = new byte[64];
		for (int i = 0; i < 64; i++) {
			// Each pass fills two outputs, so j steps through bytes 0..7 of a 16-byte block and
			// then moves to the next block; i=16 gives j=16.
			int j = i / 2 % 8 + i / 2 / 8 * 16;
			// P1
			P[i] = (byte) ((data[j] >> 4 & 0xF) | (data[j + 8] & 0x000000F0));
			// The extra increment means the loop advances i by two per pass.
			i++;
			// P2
			P[i] = (byte) (((data[j + 8] << 4) & 0x000000F0) | (data[j] & 0x0000000F));
		}
		return P;
	}

	/**
	 * Unpacks a 128-byte Uz table, one nibble per byte.
	 * @param data packed table
	 * @return P1,P2
	 */
	private static byte[] unpackUzNibbles128(byte[] data) {
		// The 128-byte form has one nibble per byte: row 2i gives the low nibble and row 2i+1 the
		// high nibble of output row i.
		byte[] P = new byte[64];
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 16; j++)
				P[i * 16 + j] = (byte) (data[2 * i * 16 + j] + (data[(2 * i + 1) * 16
						+ j] << 4));
		return P;
	}	

	/**
	 * Rearranges a 128-byte table into 64 bytes; it reads crl[p+1] with p up to 126, so the input
	 * must be at least 128 bytes.
	 */
	static byte[] UzCrlToCert(byte[] crl) {
		int k = 0;
		int p;
		byte[] P = new byte[64];
		while (k < 64) {
			// first 8 bytes of each 16-byte block
			p = ((k & 0xF0) + 2*(k & 7));
			P[k] = (byte)(((byte)((crl[p]&15)<<4)) | ((byte)(crl[p+1]&15)));
			// second 8 bytes of each 16-byte block
			P[k+8] = (byte)(((byte)((crl[p]&(~15)))) | ((byte)(((crl[p+1]>>4)&15))));
			k++;
			// skip the second half of the block
			if((k&7) == 0)
				k+=8;
		}		
		return P;
	}	
		
	DSTU4145PublicKey(byte[] bytes) throws java.security.InvalidKeyException {
		try {
			DerInputStream is = new DerInputStream(bytes);
			// Whole public key info structure.
			DerValue[] values = is.getSequence(3);

			// Get algorithm parameters.
			DerInputStream algis = new DerInputStream(values[0].toByteArray());

			DerValue[] algvals = algis.getSequence(3);
			Object[] param = RandomSource.decodeParams(algvals[1]
					.toByteArray());
			this.ec = (Ecc4145) (param[0]);
			this.uz = (byte[]) (param[1]);

			byte[] kbit = values[1].getBitString();

			// The first two bytes of the bit string are a tag and a length, as written by
			// getEncoded, and are skipped.
			int mswSize = kbit.length - 2;

			byte[] msp = new byte[mswSize];
			System.arraycopy(kbit, 2, msp, 0, msp.length);
			// The point is stored least-significant byte first, so it is reversed before being
			// turned into a field element.
			Consts.ByteReverse(msp, msp.length);

			int[] mspx = ec.fromByteArrayEl(msp);

			// Only the compressed x form is stored; the full point is rebuilt from it.
			this.keyQ = ec.ExpandPoint(mspx);
		} catch (Exception e) {
			// Something go wrong. Thrown InvalidKeyException.
			throw new java.security.InvalidKeyException(Consts
					.GetMsgError(14));
		}
	}

	@Override
	public String getFormat() {
		return "X.509";
	}

	@Override
	public String getAlgorithm() {
		return "DSTU4145";
	}

	@Override
	public byte[] getEncoded() {
		try {
			// Write algorithm parameters.
			DerOutputStream algos = new DerOutputStream();
			algos.putOID(ObjectIdentifier.of(Consts.strStdOid));
			algos.write(RandomSource.encodeParams(ec, uz));
			DerOutputStream algOS = new DerOutputStream();
			algOS.write(DerValue.tag_Sequence, algos);

			// Write public key as bit string, reduced to a multiple of octet,
			// and small first.
			byte[] pb = ec.toByteArray(ec.ShrinkPoint(this.keyQ));
			Consts.ByteReverse(pb, pb.length);
			byte[] pbk = new byte[pb.length + 2];
			pbk[0] = 0x04; // String tag.
			// One length byte: the compressed point must be shorter than 256 bytes, or the length
			// wraps.
			pbk[1] = (byte) (pb.length); // String size.
			System.arraycopy(pb, 0, pbk, 2, pb.length); // String data.
			algOS.putBitString(pbk);

			// Whole public key info structure.
			DerOutputStream keyOS = new DerOutputStream();
			keyOS.write(DerValue.tag_Sequence, algOS);

			return keyOS.toByteArray();
		} catch (Exception e) {
			// Something go wrong. Thrown RuntimeException - "This is not
			// happened" exception.
			throw new RuntimeException(Consts.GetMsgError(14));
		}
	}

	byte[] getEncodedParams() {
		try {
			// Write algorithm parameters.
			return RandomSource.encodeParams(ec, uz);
		} catch (Exception e) {
			// Something go wrong. Thrown RuntimeException - "This is not
			// happened" exception.
			throw new RuntimeException(Consts.GetMsgError(14));
		}
	}

	/**
	 * Returns the key bit length.
	 * 
	 * @return The size the key modulus.
	 */
	public int bitLength() {
		if (ec == null)
			return 0;
		// The first entry of the base field array is taken as the key size.
		return ec.GetBaseField()[0];
	}

	@Override
	public String toString() {
		// Without a curve, a standard curve of the default size is used only to print the point.
		Ecc4145 pubec = this.ec;
		if (pubec == null) {
			pubec = new Ecc4145(SeededPrng.getInstance());
			pubec.SetStdCurve(Consts.curveSize, false);
			pubec.SetStdBasePoint();
		}
		byte[] pb = pubec.toByteArray(pubec.ShrinkPoint(this.keyQ));
		Consts.ByteReverse(pb, pb.length);
		byte[] pbk = new byte[pb.length + 2];
		pbk[0] = 0x04; // String tag.
		pbk[1] = (byte) (pb.length); // String size.
		System.arraycopy(pb, 0, pbk, 2, pb.length); // String data.

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < pbk.length; i++) {
			// unsigned byte value
			String val = Integer.toHexString(pbk[i] & 0xff);
			if (val.length() < 2)
				sb.append('0');
			sb.append(val);
		}
		return new String(sb.toString());
	}

	public byte[] getHashSBoxes() {

		if (uz == null)
			return null;
		else
			return RandomSource.toPointBytes(uz);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof DSTU4145PublicKey) {
			DSTU4145PublicKey pk = (DSTU4145PublicKey) obj;
			if (!this.keyQ.equals(pk.keyQ))
				return false;
			Ecc4145 pke = pk.ec;
			// Keys are equal when Q and the base point match; the Uz table is not compared.
			if (!this.ec.GetBasePoint().equals(pke.GetBasePoint()))
				return false;
			return true;
		} else
			return false;
	}

	@Override
	public int hashCode() {
		if (keyQ == null)
			return 0;
		// Only the second word of Q's x coordinate is hashed, so keyQ.x must have at least two
		// entries.
		return keyQ.x[1];
	}
}
