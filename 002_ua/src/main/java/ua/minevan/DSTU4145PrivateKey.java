package ua.minevan;

import java.security.PrivateKey;

import ua.jalnedex.author.cryptolib.Ecc4145;

/**
 * Секретный ключ DSTU 4145.
 */

//Abstract class superclass for all private key classes for DSTU4145
public abstract class DSTU4145PrivateKey implements PrivateKey {
    byte[] Uz = null;
    Ecc4145 ecc = null;
	
	/**
	 * Return the encoding format of this key.
	 * Содержит название формата данного объекта.
	 *
	 * @return name of the format.
	 */
	public String getFormat() {
		return "PKCS#8";
	}

	/**
	 * Method returns the S-boxes of this key in the form used for hashing.
	 * Метод возвращает узлы замены ключа в форме для хеширования.
	 * @return converted S-boxes, or null if they are not set
	 */
	public byte[] getHashSBoxes() {
		// Keys without S-boxes give null here rather than throwing.
		if (Uz == null)
			return null;
		return RandomSource.toPointBytes(Uz);
	}
}
