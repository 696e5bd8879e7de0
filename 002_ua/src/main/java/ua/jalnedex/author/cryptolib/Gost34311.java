/*
 * Computes a 32-byte digest of a byte stream under DSTU GOST 34.311-95. Hash collects input in a
 * 32-byte buffer, and each full block is added into a 256-bit checksum and then fed to compress,
 * which mixes it into hashState. compress derives four key sets from hashState and the block via
 * generateKey, encrypts four 8-byte slices of hashState into lfsrState with encryptBlock, then
 * runs linear mixing steps to produce the new hashState. HashEnd pads the last block, compresses a
 * bit-length block and the checksum, returns the digest and calls Clear, so the instance can hash
 * the next message.
 */
package ua.jalnedex.author.cryptolib;

/* ------| DSTU GOST 34.311-95 |—--- */
public class Gost34311
{
  /**
   * Four 256-entry tables, one per byte of a 32-bit word; each entry holds that byte's substituted
   * value already placed at its byte position and rotated left by 11, so a round needs only four
   * lookups and XORs.
   */
  private int[] sBox = new int[1024];
  /**
   * Starting hash value; Clear copies it into hashState.
   */
  private byte[] iv = new byte[32];
  private byte[] hashState = new byte[32];
  /**
   * Holds up to 32 pending input bytes, of which bufferPos are filled.
   */
  private byte[] buffer = new byte[32];
  /**
   * Little-endian 256-bit sum of all data blocks modulo 2^256, compressed last in HashEnd.
   */
  private byte[] checksum = new byte[32];
  /**
   * Total bytes passed to Hash since the last Clear; HashEnd turns it into the bit length.
   */
  private long byteCount;
  private int bufferPos;
  /**
   * Eight 32-bit subkeys, rewritten by generateKey before each encryptBlock call.
   */
  private int[] roundKeys = new int[8];
  /**
   * Sixteen 16-bit working words: encryptBlock fills four per call, and the mixing steps in
   * compress work on all sixteen.
   */
  private short[] lfsrState = new short[16];
  /**
   * Scratch copies of hashState and the data block as eight little-endian ints, evolved in
   * compress to derive keys.
   */
  int[] stateU = new int[8];
  int[] stateV = new int[8];


  /* ------| Ключ_таблиці_S IV Альтернативна_таблиця |—------------------------- */
  public Gost34311(byte[] sBoxKey, byte[] ivSource, boolean useAlt) {
    int a, b, c, t1, t2;

    // S-boks
    if (sBoxKey == null) {
      // With a null key and useAlt the built-in table chosen here is then read through the normal
      // layout below, since useAlt is cleared.
      if (useAlt) {
        sBoxKey = getVector("400D9F7957C1ACF28ABED466E53B28134A6334ABE5D116CCBD00F257799E882F7D11E942A7C3502C04FABB6E98D5863FD2A8E057FC13312FB5746B9E46CD098A");
        useAlt = false;
      }
      else
        sBoxKey = getVector("CC82B866E73E2A9049A57F5301D4FB1DE2FBC3905E896A34D81D2F7501A7BC463B5920B6C76C4FEEF294830A1DA1D87593557F071C813B26AEF0D86DC249BAE4");
    }
    // Alternative layout: row a packs the low-nibble S-box in bytes 0..7 and the high-nibble S-box
    // in bytes 8..15, two nibbles per byte, high nibble first. index runs sequentially, so entry i
    // of table a takes its high nibble from row byte 8+((i>>5)&7) (that byte's high half when bit
    // 4 of i is 0) and its low nibble from row byte (i&15)>>1 (high half when i is even).
    if (useAlt) {
      int index = 0;
      for (a=0; a<=3; a++)
        for (b=0; b<=7; b++)
      {
        t1 = sBoxKey[a*16 + 8 + b]&0xF0;  // Перекодувальна таблиця
        for (c=0; c<=7; c++) {
          t2 = (t1 + ((sBoxKey[a*16 + c]>>4)&0x0F)) << a*8;
          sBox[index++] = (t2 << 11) + (t2 >>> 21);
          t2 = (t1 + (sBoxKey[a*16 + c]&0x0F)) << a*8;
          sBox[index++] = (t2 << 11) + (t2 >>> 21);
        }
        t1 = (sBoxKey[a*16 + 8 + b]<<4)&0xF0;
        for (c=0; c<=7; c++) {
          t2 = (t1 + ((sBoxKey[a*16 + c]>>4)&0x0F)) << a*8;
          sBox[index++] = (t2 << 11) + (t2 >>> 21);
          t2 = (t1 + (sBoxKey[a*16 + c]&0x0F)) << a*8;
          sBox[index++] = (t2 << 11) + (t2 >>> 21);
        }
      }
    }
    else {
      // Normal layout: row a holds two 4-bit S-boxes, its 16 low nibbles for the low half of a
      // byte and its 16 high nibbles for the high half. Example: a=1, b=0x3A takes the low nibble
      // of sBoxKey[26] and the high nibble of sBoxKey[19], shifts the byte to bits 8..15, then
      // rotates.
      for (a=0; a<=3; a++)
        for (b=0; b<=255; b++)
      {
        t1 = sBoxKey[a*16 + (b&0x0F)]&0x0F;            // L1_R1
        t1 = t1 + (sBoxKey[a*16 + (b>>4)]&0xF0);       // +
        t1 = t1 << a*8;                                // <<
        sBox[a*256 + b] = (t1 << 11) + (t1 >>> 21);    // циклічний зсув вліво на 11
      }
    }
    // ВекторІнХ
    if (ivSource == null) {
      clearArray(iv); // ноль-масив
    } else {
      // Copies exactly 32 bytes, so ivSource needs at least that many; later changes to the
      // caller's array do not reach the instance.
      System.arraycopy(ivSource, 0, iv, 0, 32);
    }
    // Must follow the iv setup because Clear loads hashState from iv.
    Clear();
    return;
  }


  /* ------| ...ключ_таблиці_S IV(вектор ініціалізації) |—--------------------- */
  public Gost34311(byte[] sBoxKey, byte[] ivSource) {
    this(sBoxKey, ivSource, false);
  }


  /* ------| ...iv |—----------------------------------------------------------- */
  public Gost34311() {
    this(null, null, false);
  }



  /* ============| Перетворення hex-рядка -> двійкові дані |— */
  public static byte[] getVector(String s)
  {
    // Parses hex from the last character backwards, so the rightmost pair becomes byte 0: "0A1B"
    // gives {0x1B, 0x0A}. With an odd length the first character fills the low nibble of the last
    // byte; a non-hex character makes Integer.parseInt throw NumberFormatException.
    byte[] result = new byte[(s.length()+1)>>1];
    int bitPos = 0;

    for (int p = s.length()-1; p >= 0; p--) {
      result[bitPos>>1] |= Integer.parseInt(s.substring(p, p+1), 16) << ((bitPos&1)*4);
      bitPos++;
    }
    return result;
  }


  /* ============| Очист |— */
  public void Clear() {
    // buffer is left as is; bufferPos 0 makes its bytes unused, and HashEnd zeros any tail before
    // compressing a partial block.
    System.arraycopy(iv, 0, hashState, 0, 32);
    for (int a=0; a<checksum.length; a++) {
      checksum[a] = 0;
    }
    byteCount = 0L;
    bufferPos = 0;
  }


  /* ============| Дублювання об'єкту |— */
  public Object clone() {
    // The constructor builds the default table and copies iv, then sBox is overwritten so a custom
    // table carries over. stateU, stateV, roundKeys and lfsrState need no copy because compress
    // rewrites them before reading.
    Gost34311 result = new Gost34311(null, iv);
    System.arraycopy(sBox, 0, result.sBox, 0, sBox.length);
    System.arraycopy(hashState, 0, result.hashState, 0, hashState.length);
    System.arraycopy(checksum, 0, result.checksum, 0, checksum.length);
    System.arraycopy(buffer, 0, result.buffer, 0, buffer.length);
    result.byteCount = byteCount;
    result.bufferPos = bufferPos;
    return result;
  }


  /* ============| Зберегти поточний стан |— */
  public Object[] getState() throws CloneNotSupportedException {
    // Returns byteCount, then copies of hashState, checksum and buffer, in that order.
    Object[] result = { new Long(byteCount), hashState.clone(),
       checksum.clone(), buffer.clone() };
    return result;
  }


  /* ============| Очист |— */
  private void clearArray(byte[] data) {
    for (int a=0; a<32; a++)
      data[a] = 0;
  }


  /* ============| Xor .... в зсувний регістр ЗРЗЗ |— */
  private void xorIntoLfsr(byte[] dataBytes) {
    // Reads 32 bytes as sixteen little-endian 16-bit words and XORs each into the matching
    // lfsrState word.
    for (int a=0; a<16; a++)
      lfsrState[a] ^= (dataBytes[a*2]&0xFF | (dataBytes[a*2+1]&0xFF)<<8);
  }


  /* ============| + добавить контрольну суму |— */
  private void addChecksum() {
    for (int a=0, acc=0; a<32; a++) {
      // Byte-wise addition with the carry kept in bits 8 and up of acc; the carry out of byte 31
      // is dropped. Example: 0xFF + 0x02 stores 0x01 and carries 1 into the next byte.
      acc = (checksum[a] & 0xFF) + (buffer[a] &0xFF) + (acc>>8);
      checksum[a] = (byte)acc;
    }
  }


  /* ============| Повернути блок 1 |— */
  private void rotateBlock(int[] blk) {
    // Treats the eight ints as four 64-bit words w0..w3, two ints each, giving w1, w2, w3, w0^w1.
    // t0 and t1 keep w0 because the copy overwrites it, and blk[0..1] already hold w1 when the XOR
    // runs.
    int t0 = blk[0];
    int t1 = blk[1];
    System.arraycopy(blk, 2, blk, 0, 6);
    blk[6] = blk[0]^t0;
    blk[7] = blk[1]^t1;
  }


  /* ============| Повернути блок 2 |— */
  private void rotateBlockAlt(int[] blk) {
    // Same result as two rotateBlock calls: w2, w3, w0^w1, w1^w2, where blk[0..1] hold w2 at the
    // last step.
    int r0 = blk[0];
    int r1 = blk[1];
    int r2 = blk[2];
    int r3 = blk[3];
    System.arraycopy(blk, 4, blk, 0, 4);
    blk[4] = r0 ^ r2;
    blk[5] = r1 ^ r3;
    blk[6] = r2 ^ blk[0];
    blk[7] = r3 ^ blk[1];
  }


  /* ============| Крок зсувного регістру |— */
  private void lfsrStep() {
    // Shifts the sixteen words down by one and appends the XOR of words 0, 1, 2, 3, 12 and 15.
    int r = lfsrState[0] ^ lfsrState[1] ^ lfsrState[2] ^ lfsrState[3] ^
      lfsrState[12] ^ lfsrState[15];
    System.arraycopy(lfsrState, 1, lfsrState, 0, 15);
    lfsrState[15] = (short)r;
  }


  /* ============| Перетворення P |— */
  private void transformP() {
    // Fixed linear map on the sixteen words. k0..k15 snapshot the input because outputs are
    // written in place, and several outputs reuse ones already written (word 7 uses new word 5,
    // word 6 uses new word 7), so the assignment order must stay as it is.
    short k0 = lfsrState[0];
    short k1 = lfsrState[1];
    short k2 = lfsrState[2];
    short k3 = lfsrState[3];
    short k4 = lfsrState[4];
    short k5 = lfsrState[5];
    short k6 = lfsrState[6];
    short k7 = lfsrState[7];
    short k8 = lfsrState[8];
    short k9 = lfsrState[9];
    short k10 = lfsrState[10];
    short k11 = lfsrState[11];
    short k12 = lfsrState[12];
    short k13 = lfsrState[13];
    short k14 = lfsrState[14];
    short k15 = lfsrState[15];

    lfsrState[0] = k12;
    lfsrState[1] = k13;
    lfsrState[2] = k14;
    lfsrState[3] = k15;
    lfsrState[5] = (short)(k0 ^ k4 ^ k12 ^ k13 ^ k15);
    lfsrState[7] = (short)(lfsrState[5] ^ k2 ^ k6 ^ k14 ^ k15);
    lfsrState[6] = (short)(lfsrState[7] ^ k3 ^ k4 ^ k5 ^ k6 ^ k15);
    lfsrState[4] = (short)(lfsrState[6] ^ k1 ^ k5 ^ k13 ^ k14);
    lfsrState[8] = (short)(lfsrState[6] ^ k0 ^ k1 ^ k2 ^ k7 ^ k12);
    lfsrState[9] = (short)(lfsrState[7] ^ k1 ^ k2 ^ k3 ^ k8 ^ k13);
    lfsrState[10] = (short)(lfsrState[8] ^ k2 ^ k3 ^ k4 ^ k9 ^ k14);
    lfsrState[11] = (short)(lfsrState[9] ^ k3 ^ k4 ^ k5 ^ k10 ^ k15);
    lfsrState[12] = (short)(k0 ^ k3 ^ k6 ^ k7 ^ k9 ^ k11 ^ k12 ^ k13);
    lfsrState[13] = (short)(lfsrState[9] ^ k0 ^ k3 ^ k6 ^ k7 ^ k10 ^ k13);
    lfsrState[14] = (short)(lfsrState[6] ^ k0 ^ k3 ^ k8 ^ k9 ^ k11 ^ k12);
    lfsrState[15] = (short)(lfsrState[7] ^ k1 ^ k4 ^ k9 ^ k10 ^ k12 ^ k13);
  }


  /* ============| Перетворення P^-1 |— */
  private void transformPInverse() {
    // Another fixed linear map built the same way: word 0 is computed first and feeds words 14, 13
    // and 4, and each later line reads only outputs assigned above it.
    short k0 = lfsrState[0];
    short k1 = lfsrState[1];
    short k2 = lfsrState[2];
    short k3 = lfsrState[3];
    short k4 = lfsrState[4];
    short k5 = lfsrState[5];
    short k6 = lfsrState[6];
    short k7 = lfsrState[7];
    short k8 = lfsrState[8];
    short k9 = lfsrState[9];
    short k10 = lfsrState[10];
    short k11 = lfsrState[11];
    short k12 = lfsrState[12];
    short k13 = lfsrState[13];
    short k14 = lfsrState[14];
    short k15 = lfsrState[15];

    lfsrState[0] = (short)(k1 ^ k3 ^ k7 ^ k10 ^ k11 ^ k13 ^ k14 ^ k15);
    lfsrState[14] = (short)(lfsrState[0] ^ k0 ^ k6 ^ k8 ^ k15);
    lfsrState[1] = (short)(lfsrState[14] ^ k4 ^ k6 ^ k7 ^ k10 ^ k13);
    lfsrState[5] = (short)(lfsrState[1] ^ k1 ^ k2 ^ k7 ^ k11 ^ k13);
    lfsrState[6] = (short)(lfsrState[1] ^ k0 ^ k5 ^ k9 ^ k11 ^ k15);
    lfsrState[2] = (short)(lfsrState[6] ^ k2 ^ k3 ^ k8 ^ k12 ^ k14);
    lfsrState[15] = (short)(lfsrState[2] ^ k5 ^ k7 ^ k8 ^ k11 ^ k14);
    lfsrState[13] = (short)(lfsrState[0] ^ k3 ^ k5 ^ k6 ^ k9 ^ k12);
    lfsrState[3] = (short)(lfsrState[13] ^ k0 ^ k7 ^ k9 ^ k11 ^ k14);
    lfsrState[4] = (short)(lfsrState[0] ^ k0 ^ k1 ^ k6 ^ k10 ^ k12);
    lfsrState[7] = (short)(lfsrState[3] ^ k3 ^ k4 ^ k9 ^ k13 ^ k15);
    lfsrState[8] = (short)(lfsrState[13] ^ k2 ^ k4 ^ k9 ^ k12 ^ k14 ^ k15);
    lfsrState[9] = (short)(lfsrState[4] ^ k0 ^ k2 ^ k5 ^ k8 ^ k13 ^ k15);
    lfsrState[10] = (short)(lfsrState[4] ^ k0 ^ k4 ^ k8 ^ k9 ^ k11 ^ k14);
    lfsrState[11] = (short)(lfsrState[5] ^ k1 ^ k5 ^ k9 ^ k10 ^ k12 ^ k15);
    lfsrState[12] = (short)(lfsrState[7] ^ k1 ^ k3 ^ k8 ^ k11 ^ k13 ^ k14);
  }


  /* ============| Шифрування н-блоку ЗРЗЗ |— */
  private void encryptBlock(int n) {
    // n is 0, 4, 8 or 12, so this reads bytes 2n..2n+7 of hashState as two little-endian halves;
    // the top byte needs no mask because shifting by 24 discards its sign bits.
    int r0 = hashState[n*2+0]&0xFF | (hashState[n*2+1]&0xFF)<< 8 | (hashState[n*2+2]&0xFF)<<16 | hashState[n*2+3]<<24;
    int r1 = hashState[n*2+4]&0xFF | (hashState[n*2+5]&0xFF)<< 8 | (hashState[n*2+6]&0xFF)<<16 | hashState[n*2+7]<<24;
    int t0, t1, t2;

    // 24 rounds using subkeys 0..7 in order three times, two rounds per iteration: add the subkey
    // mod 2^32, substitute each byte through sBox, XOR into the other half.
    for (int a=0; a<12; a++) {
      t0 = r0 + roundKeys[(a*2)&7];
      r1 = r1 ^ sBox[t0&0x000000FF] ^ sBox[((t0>>>8)&0x000000FF)+256] ^ sBox[((t0>>>16)&0x000000FF)+512] ^ sBox[(t0>>>24)+768];
      t1 = r1 + roundKeys[((a*2)&7)+1];
      r0 = r0 ^ sBox[t1&0x000000FF] ^ sBox[((t1>>>8)&0x000000FF)+256] ^ sBox[((t1>>>16)&0x000000FF)+512] ^ sBox[(t1>>>24)+768];
    }
    // The last 8 rounds use subkeys 7 down to 0.
    for (int a=0; a<4; a++) {
      t2 = r0 + roundKeys[7 - a*2];
      r1 = r1 ^ sBox[t2&0x000000FF] ^ sBox[((t2>>>8)&0x000000FF)+256] ^ sBox[((t2>>>16)&0x000000FF)+512] ^ sBox[(t2>>>24)+768];
      t1 = r1 + roundKeys[6 - a*2];
      r0 = r0 ^ sBox[t1&0x000000FF] ^ sBox[((t1>>>8)&0x000000FF)+256] ^ sBox[((t1>>>16)&0x000000FF)+512] ^ sBox[(t1>>>24)+768];
    }
    // The halves are stored swapped, r1 first, as words n..n+3, matching the word layout
    // xorIntoLfsr uses for the same hashState bytes.
    lfsrState[n+0] = (short)r1;
    lfsrState[n+1] = (short)(r1 >> 16);
    lfsrState[n+2] = (short)r0;
    lfsrState[n+3] = (short)(r0 >> 16);
  }


  /* ============| Ключ для раунду |— */
  private void generateKey(int[] r1, int[] r2, int n) {
    // The XOR of the two evolved states is the key for this step.
    int r0 = r1[0]^r2[0];
    int r3 = r1[1]^r2[1];
    int r4 = r1[2]^r2[2];
    int r5 = r1[3]^r2[3];
    int r6 = r1[4]^r2[4];
    int r7 = r1[5]^r2[5];
    int r8 = r1[6]^r2[6];
    int r9 = r1[7]^r2[7];

    // Byte transposition: subkey j (0..3) gathers byte j of key ints 0, 2, 4, 6, and subkey j+4
    // gathers byte j of ints 1, 3, 5, 7; roundKeys[1], for example, is byte 1 of ints 0, 2, 4, 6
    // from low to high.
    roundKeys[0] = (r0&0x000000FF) | ((r4&0x000000FF)<< 8) | ((r6&0x000000FF)<<16) | (r8<<24);
    roundKeys[1] = ((((r0&0x0000FF00)>>>8) | (r4&0x0000FF00)) | ((r6&0x0000FF00)<< 8)) | ((r8&0x0000FF00)<<16);
    roundKeys[2] = ((((r0&0x00FF0000)>>>16) | ((r4&0x00FF0000)>>>8) | (r6&0x00FF0000)) | ((r8&0x00FF0000)<< 8));
    roundKeys[3] = (((r0>>>24) | ((r4&0xFF000000)>>>16)) | ((r6&0xFF000000)>>>8)) | (r8&0xFF000000);
    roundKeys[4] = (r3&0x000000FF) | ((r5&0x000000FF)<< 8) | ((r7&0x000000FF)<<16) | (r9<<24);
    roundKeys[5] = ((((r3&0x0000FF00)>>>8) | (r5&0x0000FF00)) | ((r7&0x0000FF00)<< 8)) | ((r9&0x0000FF00)<<16);
    roundKeys[6] = ((((r3&0x00FF0000)>>>16) | ((r5&0x00FF0000)>>>8) | (r7&0x00FF0000)) | ((r9&0x00FF0000)<< 8));
    roundKeys[7] = (((r3>>>24) | ((r5&0xFF000000)>>>16)) | ((r7&0xFF000000)>>>8)) | (r9&0xFF000000);

    // Step n encrypts the nth 8-byte slice of hashState.
    encryptBlock(n * 4);
  }


  /* ============| Стиснути |— */
  private void compress(byte[] dataBytes) {
    for (int a=0; a<8; a++) {
      stateU[a] = hashState[a*4]&0xFF | (hashState[a*4+1]&0xFF)<<8 |
        (hashState[a*4+2]&0xFF)<<16 | hashState[a*4+3]<<24;
    }
    for (int a=0; a<8; a++) {
      stateV[a] = dataBytes[a*4]&0xFF | (dataBytes[a*4+1]&0xFF)<<8 |
        (dataBytes[a*4+2]&0xFF)<<16 | dataBytes[a*4+3]<<24;
    }
    // hashState is rewritten only at the end, so all four encryptions read the same input value.
    generateKey(stateU, stateV, 0);

    for (int a=1; a<4; a++) {
      // U advances by one rotateBlock and V by two per step.
      rotateBlock(stateU);
      rotateBlockAlt(stateV);
      if (a==2) {
        // The constant is XORed into U only before the third key.
        stateU[0] = stateU[0] ^ 0xFF00FF00;
        stateU[1] = stateU[1] ^ 0xFF00FF00;
        stateU[2] = stateU[2] ^ 0xFF00FF;
        stateU[3] = stateU[3] ^ 0xFF00FF;
        stateU[4] = stateU[4] ^ 0xFFFF00;
        stateU[5] = stateU[5] ^ 0xFF0000FF;
        stateU[6] = stateU[6] ^ 0xFF;
        stateU[7] = stateU[7] ^ 0xFF00FFFF;
      }
      generateKey(stateU, stateV, a);
    }

    // lfsrState now holds the four encrypted slices; mixing them, XORing the data block, stepping
    // once, XORing the old hashState and applying the final map leaves the new hash value in
    // lfsrState.
    transformP();
    xorIntoLfsr(dataBytes);
    lfsrStep();
    xorIntoLfsr(hashState);
    transformPInverse();

    // Stores the sixteen words back into 32 bytes, low byte first.
    for (int a=0; a<16; a++) {
      hashState[a<<1] = (byte)lfsrState[a];
      hashState[(a<<1)+1] = (byte)(lfsrState[a]>>8);
    }
  }


  /* ============| Хешування |— */
  public void Hash(byte[] message, int messageOffset, int length) {
    // Counted up front, so it includes bytes still waiting in buffer.
    byteCount += (long)length;

    while ((length--) > 0) {
      buffer[bufferPos] = message[messageOffset++];
      // Wraps at 32; reaching 0 means the buffer has just filled.
      bufferPos = (bufferPos+1)&0x1F;

      if (bufferPos == 0) {
        // The checksum is updated from buffer before compress uses it.
        addChecksum();
        compress(buffer);
      }
    }
  }


  /* ============| Хешування |— */
  public void Hash(byte[] message, int length) {
    Hash(message, 0, length);
    return;
  }


  /* ============| Завершити хешування |— */
  public byte[] HashEnd() {
    // A nonempty tail is zero-padded to 32 bytes and treated like a full block; with no tail
    // nothing is compressed here.
    if (bufferPos > 0) {
      for (int a=bufferPos; a<32; a++) {
        buffer[a] = 0;
      }
      addChecksum();
      compress(buffer);
    }
    clearArray(buffer);
    // Writes the length in bits little-endian: byte a is byteCount shifted right by 8a-3. Example:
    // 40 bytes is 320 bits, giving buffer[0]=0x40 and buffer[1]=0x01; byte 8 keeps the top three
    // bits of byteCount.
    buffer[0] = (byte)(byteCount<<3);
    for (int a=1; a<9; a++) {
      buffer[a] = (byte)((byteCount)>>>((a<<3)-3));
    }
    // The length block, then the checksum, are compressed without being added to the checksum.
    compress(buffer);
    compress(checksum);

    byte[] result = new byte[32];
    System.arraycopy(hashState, 0, result, 0, 32);

    // Resets for the next message; result is a separate copy.
    Clear();
    return result;
  }
}
