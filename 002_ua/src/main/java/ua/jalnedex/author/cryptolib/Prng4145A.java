/*
 * Random bit source for java.util.Random built on a 64-bit block cipher with 32 Feistel rounds,
 * keyed by eight 32-bit words and eight nibble S-boxes. SetSBoxKey loads tables and key and must
 * run before Reinit, which sets the 64-bit state and derives seedLo/seedHi by encrypting seed2.
 * Each output bit costs two encryptions, each after XORing that derived value into the state;
 * nextBytes and the inherited Random methods draw through next.
 */
package ua.jalnedex.author.cryptolib;

import java.security.SecureRandom;
import java.util.Random;

/* ------| ДСТУ 4145 |—--------------------------------------------------- */
public class Prng4145A extends Random
{
  /**
   * Eight little-endian key words taken from 32 bytes of keyMaterial.
   */
  private int[] Key = new int[8];
  /**
   * Eight 16-entry tables, one per nibble of a word: row a's low nibbles fill table 2a and its
   * high nibbles table 2a+1, each value placed at its bit position and rotated left by 11.
   */
  private int[] sBoxTable = new int[128];
  private int stateLo, stateHi;
  private int seedLo, seedHi;


  /* ============| Конструктор |— */
  public Prng4145A() {
    try {
      new SecureRandom();
      // 32 seed bytes become the key and 8 the starting state; the clock bytes serve as seed2 in
      // Reinit. Any failure surfaces as IllegalStateException.
      byte[] seed1 = SecureRandom.getSeed(32); // ключ

      byte[] seed2 = SecureRandom.getSeed(8);  // початковий стан
      byte[] keyMaterial = new byte[8];
      long t = System.currentTimeMillis();

      for (int a=0; a<8; a++)
        keyMaterial[a] = (byte)(t>>(a<<3));
      SetSBoxKey(null, seed1);
      Reinit(seed2, keyMaterial);
      return;
    }
    catch (Exception e) {
      throw new IllegalStateException("Can't seed random generator");
    }
  }


  /* ============| ...Seed Реініціалізувати |— */
  public Prng4145A(long seed) {
    // this() seeds key and state first; the given seed then replaces only seedLo/seedHi and leaves
    // that random state in place.
    this();
    byte[] keyMaterial;

    keyMaterial = new byte[8];
    for (int a=0; a<8; a++)
      keyMaterial[a] = (byte)(seed>>(a<<3));
    Reinit(null, keyMaterial);
  }


  /* ============| ...Ключ_таблиці_S Ключ Стан Різниця |— */
  public Prng4145A(byte[] sBoxKey, byte[] keyMaterial, byte[] seed1, byte[] seed2) {
    SetSBoxKey(sBoxKey, keyMaterial);
    Reinit(seed1, seed2);
  }


  /* ============| Завершити |— */
  @Override
  public void finalize() {
    for (int a=0; a<8; a++)
      Key[a] = 0;
    stateLo = 0;
    stateHi = 0;
    seedLo = 0;
    seedHi = 0;
  }


  /* ============| Встановити S-блок ключі |— */
  public void SetSBoxKey(byte[] sBoxKey, byte[] keyMaterial) {
    int a, b, t;

    // S-блок
    if (sBoxKey == null) {
      sBoxKey = getVector("400D9F7957C1ACF28ABED466E53B28134A6334ABE5D116CCBD00F257799E882F7D11E942A7C3502C04FABB6E98D5863FD2A8E057FC13312FB5746B9E46CD098A");
    }
    for (a=0; a<4; a++)
      for (b=0; b<16; b++)
    {
      t = (sBoxKey[a*16 + b]&0x0F) << (a<<3);
      sBoxTable[a*32 + b] = (t<<11) + (t >>> 21); // циклічний зсув вліво на 11
      t = (sBoxKey[a*16 + b]&0xF0) << (a<<3);
      sBoxTable[a*32 + b + 16] = (t<<11) + (t >>> 21);
    }
    for (a=0; a<=7; a++)
      Key[a] = keyMaterial[a*4 + 0]&0xFF | (keyMaterial[a*4 + 1]&0xFF)<< 8 | (keyMaterial[a*4 + 2]&0xFF)<<16 | (keyMaterial[a*4 + 3]&0xFF)<<24;
  }


  /* ============| Реініціалізувати |—------------------------------------------ */
  public void Reinit(byte[] seed1, byte[] seed2) {
    // Without seed1 the current state stays.
    if (seed1 != null) { // State
      stateLo = readWord(seed1, 0);
      stateHi = readWord(seed1, 4);
    }
    if (seed2 != null) { // Різниця: зашифрований seed2
      // The state is saved, seed2 is encrypted alone under the key, and the state is restored, so
      // only seedLo/seedHi change.
      int a = stateLo;
      int b = stateHi;

      stateLo = readWord(seed2, 0);
      stateHi = readWord(seed2, 4);
      advance();

      seedLo = stateLo;
      seedHi = stateHi;
      stateLo = a;
      stateHi = b;
    }
  }


  /* ============| Перетворення hex-рядка -> двійкові дані |— */
  public static byte[] getVector(String s) {
    byte[] result = new byte[(s.length()+1)>>1];
    int bitPos = 0;

    for (int p = s.length()-1; p >= 0; p--) {
      result[bitPos>>1] |= Integer.parseInt(s.substring(p, p+1), 16) << ((bitPos&1)*4);
      bitPos++;
    }
    return result;
  }


  /* ============| Читати слово |—--------------------------------------------- */
  private int readWord(byte[] dataBytes, int pos) {
    return (dataBytes[pos+0]&0xFF) | ((dataBytes[pos+1]&0xFF)<< 8) |
      ((dataBytes[pos+2]&0xFF)<<16) | ((dataBytes[pos+3]&0xFF)<<24);
  }


  /* ============| Вперед |—-------------------------------------------------- */
  private void advance() {
    int n;
    int state = stateLo;

    for (int i=0; i<32; i++) {
      stateLo = stateHi;
      stateHi = state;
      // ключі 0..7 у прямому порядку для перших 24 раундів, далі у зворотному
      n = stateHi + Key[(i^((0x7FFFFFE8+i)>>31))&0x00000007];
      // The key index (0x7FFFFFE8+i)>>31 overflows to -1 from i=24, turning it into ~i&7: i=24
      // uses key 7 and i=31 key 0.
      state = stateLo ^ sBoxTable[n&0x0000000F] ^ sBoxTable[((n>>4)&0x0000000F)+16] ^ sBoxTable[((n>>8)&0x0000000F)+32] ^ sBoxTable[((n>>12)&0x0000000F)+48] ^
        sBoxTable[((n>>16)&0x0000000F)+64] ^ sBoxTable[((n>>20)&0x0000000F)+80] ^ sBoxTable[((n>>24)&0x0000000F)+96] ^ sBoxTable[((n>>28)&0x0000000F)+112];
    }
    // Final half swap placing the last round's output in stateHi.
    stateLo = stateHi;
    stateHi = state;
  }


  /* ============| Наступне |— */
  @Override
  protected int next(int bits) {
    int res = 0;

    for (int a=0; a<bits; a++) {
      // Bit a of the result is the low bit of stateLo after the first encryption; the second
      // encryption only moves the state on.
      stateLo = stateLo ^ seedLo;
      stateHi = stateHi ^ seedHi;
      advance();
      res = res | ((stateLo&0x00000001)<<a);

      stateLo = stateLo ^ seedLo;
      stateHi = stateHi ^ seedHi;
      advance();
    }
    return res;
  }


  /* ============| Байти |— */
  @Override
  public void nextBytes(byte[] out) {
    for (int a=0; a<out.length; a++) {
      out[a] = (byte)next(8);
    }
  }
}
