package ua.minevan;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SignatureException;

/**
 * This is base digital signature engine class which implements sign and verify
 * methods at "none" level. The "G34311withDSTU" predigest data by G34311 and
 * the "NONEwithDSTU" base class do not predigest data by G34311 subalgorithm.
 * <br>
 * <em>This engine is not thread safe! Use it with separated instances!</em>
 */
/* package */abstract class DSTU4145Signature extends java.security.SignatureSpi {
	/** The private key. */
	private DSTU4145PrivateKey privateKey = null;

	/** The public key. */
	private DSTU4145PublicKey publicKey = null;

	/** The digest. */
	private java.security.MessageDigest digest = null;

	/**
	 * Instantiates a new DSTU4145 signature.
	 * 
	 * @param mode
	 *            Set <code>0</code> for NONEwithDSTU and <code>1</code> for
	 *            "G34311withDSTU" modes.
	 */
	protected DSTU4145Signature(int mode) {
		// Mode 0 feeds data into FixedDigest32, mode 1 uses the GOST34311 hash from the
		// AvtorJcaProv provider; any other mode leaves digest null, and the engine then rejects
		// use.
		super();
		try {
			if (mode == 0)
				digest = new FixedDigest32();
			if (mode == 1)
				digest = java.security.MessageDigest.getInstance(
						"GOST34311", "AvtorJcaProv");
		} catch (Exception e) {
			// This exception should never thrown...
			throw new java.security.ProviderException("Internal error #DM");
		}
	}

	@Override
	protected void engineInitSign(java.security.PrivateKey key)
			throws java.security.InvalidKeyException {
		if (key == null)
			throw new java.security.InvalidKeyException(Consts
					.GetMsgError(6));
		// Accept DSTU4145PrivateKey instances.
		if (key instanceof DSTU4145PrivateKey) {
			this.privateKey = (DSTU4145PrivateKey) key;
		} else {
			// Otherwise, try SW String key.
			byte[] encoded = key.getEncoded();
			try {
				// Foreign keys are accepted only if their encoding parses as a software DSTU key.
				this.privateKey = new DSTU4145PrivateKey_SW(encoded);

			} catch (Exception e) {
				// Not accepted...
				throw new java.security.InvalidKeyException(Consts
						.GetMsgError(7));
			}
		}
		// Reset and load the Uz table into the digest.
		digest.reset();
		// The key's Uz table is passed to the digest with offset -1 before any data; this must
		// follow reset and come before the first update.
		digest.update(privateKey.Uz, -1, 64);
	}

	@Override
	protected void engineInitVerify(java.security.PublicKey key)
			throws java.security.InvalidKeyException {
		if (key == null)
			throw new java.security.InvalidKeyException(Consts
					.GetMsgError(6));
		// Accept DSTU4145PublicKey instances.
		if (key instanceof DSTU4145PublicKey) {
			this.publicKey = (DSTU4145PublicKey) key;
		} else {
			// Otherwise, try SW String key.
			byte[] encoded = key.getEncoded();
			try {
				this.publicKey = new DSTU4145PublicKey(encoded);
			} catch (java.security.InvalidKeyException e) {
				// Not accepted...
				throw new java.security.InvalidKeyException(Consts
						.GetMsgError(7));
			}
		}
		// Reset and load the Uz table into the digest.
		digest.reset();
		// The same Uz loading as for signing, so verification hashes with the public key's table.
		digest.update(publicKey.uz, -1, 64);
	}

	@Override
	protected byte[] engineSign() throws java.security.SignatureException {
		if ((privateKey == null) || (digest == null))
			throw new java.security.SignatureException(Consts
					.GetMsgError(19));
		if (privateKey instanceof DSTU4145PrivateKey_HW) {
			DSTU4145PrivateKey_HW hkey = (DSTU4145PrivateKey_HW) privateKey;
			CardToken card = hkey.card;
			if (card == null)
				throw new java.security.ProviderException(Consts.GetMsgError(3),
						new java.security.SignatureException(Consts.GetMsgError(3)));
			// Open Card ...
			if (!card.connect()) {
				throw new java.security.ProviderException(Consts.GetMsgError(card.lastError.code),
						card.lastError.cause);
			}

			// An error set by this check is tested first, before the boolean result is used.
			boolean madApplied = card.isInitialized();
			if (card.lastError != null) {
				StatusError err = card.lastError;
				card.release();
				throw new java.security.ProviderException(Consts.GetMsgError(err.code), err.cause);
			}
			if (!madApplied) {
				StatusError err = card.lastError;
				card.release();
				throw new java.security.ProviderException(Consts.GetMsgError(err.code), err.cause);
			}
				int curveSize = 0;
				if (hkey.ecc != null)
					curveSize = hkey.ecc.SignSize;
				else
					curveSize = card.getCertCount();

				if (card.lastError != null) {
					StatusError err = card.lastError;
					card.release();
					throw new java.security.ProviderException(Consts.GetMsgError(err.code), err.cause);
				}

				int dlen = 0;
				// From 128 bytes on, the DER length takes the long form 0x81 n, giving a 3-byte
				// header; 64 bytes gives 04 40 and a 66-byte total.
				if (curveSize >= 128)
					dlen = 3;
				else
					dlen = 2;
				byte[] sig = new byte[curveSize + dlen];

				// Inject tag and signature lenght.
				sig[0] = 0x04;
				if (dlen == 3) {
					sig[1] = (byte) 0x81;
					sig[2] = (byte) curveSize;
				} else
					sig[1] = (byte) curveSize;

				byte[] sigValue = null;
				try {
					// Hash the data.
					sigValue = digest.digest();
				} catch (Exception e) {
					card.release();
					throw new SignatureException(e.getMessage());
				}

				// The card signs the hash with the key at index indKey and returns curveSize
				// bytes.
				sigValue = card.encrypt(sigValue, curveSize, hkey.indKey);

				if (sigValue == null || card.lastError != null) {
					StatusError err = card.lastError;
					card.release();
					throw new java.security.ProviderException(Consts.GetMsgError(err.code), err.cause);
				}
				// Write signature value bytes to signature array.
				System.arraycopy(sigValue, 0, sig, dlen, curveSize );

			// The card is released on every exit path after a successful connect.
			card.release();
			return sig;
		}
		if (privateKey instanceof DSTU4145PrivateKey_SW) {
			DSTU4145PrivateKey_SW skey = (DSTU4145PrivateKey_SW) privateKey;
			if (skey.ecc == null || skey.KeyD == null || digest == null)
				throw new SignatureException(Consts
						.GetMsgError(7));
			// The signature is an OCTET STRING header followed by SignSize raw bytes, the same
			// layout as the card path.
			int slen = skey.ecc.SignSize;

			int dlen;
			if (slen >= 128)
				dlen = 3;
			else
				dlen = 2;

			byte[] sig = new byte[slen + dlen];

			// Inject tag and signature value bytes.
			sig[0] = 0x04;
			if (dlen == 3) {
				sig[1] = (byte) 0x81;
				sig[2] = (byte) slen;
			} else
				sig[1] = (byte) slen;

			// Sign!
			byte[] sr = skey.ecc.Sign(skey.KeyD, digest.digest());

			System.arraycopy(sr, 0, sig, dlen, slen);
			return sig;
		} else
			throw new SignatureException(Consts.GetMsgError(7));
	}

	@Override
	protected boolean engineVerify(byte[] sigBytes)
			throws java.security.SignatureException {
		if ((publicKey == null) || (digest == null))
			throw new java.security.ProviderException(Consts
					.GetMsgError(19));

		if (sigBytes == null || sigBytes.length < 2) {
			throw new java.security.SignatureException(Consts
					.GetMsgError(14));
		}
		byte[] sdig = digest.digest();

		// A signature no longer than SignSize is taken as raw, without a DER header.
		if (sigBytes.length <= publicKey.ec.SignSize)
			return publicKey.ec.Check(publicKey.keyQ, sdig, sigBytes);

		int doff = 0;
		// See in the signature value is a ASN.1 DER DstuSignature type.
		if (sigBytes[0] == 0x04) {
			// One octet - no long form.
			if (sigBytes.length <= 129) {
				// The length byte is compared as signed, so short-form matching only holds for
				// lengths up to 127.
				if (sigBytes[1] == sigBytes.length - 2)
					doff = 2;
			} else { // Two octet - long form.
				if (((sigBytes[1] & 0xFF) == 0x81)
						&& ((sigBytes[2] & 0xFF) == sigBytes.length - 3))
					doff = 3;
			}
		}

		if (doff > 0) {
			byte[] spb = new byte[sigBytes.length - doff];
			System.arraycopy(sigBytes, doff, spb, 0, sigBytes.length - doff);
			if (publicKey.ec.Check(publicKey.keyQ, sdig, spb))
				return true;
			else if (sigBytes.length > publicKey.ec.BaseSize * 2)
				return false;
		}
		// Either no header was found or the unwrapped check failed on a value short enough to be
		// raw, so the whole array is tried as the signature.
		return publicKey.ec.Check(publicKey.keyQ, sdig, sigBytes);
		
	}

	@Override
	protected void engineUpdate(byte b) throws SignatureException {
		if (digest == null) {
			throw new SignatureException(Consts
					.GetMsgError(19));
		} else
			digest.update(b);
	}

	@Override
	protected void engineUpdate(byte[] b, int off, int len)
			throws SignatureException {
		if (digest == null) {
			throw new SignatureException(Consts
					.GetMsgError(19));
		} else
			digest.update(b, off, len);
	}

	// We no accept any params.
	@Override
	protected void engineSetParameter(String param, Object value)
			throws InvalidParameterException {
		// Only a null value is accepted; any real parameter is refused.
		if (value != null)
			throw new InvalidParameterException();
	}

	@Override
	protected void engineSetParameter(
			java.security.spec.AlgorithmParameterSpec params)
			throws InvalidAlgorithmParameterException {
		if (params != null)
			throw new InvalidParameterException();
	}

	@Override
	protected Object engineGetParameter(String param)
			throws InvalidParameterException {
		return null;
	}

	/**
	 * The Class G34311withDSTU.
	 */
	public static final class G34311withDSTU extends DSTU4145Signature {
		/**
		 * The Constructor.
		 */
		public G34311withDSTU() {
			super(1);
		}
	}

	/**
	 * The Class NONEwithDSTU.
	 */
	public static final class NONEwithDSTU extends DSTU4145Signature {
		/**
		 * The Constructor.
		 */
		public NONEwithDSTU() {
			super(0);
		}
	}
}
