/*
 * Implements the GOST 28147-89 block cipher with its simple-replacement (M1), counter-gamma (M2)
 * and cipher-feedback (M3) modes, a 4- or 8-byte MAC, and a key wrap built from these. Callers
 * load substitution tables with SetSBox or SetSBoxBOF and a 32-byte key with SetKey, then set the
 * starting vector with SetSync or ClearSync before streaming data. M2, M3 and the MAC share
 * syncVector and bufferPos, so input may arrive in pieces of any size, but switching modes without
 * a fresh SetSync or ClearSync continues from the other mode's position and vector. Each round
 * function is four lookups in the precomputed sBoxes table.
 */
package ua.jalnedex.author.cryptolib;

public class Gost28147
{
    /**
     * Four 256-entry tables, one per byte of the 32-bit round input. Each entry holds that byte's
     * two S-box outputs, already placed in their byte lane and rotated left 11 bits, so XORing
     * four lookups gives the whole round function.
     */
    private int[] sBoxes = new int[1024];
    /**
     * SetKey lays this out as K0..K7 three times in 0..23 and K7..K0 three times in 24..47, so 32
     * subkeys from offset 0 encrypt and from offset 16 decrypt.
     */
    private int[] roundKeys = new int[48];
    /**
     * Running state: the counter in M2, the feedback register in M3 and the accumulator in MAC.
     */
    private byte[] syncVector = new byte[8];
    private byte[] gammaBuffer = new byte[8];
    /**
     * Position 0..7 inside the current 8-byte block, carried across calls so input can be split at
     * any byte.
     */
    private int bufferPos;
    /**
     * Tells M2Enc to encrypt the sync once before its first counter step.
     */
    private boolean syncPending;
    
    public static byte[] getVector(String len)
    {
    	// Digits are read from the string's end, one nibble each, so the result is little-endian:
    	// "1A2" gives {0xA2, 0x01}. An empty string gives an empty array, and a non-hex character
    	// makes parseInt throw NumberFormatException.
    	byte[] result = new byte[(len.length()+1)>>1];
    	
    	int j=0;
    	for (int i=len.length()-1; i>=0; --i)
    	{    		
    		result[j>>1] |= Integer.parseInt(len.substring(i, i+1), 16)<<((j&0x1)*4);
    		++j;
    	}
    	return result;
    }

    public Gost28147()
    {
        ClearSync();
    }

    public Gost28147(byte[] sBox, byte[] key)
    {
        this(sBox, key, false);
    }

    /**
     * Either argument may be null to leave that part unset; keyMeshing only chooses the SetSBoxBOF
     * table layout.
     */
    public Gost28147(byte[] sBox, byte[] key, boolean keyMeshing)
    {
        this();
        if (sBox != null)
            if (keyMeshing)
                SetSBoxBOF(sBox);
            else
                SetSBox(sBox);
        if (key != null)
            SetKey(key);
    }

    /**
     * Run by the garbage collector, if at all, to zero the round keys and the sync state.
     */
    public void finalize()
    {
        for (int i = 0; i < roundKeys.length; ++i)
            roundKeys[i] = 0;
        ClearSync();
    }

    // 32 rounds on one 8-byte block; keyOffset 0 encrypts, 16 decrypts
    private void CryptBlock(byte[] block, int offset, int keyOffset)
    {
        // Little-endian load; the top byte needs no mask because the shift by 24 drops its
        // sign-extended bits.
        int n1 = block[offset + 0] & 0xff | (block[offset + 1] & 0xff) << 8 | (block[offset + 2] & 0xff) << 16 | block[offset + 3] << 24;
        int n2 = block[offset + 4] & 0xff | (block[offset + 5] & 0xff) << 8 | (block[offset + 6] & 0xff) << 16 | block[offset + 7] << 24;
        for (int round = 0; round < 16; ++round)
        {
            // Each pass runs two rounds on alternating halves, so 16 passes give 32 rounds over 32
            // consecutive subkeys from keyOffset.
            int t = n1 + roundKeys[keyOffset];
            n2 = n2 ^ sBoxes[t & 0xff] ^ sBoxes[(t >>> 8 & 0xff) + 256] ^ sBoxes[(t >>> 16 & 0xff) + 512] ^ sBoxes[(t >>> 24) + 768];
            t = n2 + roundKeys[keyOffset + 1];
            n1 = n1 ^ sBoxes[t & 0xff] ^ sBoxes[(t >>> 8 & 0xff) + 256] ^ sBoxes[(t >>> 16 & 0xff) + 512] ^ sBoxes[(t >>> 24) + 768];
            keyOffset += 2;
        }
        // Halves return in swapped order, n2 into the low four bytes.
        block[offset + 0] = (byte) n2;
        block[offset + 1] = (byte) (n2 >>> 8);
        block[offset + 2] = (byte) (n2 >>> 16);
        block[offset + 3] = (byte) (n2 >>> 24);
        block[offset + 4] = (byte) n1;
        block[offset + 5] = (byte) (n1 >>> 8);
        block[offset + 6] = (byte) (n1 >>> 16);
        block[offset + 7] = (byte) (n1 >>> 24);
    }

    // 16 rounds without the final swap, as used for MAC computation
    private void ProcessMACBlock(byte[] block)
    {
        int n1 = block[0] & 0xff | (block[1] & 0xff) << 8 | (block[2] & 0xff) << 16 | block[3] << 24;
        int n2 = block[4] & 0xff | (block[5] & 0xff) << 8 | (block[6] & 0xff) << 16 | block[7] << 24;
        // Uses only subkeys 0..15, K0..K7 twice.
        int keyIndex = 0;
        for (int round = 0; round < 8; ++round)
        {
            int t = n1 + roundKeys[keyIndex];
            n2 = n2 ^ sBoxes[t & 0xff] ^ sBoxes[(t >>> 8 & 0xff) + 256] ^ sBoxes[(t >>> 16 & 0xff) + 512] ^ sBoxes[(t >>> 24) + 768];
            t = n2 + roundKeys[keyIndex + 1];
            n1 = n1 ^ sBoxes[t & 0xff] ^ sBoxes[(t >>> 8 & 0xff) + 256] ^ sBoxes[(t >>> 16 & 0xff) + 512] ^ sBoxes[(t >>> 24) + 768];
            keyIndex += 2;
        }
        // Unlike CryptBlock, the halves return unswapped.
        block[0] = (byte) n1;
        block[1] = (byte) (n1 >>> 8);
        block[2] = (byte) (n1 >>> 16);
        block[3] = (byte) (n1 >>> 24);
        block[4] = (byte) n2;
        block[5] = (byte) (n2 >>> 8);
        block[6] = (byte) (n2 >>> 16);
        block[7] = (byte) (n2 >>> 24);
    }

    // Counter step of the gamma mode: low half + C2 mod 2^32, high half + C1 mod (2^32 - 1)
    private void AdvanceSync()
    {
        int n1 = syncVector[0] & 0xff | (syncVector[1] & 0xff) << 8 | (syncVector[2] & 0xff) << 16 | (syncVector[3] & 0xff) << 24;
        int n2 = syncVector[4] & 0xff | (syncVector[5] & 0xff) << 8 | (syncVector[6] & 0xff) << 16 | (syncVector[7] & 0xff) << 24;
        // 16843009 is 0x01010101, added with plain int wraparound.
        int low = n1 + 16843009;
        long sum = (n2 & 0xffffffffL) + 16843012L;
        // Adding the carry back gives addition modulo 2^32 - 1: for n2 = 0xFFFFFFFF the sum is
        // 0x101010103, the carry brings it to 0x101010104, and the cast keeps 0x01010104.
        int high = (int) (sum + (sum >> 32));
        syncVector[0] = (byte) low;
        syncVector[1] = (byte) (low >>> 8);
        syncVector[2] = (byte) (low >>> 16);
        syncVector[3] = (byte) (low >>> 24);
        syncVector[4] = (byte) high;
        syncVector[5] = (byte) (high >>> 8);
        syncVector[6] = (byte) (high >>> 16);
        syncVector[7] = (byte) (high >>> 24);
    }

    /**
     * Reads 64 bytes, 16 per table. For input byte j, the low nibble of entry j&0xf gives the low
     * output nibble and the high nibble of entry j>>4 the high one.
     */
    public void SetSBox(byte[] sBox)
    {
        for (int i = 0; i <= 3; ++i)
        {
            for (int j = 0; j <= 255; ++j)
            {
                // The + binds before <<, so the combined byte moves to lane i before the rotation
                // below.
                int value = (sBox[i * 16 + (j & 0xf)] & 0xf) + (sBox[i * 16 + (j >> 4)] & 0xf0) << i * 8;
                sBoxes[i * 256 + j] = (value << 11) + (value >>> 21);
            }
        }
    }

    /**
     * Same 64 bytes, packed differently: per 16-byte row, bytes 0..7 hold the low-nibble
     * substitution and bytes 8..15 the high-nibble one, two entries per byte, high nibble first.
     * Entries fill in input order, j picking the high-nibble byte and k the low-nibble byte.
     */
    public void SetSBoxBOF(byte[] sBox)
    {
        int index = 0;
        for (int i = 0; i <= 3; ++i)
        {
            for (int j = 0; j <= 7; ++j)
            {
                int high = sBox[i * 16 + 8 + j] & 0xf0;
                for (int k = 0; k <= 7; ++k)
                {
                    int value = high + (sBox[i * 16 + k] >> 4 & 0xf) << i * 8;
                    sBoxes[index++] = (value << 11) + (value >>> 21);
                    value = high + (sBox[i * 16 + k] & 0xf) << i * 8;
                    sBoxes[index++] = (value << 11) + (value >>> 21);
                }
                high = sBox[i * 16 + 8 + j] << 4 & 0xf0;
                for (int k = 0; k <= 7; ++k)
                {
                    int value = high + (sBox[i * 16 + k] >> 4 & 0xf) << i * 8;
                    sBoxes[index++] = (value << 11) + (value >>> 21);
                    value = high + (sBox[i * 16 + k] & 0xf) << i * 8;
                    sBoxes[index++] = (value << 11) + (value >>> 21);
                }
            }
        }
    }

    /**
     * Needs 32 bytes, read as eight little-endian words K0..K7.
     */
    public void SetKey(byte[] key)
    {
        for (int i = 0; i < 8; ++i)
        {
            int k = key[i * 4 + 0] & 0xff | (key[i * 4 + 1] & 0xff) << 8 | (key[i * 4 + 2] & 0xff) << 16
                    | key[i * 4 + 3] << 24;
            roundKeys[i] = k;
            roundKeys[8 + i] = k;
            roundKeys[16 + i] = k;
            roundKeys[31 - i] = k;
            roundKeys[39 - i] = k;
            roundKeys[47 - i] = k;
        }
    }

    public void SetSync(byte[] sync)
    {
        // Only 8 bytes are copied; a shorter array makes arraycopy throw.
        System.arraycopy(sync, 0, syncVector, 0, 8);
        bufferPos = 0;
        syncPending = true;
    }

    public void ClearSync()
    {
        for (int i = 0; i < 8; ++i)
            syncVector[i] = 0;
        bufferPos = 0;
        syncPending = true;
    }

    public void M1Enc(byte[] block, int offset, int size)
    {
        // Masking drops a trailing partial block, left untouched: size 20 processes 16 bytes. No
        // chaining state is used.
        for (size &= ~7; size != 0; size -= 8)
        {
            CryptBlock(block, offset, 0);
            offset += 8;
        }
    }

    public void M1Dec(byte[] block, int offset, int size)
    {
        for (size &= ~7; size != 0; size -= 8)
        {
            CryptBlock(block, offset, 16);
            offset += 8;
        }
    }

    public void M2Enc(byte[] block, int offset, int size)
    {
        // The sync is encrypted once to seed the counter.
        if (syncPending)
        {
            CryptBlock(syncVector, 0, 0);
            syncPending = false;
        }
        for (; size > 0; --size)
        {
            // Every 8 bytes a gamma block comes from stepping the counter and encrypting a copy,
            // so syncVector keeps the plain counter.
            if (bufferPos == 0)
            {
                AdvanceSync();
                System.arraycopy(syncVector, 0, gammaBuffer, 0, 8);
                CryptBlock(gammaBuffer, 0, 0);
            }
            block[offset] ^= gammaBuffer[bufferPos];
            bufferPos = (bufferPos + 1)&7;
            ++offset;
        }
    }

    public void M2Dec(byte[] block, int offset, int size)
    {
        // XOR with the same gamma makes decryption identical to encryption.
        M2Enc(block, offset, size);
    }

    /**
     * The register is encrypted in place at each block start and each ciphertext byte replaces the
     * register byte used, so the next block encrypts ciphertext. syncPending is ignored.
     */
    public void M3Enc(byte[] block, int offset, int size)
    {
        for (; size > 0; --size)
        {
            if (bufferPos == 0)
                CryptBlock(syncVector, 0, 0);
            block[offset] ^= syncVector[bufferPos];
            syncVector[bufferPos] = block[offset];
            bufferPos = (bufferPos + 1)&7;
            ++offset;
        }
    }

    public void M3Dec(byte[] block, int offset, int size)
    {
        for (; size > 0; --size)
        {
            if (bufferPos == 0)
                CryptBlock(syncVector, 0, 0);
            // The ciphertext byte is kept before the XOR because it, not the plaintext, feeds the
            // register.
            byte temp = block[offset];
            block[offset] ^= syncVector[bufferPos];
            syncVector[bufferPos] = temp;
            bufferPos = (bufferPos + 1)&7;
            ++offset;
        }
    }

    /**
     * Starts from the current syncVector, so ClearSync first gives a zero start; the 16-round
     * transform runs after each full 8 bytes.
     */
    public void MAC(byte[] block, int offset, int size)
    {
        for (; size > 0; --size)
        {
            syncVector[bufferPos] ^= block[offset];
            bufferPos = (bufferPos + 1)&7;
            if (bufferPos == 0)
                ProcessMACBlock(syncVector);
            ++offset;
        }
    }

    public void GetMAC8(byte[] mac, int offset)
    {
        // A partial block is processed as if zero-padded, since untouched register bytes act as
        // XOR with zero. State is reset afterwards.
        if (bufferPos != 0)
            ProcessMACBlock(syncVector);
        System.arraycopy(syncVector, 0, mac, offset, 8);
        ClearSync();
    }

    public void GetMAC4(byte[] mac, int offset)
    {
        if (bufferPos != 0)
            ProcessMACBlock(syncVector);
        System.arraycopy(syncVector, 0, mac, offset, 4);
        ClearSync();
    }

    public boolean CheckMAC8(byte[] mac, int offset)
    {
        // GetMAC8 resets state; OR-ing every byte difference compares all bytes before deciding.
        byte[] temp = new byte[8];
        GetMAC8(temp);
        byte result = 0;
        for (int i = 0; i < 8; ++i)
            result |= temp[i] ^ mac[offset + i];
        return result == 0;
    }

    public boolean CheckMAC4(byte[] mac, int offset)
    {
        byte[] temp = new byte[4];
        GetMAC4(temp);
        byte result = 0;
        for (int i = 0; i < 4; ++i)
            result |= temp[i] ^ mac[offset + i];
        return result == 0;
    }

    public void M1Enc(byte[] block, int size)
    {
        M1Enc(block, 0, size);
    }

    public void M1Dec(byte[] block, int size)
    {
        M1Dec(block, 0, size);
    }

    public void M2Enc(byte[] block, int size)
    {
        M2Enc(block, 0, size);
    }

    public void M2Dec(byte[] block, int size)
    {
        M2Dec(block, 0, size);
    }

    public void M3Enc(byte[] block, int size)
    {
        M3Enc(block, 0, size);
    }

    public void M3Dec(byte[] block, int size)
    {
        M3Dec(block, 0, size);
    }

    public void MAC(byte[] block, int size)
    {
        MAC(block, 0, size);
    }

    public void GetMAC8(byte[] mac)
    {
        GetMAC8(mac, 0);
    }

    public void GetMAC4(byte[] mac)
    {
        GetMAC4(mac, 0);
    }

    public boolean CheckMAC8(byte[] mac)
    {
        return CheckMAC8(mac, 0);
    }

    public boolean CheckMAC4(byte[] mac)
    {
        return CheckMAC4(mac, 0);
    }

    /**
     * Vector for the outer CFB pass of the wrap.
     */
    private static byte[] WrapIV = {74, -35, -94, 44, 121, -24, 33, 5};

    private static void ReverseBytes(byte[] b)
    {
        for (int i = 0; i < b.length / 2; ++i)
        {
            byte temp = b[i];
            b[i] = b[b.length - i - 1];
            b[b.length - i - 1] = temp;
        }
    }

    /**
     * Output is sessionKey (8 bytes), key, and a 4-byte MAC of key from a zero start. Key and MAC
     * are CFB-encrypted under sessionKey, the buffer reversed, then all of it CFB-encrypted under
     * WrapIV: 32 key bytes give 44. Sync state is left changed.
     */
    public byte[] WrapKey(byte[] sessionKey, byte[] key, int offset, int size)
    {
        byte[] result = new byte[size + 8 + 4];

        System.arraycopy(key, offset, result, 8, size);
        ClearSync();
        MAC(result, 8, size);
        GetMAC4(result, 8 + size);
        System.arraycopy(sessionKey, 0, result, 0, 8);
        SetSync(sessionKey);
        M3Enc(result, 8, size + 4);
        ReverseBytes(result);
        SetSync(WrapIV);
        M3Enc(result, 0, 8 + size + 4);

        return result;
    }

    /**
     * Reverses WrapKey; returns null for size below 12 or a failed MAC.
     */
    public byte[] UnwrapKey(byte[] key, int offset, int size)
    {
        if (size < 12)
            return null;
        byte[] temp = new byte[size];
        System.arraycopy(key, offset, temp, 0, size);
        SetSync(WrapIV);
        M3Dec(temp, 0, size);
        ReverseBytes(temp);
        // After reversal the first 8 bytes are the session key, used as the inner CFB vector.
        SetSync(temp);
        M3Dec(temp, 8, size - 8);
        ClearSync();
        MAC(temp, 8, size - 8 - 4);
        if (!CheckMAC4(temp, size - 4))
            return null;
        byte[] result = new byte[size - 8 - 4];
        System.arraycopy(temp, 8, result, 0, size - 8 - 4);
        // Zeroes the working copy once the key is copied out.
        for (int i = 0; i < size; ++i)
            temp[i] = 0;
        return result;
    }
}
