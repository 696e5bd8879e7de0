/*
 * Gives a single shared Prng4145A generator that reseeds itself on first use. getInstance lazily
 * builds it with fixed-size key and state buffers. The first nextBytes call replaces that keying
 * with 32 bytes and 8 bytes from SecureRandom.getSeed plus an 8-byte time pattern; the call is
 * synchronized, so this happens once.
 */
package ua.minevan;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import ua.jalnedex.author.cryptolib.Prng4145A;

class SeededPrng extends Prng4145A {
  private static volatile SeededPrng instance = null;
  boolean inited = false;

  protected SeededPrng(byte[] key, byte[] S, byte[] C) {
    super(Consts.keyBytesA, key, S, C);
  }

  @Override
  public synchronized void nextBytes(byte[] bytes) {


    if (!inited) {
      try {
        SecureRandom rn = SecureRandom.getInstance("SHA1PRNG");
        byte[] skey = SecureRandom.getSeed(32);
        byte[] cbytes = SecureRandom.getSeed(8);

        byte[] pattern = new byte[8];
        long ulLongSeed = System.currentTimeMillis();
        // Writes the clock least-significant byte first; for example, the value 0x0102 yields
        // 0x02, 0x01, then zeros.
        for (int i = 0; i < 8; i++) {
          pattern[i] = (byte) (ulLongSeed >> (i * 8));
        }
        super.SetSBoxKey(Consts.keyBytesA, skey);
        super.Reinit(cbytes, pattern);
        inited = true;
      } catch (NoSuchAlgorithmException e) {
        // Only a missing SHA1PRNG provider reaches this; inited stays false, so the next call
        // tries again.
        throw new IllegalStateException("Can't seed random generator");
      }
    }
    super.nextBytes(bytes);
  }

  /**
   * Double-checked lazy creation; the field is volatile, so the constructed instance is safely
   * published.
   */
  public static final SeededPrng getInstance() {
    if (instance == null) {
      synchronized (SeededPrng.class) {
        if (instance == null) {
          byte[] key = new byte[32];
          byte[] c = new byte[8];
          instance = new SeededPrng(key, c, c);
        }
      }
    }
    return instance;
  }

}
