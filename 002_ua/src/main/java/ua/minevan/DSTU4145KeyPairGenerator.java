/*
 * Generates DSTU 4145 key pairs on a curve chosen by bit size, taken from a parameter spec, or
 * defaulted to 257 bits, together with its S-boxes. initialize stores the curve and S-boxes in
 * fields that generateKeyPair reads. The SecureRandom arguments are not used; private keys come
 * from the curve's own seeded PRNG.
 */
package ua.minevan;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import ua.jalnedex.author.cryptolib.EcPoint;
import ua.jalnedex.author.cryptolib.Ecc4145;
import ua.jalnedex.author.cryptolib.StdCurves;

/**
 * Key pair generator for DSTU 4145 (Ukrainian elliptic curve digital signature)
 */
public final class DSTU4145KeyPairGenerator extends KeyPairGeneratorSpi {
    private Ecc4145 curve;
    byte[] sBoxes = new byte[64];
    private static final int defaultCurveBits = 257;
    
	/**
	 * Returns null when StdCurves has no standard base point for that size, leaving each caller to
	 * handle the null.
	 */
	private Ecc4145 createCurve(int secparam) {
		EcPoint bp = StdCurves.GetStandardBasePoint(secparam, false);
		if (bp == null)
			return null;

		Ecc4145 ec = new Ecc4145( SeededPrng.getInstance() );
		ec.SetStdCurve(secparam, false);
		ec.SetBasePoint(bp);
		return ec;
	}

	final public void initialize(int strength, SecureRandom random) throws InvalidParameterException {
		curve = createCurve(strength);
        if (curve == null) {
        	String msg = Consts.GetMsgError(6);
        	throw new InvalidParameterException(msg);
        }
        // Bit-size initialization always pairs the curve with Consts.keyBytesA, holding a
        // reference to that shared array rather than a copy.
        sBoxes = Consts.keyBytesA;
	}

	final public void initialize(final AlgorithmParameterSpec params, final SecureRandom random) throws InvalidAlgorithmParameterException {
		if (params == null) {
			curve = createCurve(defaultCurveBits);
            sBoxes = Consts.keyBytesA;
		} else {
            DSTU4145AlgorithmParameterSpec dstuParams = null;
            
            if (params instanceof DSTU4145AlgorithmParameterSpec)
                dstuParams = (DSTU4145AlgorithmParameterSpec)params;
            else {
    			dstuParams = DSTU4145AlgorithmParameterSpec.copyInstance(params);
    			if (dstuParams == null)
    				throw new InvalidAlgorithmParameterException(Consts.GetMsgError(16));
    		}
    		// Curve and S-boxes are taken by reference from the spec; a spec built without encoded
    		// params leaves ec null, which generateKeyPair then replaces with the default curve.
    		curve = dstuParams.ec;
    		sBoxes = dstuParams.uz;
		}
	}

	public KeyPair generateKeyPair() {
		// Also reached when a null spec's default curve came back null; the S-boxes are reset as
		// well, overwriting any taken from a spec.
		if (curve == null) {
			// not initialized: use the default curve
			curve = createCurve(defaultCurveBits);
            sBoxes = Consts.keyBytesA;
		}
		BigInteger priv = curve.GeneratePrivateKey();
		if (priv == null) // internal error
			throw new ProviderException("Internal error #Gkp1");

		EcPoint point = curve.CalcPublicKey(priv);
		if (point == null)
			throw new ProviderException(Consts.GetMsgError(10));

		DSTU4145PublicKey pub;
		DSTU4145PrivateKey priv2;
		try {
			// Both keys refer to the same curve object and S-box array.
			pub = new DSTU4145PublicKey(point, curve, sBoxes);
			priv2 = new DSTU4145PrivateKey_SW(priv, curve, sBoxes);
		} catch (InvalidKeyException e) {
			throw new ProviderException(e);
		}

		return new KeyPair(pub, priv2);
	}
}
