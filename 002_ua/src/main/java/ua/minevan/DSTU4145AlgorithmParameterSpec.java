package ua.minevan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.InvalidAlgorithmParameterException;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;

import ua.jalnedex.author.cryptolib.Ecc4145;

/**
 * DSTU 4145 algorithm parameters.
 * 
 */
public final class DSTU4145AlgorithmParameterSpec implements Serializable, AlgorithmParameterSpec {
	private static final long serialVersionUID = 3275271804493345465L;
	Ecc4145  ec = null;
	/**
	 * Holds the 64-byte S-box table and is replaced wholesale when parameters are decoded.
	 */
	byte[] uz = new byte[64];
	byte[] ukm = null;
	
	/**
	 * Construct a DSTU 4145 AlgorithmParameter spec containing a set
	 * of DSTU 4145 parameters.
	 *
	 * @param params the encoded DSTU 4145 parameters
	 * @param ukm the UKM, at most 64 bytes, or null
	 *
	 * @exception InvalidAlgorithmParameterException if the UKM is too long or the encoded parameters cannot be parsed.
	 */
	public DSTU4145AlgorithmParameterSpec(byte[] params, byte[] ukm) throws InvalidAlgorithmParameterException {
		init(params, ukm);
	}
	public DSTU4145AlgorithmParameterSpec(byte[] params) throws InvalidAlgorithmParameterException {
		init(params, null);
	}
	public DSTU4145AlgorithmParameterSpec(Certificate cert, byte[] ukm) throws InvalidAlgorithmParameterException {
		init(((DSTU4145PublicKey)cert.getPublicKey()).getEncodedParams(), ukm);
	}
	public DSTU4145AlgorithmParameterSpec(Certificate cert) throws InvalidAlgorithmParameterException {
		init(((DSTU4145PublicKey)cert.getPublicKey()).getEncodedParams(), null);
	}
	private void init(byte[] params, byte[] ukm_i) throws InvalidAlgorithmParameterException {
		if (ukm_i != null) {
			// A UKM longer than 64 bytes is rejected. A shorter one is zero-padded to 64 bytes, so
			// a 10-byte UKM is stored as 10 bytes followed by 54 zeros.
			if (ukm_i.length > 64)
				throw new InvalidAlgorithmParameterException(Consts.GetMsgError(14));
			ukm = new byte[64];
			System.arraycopy(ukm_i, 0, ukm, 0, ukm_i.length);
		}
		// params can be null; then the curve and S-boxes keep their current values
		if (params == null)
			return;
		Object[] obj = RandomSource.decodeParams(params);
		ec = (Ecc4145)obj[0];
		uz = (byte[])obj[1];
	}

	
	/**
	 * Copies the given parameter object through serialization.
	 * @param in - object to copy
	 * @return the copy, or null if it cannot be made
	 */
	static DSTU4145AlgorithmParameterSpec copyInstance(Object in) {
		try {
			// 284 is only the initial buffer capacity; the stream grows as needed.
			ByteArrayOutputStream baos = new ByteArrayOutputStream(284);
			ObjectOutputStream obs = new ObjectOutputStream(baos);
			obs.writeObject(in);
			obs.close();
			ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
			ObjectInputStream ois = new ObjectInputStream(bais);
			Object tmp = ois.readObject();
			ois.close();
			return (DSTU4145AlgorithmParameterSpec)tmp;
		} catch (Exception e) {
		}
		return null;
	}
	private void writeObject(ObjectOutputStream out) throws IOException {
		// The layout is: a 2-byte length, the encoded parameters, then a 1-byte UKM length (0 for
		// none) followed by the UKM bytes. readObject must mirror this order.
		out.writeShort(RandomSource.encodeParams(ec, uz).length);
		out.write(RandomSource.encodeParams(ec, uz));
		if (ukm == null)
			out.writeByte(0);
		else {
			out.writeByte(ukm.length);
			out.write(ukm);
		}
	}
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		byte[] params = new byte[in.readShort()];
		in.read(params);
		// The UKM length is masked to 0–255, which covers the stored 64; a zero length gives a
		// null UKM.
		int ln = in.readByte() & 0xFF;
		byte[] ukm_i = null;
		if (ln > 0) {
			ukm_i = new byte[ln];
			in.read(ukm_i);
		}
		try {
			init(params, ukm_i);
		} catch (InvalidAlgorithmParameterException e) {
			throw new IOException(e);
		}
	}
}
