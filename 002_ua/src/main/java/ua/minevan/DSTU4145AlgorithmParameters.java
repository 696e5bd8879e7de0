/*
 * Holds one DSTU4145AlgorithmParameterSpec and converts between it and the encoded form built from
 * its curve and S-boxes.
 */
package ua.minevan;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * Encapsulates parameters of DSTU4145 algorithm
 */
public final class DSTU4145AlgorithmParameters extends AlgorithmParametersSpi {
	DSTU4145AlgorithmParameterSpec spec;

	protected void engineInit(AlgorithmParameterSpec sp) throws InvalidParameterSpecException {
		if (sp instanceof DSTU4145AlgorithmParameterSpec)
			spec = (DSTU4145AlgorithmParameterSpec)sp;
		else {
			// A spec of another class is copied through a Java serialization round trip; null
			// means the copy could not be made.
			spec = DSTU4145AlgorithmParameterSpec.copyInstance(sp);
			if (spec == null)
				throw new InvalidParameterSpecException(Consts.GetMsgError(16));
		}
	}
	protected void engineInit(byte[] b) throws IOException {
		if (b == null) 
			throw new IOException(Consts.GetMsgError(6));
		try {
			spec = new DSTU4145AlgorithmParameterSpec(b);
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}
	}
	/**
	 * The format name is ignored; the bytes are parsed the same way as in the single-argument
	 * form.
	 */
	protected void engineInit(byte[] b, String name) throws IOException {
		engineInit(b);
	}
	/**
	 * Matches on the simple class name only, and hands back the stored spec object itself.
	 */
	protected AlgorithmParameterSpec engineGetParameterSpec(Class c) throws InvalidParameterSpecException {
		if (c.getSimpleName().equals("DSTU4145AlgorithmParameterSpec"))
			return (AlgorithmParameterSpec)spec;
		throw new InvalidParameterSpecException("Unsupported class: " + c.getSimpleName());
	}
	protected byte[] engineGetEncoded() throws IOException {
		if (spec == null)
			return null;
		// Only the curve and S-boxes are encoded; a UKM held by the spec is not part of the
		// result.
		return RandomSource.encodeParams(spec.ec, spec.uz);
	}
	protected byte[] engineGetEncoded(String name) throws IOException {
		return engineGetEncoded();
	}

	protected String engineToString() {
		return "DSTU4145 params";
	}
}
