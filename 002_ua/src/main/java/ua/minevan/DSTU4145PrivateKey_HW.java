package ua.minevan;

import java.security.PrivateKey;
import java.util.Arrays;

import ua.jalnedex.author.cryptolib.Ecc4145;

/**
 * DSTU 4145 private key held on a card.
 */
public final class DSTU4145PrivateKey_HW extends DSTU4145PrivateKey implements PrivateKey {
	static final long serialVersionUID = 367079826509763682L;

    CardToken card = null;
    /**
     * A value of -1 marks that no card key index has been set; the constructor narrows the index
     * to a byte.
     */
    byte indKey = -1;
    byte _PublicKey[] = null;
    DSTU4145PrivateKey_HW(CardToken crd, int ind, byte[] key, byte[] sB, Ecc4145 _ecc) {
		card = crd;
		this.Uz = sB;
		indKey = (byte)ind;
		_PublicKey = key;
		ecc = _ecc;
    }
    /**
     * Once card is cleared, this key no longer refers to a card.
     */
    void markDeleted() { card = null;}

	/**
	 * Get the algorithm name.
	 *
	 * @return name of the algorithm used with this key.
	 */
	public String getAlgorithm() {
		return "DSTU4145";
	}
	/**
	 * Hardware keys are not exported.
	 * Аппаратные ключи не экспортируются.
	 * @return null
	 */
	public byte[] getEncoded() {
		return null;
	}

	public String toString() {
		return "<DSTU4145 HW key>";
	}
	
	/**
	 * Method compares the public keys of two hardware keys.
	 * Метод сравнивает открытые ключи двух аппаратных ключей.
	 * @param obj - object to compare with current
	 * @return true if both public keys are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		// Equality depends only on the stored public key bytes, so two objects holding the same
		// public key are equal even if their card or index differ.
		if (obj instanceof DSTU4145PrivateKey_HW) {
			DSTU4145PrivateKey_HW key = (DSTU4145PrivateKey_HW) obj;
			return Arrays.equals(_PublicKey, key._PublicKey);
		}
		return false;
	}
}
