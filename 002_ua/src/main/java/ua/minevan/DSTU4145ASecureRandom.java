package ua.minevan;

import java.security.SecureRandomSpi;

import ua.jalnedex.author.cryptolib.Prng4145A;

/**
 * Secure random source based on the 4145A pseudo-random generator. <br>
 * Источник защищенных случайных чисел основанный на
 * псевдослучайном генераторе 4145A. <br>
 */
public final class DSTU4145ASecureRandom extends SecureRandomSpi {
	private Prng4145A rand;
	static final long serialVersionUID = 0;

	/**
	 * Method construct a new Prng4145A object
	 * Метод создает объект Prng4145A
	 */
	public DSTU4145ASecureRandom() {
		super();
		rand = new Prng4145A();
	}

	/**
	 * This method reseeds the internal PRNG using the provided seed.
	 * Этот метод добавляет начальное слово в генератор используя предоставленное.
	 * @param seed - the seed
	 * @see java.security.SecureRandomSpi#engineSetSeed(byte[])
	 */
	protected void engineSetSeed(byte[] seed) {
		// The buffer is first filled from the current generator state, so the seed is mixed into
		// existing state rather than replacing it.
		byte[] buff = new byte[8];
		rand.nextBytes(buff);
		int i = 0;
		for (i = 0; i < seed.length; i++) {
			// The seed is XORed into the buffer 8 bytes at a time. Example: a 20-byte seed
			// reinitialises after bytes 7 and 15, and the final 4 bytes are handled below.
			buff[i & 7] ^= seed[i];
			if ((i & 7) == 7) {
				rand.Reinit(null, buff);
				rand.nextBytes(buff);
			}
		}
		// Flushes a partial last block; an empty seed leaves i at 0 and reinitialises nothing.
		if ((i & 7) != 0) {
			rand.Reinit(null, buff);
			rand.nextBytes(buff);
		}
	}

	/**
	 * Method generate sequence of random bytes.
	 * @param numBytes - size of random bytes sequence
	 * @see java.security.SecureRandomSpi#engineGenerateSeed(int)
	 */
	protected byte[] engineGenerateSeed(int numBytes) {
		// This draws from RandomSource, not from the PRNG state, so generated seeds do not depend
		// on engineSetSeed.
		byte[] seed = new byte[numBytes];

		RandomSource.fillRandom(seed, 0, numBytes);
		return seed;
	}

	/**
	 * Method generate sequence of random bytes and puts them to buffer of user.
	 * Buffer must be preinitialized.
	 * @param bytes - buffer for placement
	 * @see java.security.SecureRandomSpi#engineNextBytes(byte[])
	 */
	protected void engineNextBytes(byte[] bytes) {
		rand.nextBytes(bytes);
	}
}
