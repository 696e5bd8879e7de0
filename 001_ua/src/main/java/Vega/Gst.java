/*
 * Encrypts and decrypts 64-bit blocks, held as two ints, in 32 Feistel rounds, offering single
 * blocks, counter-mode gamma and CFB over byte arrays. When VegaMath.Exist is true every operation
 * goes to VegaMath with the working array WA; otherwise the Java path uses Key, the table Mix and
 * the two-word sync state Sinh. Init must run before any other call, and the counter and CFB modes
 * carry Sinh from block to block, so blocks must be processed in stream order.
 */
package Vega;

/**
 * GOST 28147-89 block cipher.
 */
public class Gst {

    protected int[] WA;
    /**
     * Key holds eight 32-bit round keys; Sinh is the running sync value used by the counter and
     * CFB modes.
     */
    private int[] Key, Sinh;
    /**
     * Set by Init so that the first counter-mode call encrypts Sinh once before stepping it.
     */
    private boolean Run1st;
    private MixTab Mix;

    /**
     * Should call Init() before use the class.
     */
    private void Allc() {
        WA = new int[12];
        Key = new int[8];
        Sinh = new int[2];
    }

    protected Gst() {
        Allc();
    }

    protected Gst(int[] UserKey, MixTab TBox) {
        Allc();
        Init(UserKey, TBox);
    }

    protected Gst(int[] UserKey, int[] SynBase, MixTab TBox) {
        Allc();
        Init(UserKey, SynBase, TBox);
    }

    /**
     * Change the encryption key.
     */
    protected void Init(int[] UserKey, MixTab TBox) {
        if (VegaMath.Exist) {
            VegaMath.GstInit(WA, UserKey, -1);
            return;
        } else {
            Run1st = true;
            Mix = TBox;
            TConv.I2I(Key, UserKey, 8);
        }
    }

    protected void Init(int[] UserKey, int[] SynBase, MixTab TBox) {
        if (VegaMath.Exist) {
            VegaMath.GstInitS(WA, UserKey, SynBase, -1);
            return;
        } else {
            Run1st = true;
            Mix = TBox;
            TConv.I2I(Key, UserKey, 8);
            Sinh[0] = SynBase[0];
            Sinh[1] = SynBase[1];
        }
    }

    /**
     * Round function: adds round key i to the word mod 2^32 and passes each of its four bytes
     * through row i0 of Mix.T, where & 0xFF turns byte -1 into index 255. It then rotates the
     * result left by 11.
     */
    private int Step0(int[] I, int Ptr, int i) {
        byte[] B;

        B = TConv.I2B(Key[i] + I[Ptr]);
        for (int i0 = 0; i0 < 4; i0++)
            B[i0] = Mix.T[i0][B[i0] & 0xFF];
        return TConv.RCL(TConv.B2I(B), 11);
    }

    /**
     * One round: the left word becomes right XOR F(left), and the old left moves to the right.
     */
    private void Step(int[] I, int Ptr, int i) {
        int T = I[Ptr];

        I[Ptr] = I[Ptr + 1] ^ Step0(I, Ptr, i);
        I[Ptr + 1] = T;
    }

    /**
     * Encrypts the block I[Ptr], I[Ptr + 1] in place.
     */
    protected void GstAI(int[] I, int Ptr) {
        if (VegaMath.Exist) {
            VegaMath.GstAI(WA, I, Ptr);
            return;
        }
        // 31 swapping rounds use keys 0..7 three times, then 7..1. The 32nd round, with key 0,
        // XORs into the right word without swapping, so no final swap is needed.
        Step(I, Ptr, 0);
        Step(I, Ptr, 1);
        Step(I, Ptr, 2);
        Step(I, Ptr, 3);
        Step(I, Ptr, 4);
        Step(I, Ptr, 5);
        Step(I, Ptr, 6);
        Step(I, Ptr, 7);
        Step(I, Ptr, 0);
        Step(I, Ptr, 1);
        Step(I, Ptr, 2);
        Step(I, Ptr, 3);
        Step(I, Ptr, 4);
        Step(I, Ptr, 5);
        Step(I, Ptr, 6);
        Step(I, Ptr, 7);
        Step(I, Ptr, 0);
        Step(I, Ptr, 1);
        Step(I, Ptr, 2);
        Step(I, Ptr, 3);
        Step(I, Ptr, 4);
        Step(I, Ptr, 5);
        Step(I, Ptr, 6);
        Step(I, Ptr, 7);
        Step(I, Ptr, 7);
        Step(I, Ptr, 6);
        Step(I, Ptr, 5);
        Step(I, Ptr, 4);
        Step(I, Ptr, 3);
        Step(I, Ptr, 2);
        Step(I, Ptr, 1);
        I[Ptr + 1] ^= Step0(I, Ptr, 0);
    }

    /**
     * GOST encryption use it.
     */
    protected void GstA(byte[] B, int Ptr) {
        int[] I;

        if (VegaMath.Exist) {
            VegaMath.GstA(WA, B, Ptr);
            return;
        }
        // Packs the eight bytes at Ptr into two ints, encrypts them and writes them back over the
        // same bytes.
        I = TConv.B2I(2, B, Ptr);
        GstAI(I, 0);
        TConv.I2B(B, Ptr, I, 2);
    }

    /**
     * Decrypts the block I[Ptr], I[Ptr + 1] in place.
     */
    protected void GstADI(int[] I, int Ptr) {
        if (VegaMath.Exist) {
            VegaMath.GstADI(WA, I, Ptr);
            return;
        }
        // Same rounds with the key order reversed: 0..7 once, then 7..0 three times, the last
        // round again without a swap.
        Step(I, Ptr, 0);
        Step(I, Ptr, 1);
        Step(I, Ptr, 2);
        Step(I, Ptr, 3);
        Step(I, Ptr, 4);
        Step(I, Ptr, 5);
        Step(I, Ptr, 6);
        Step(I, Ptr, 7);
        Step(I, Ptr, 7);
        Step(I, Ptr, 6);
        Step(I, Ptr, 5);
        Step(I, Ptr, 4);
        Step(I, Ptr, 3);
        Step(I, Ptr, 2);
        Step(I, Ptr, 1);
        Step(I, Ptr, 0);
        Step(I, Ptr, 7);
        Step(I, Ptr, 6);
        Step(I, Ptr, 5);
        Step(I, Ptr, 4);
        Step(I, Ptr, 3);
        Step(I, Ptr, 2);
        Step(I, Ptr, 1);
        Step(I, Ptr, 0);
        Step(I, Ptr, 7);
        Step(I, Ptr, 6);
        Step(I, Ptr, 5);
        Step(I, Ptr, 4);
        Step(I, Ptr, 3);
        Step(I, Ptr, 2);
        Step(I, Ptr, 1);
        I[Ptr + 1] ^= Step0(I, Ptr, 0);
    }

    /**
     * GOST decryption use it.
     */
    protected void GstAD(byte[] B, int Ptr) {
        int[] I;

        if (VegaMath.Exist) {
            VegaMath.GstAD(WA, B, Ptr);
            return;
        }
        I = TConv.B2I(2, B, Ptr);
        GstADI(I, 0);
        TConv.I2B(B, Ptr, I, 2);
    }

    /**
     * Counter mode gamma, XORed onto the block.<br>
     * The Synchronous code must be specified.
     */
    protected void GstB0(byte[] B, int Ptr) {
        int[] I;

        if (VegaMath.Exist) {
            VegaMath.GstB0(WA, B, Ptr);
            return;
        }
        I = TConv.B2I(2, B, Ptr);
        // The first call replaces Sinh with its encryption, which becomes the starting counter.
        if (Run1st) {
            Run1st = false;
            GstAI(Sinh, 0);
        }
        // Steps both counter words. If Sinh[1] lands strictly between 0 and the constant, one more
        // is added; for example 0xFFFFFFFF + 0x01010101 gives 0x01010100, then 0x01010101.
        Sinh[0] += 0x01010104;
        Sinh[1] += 0x01010101;
        if (Sinh[1] > 0 && Sinh[1] < 0x01010101)
            Sinh[1] += 1;
        // Sinh is encrypted in place, so the next call steps the encrypted value.
        GstAI(Sinh, 0);
        I[0] ^= Sinh[0];
        I[1] ^= Sinh[1];
        TConv.I2B(B, Ptr, I, 2);
    }

    /**
     * Counter mode gamma, XORed onto the block; the counter itself is not encrypted.<br>
     * The Synchronous code must be specified.
     */
    protected void GstB1(byte[] B, int Ptr) {
        int[] I, T;

        if (VegaMath.Exist) {
            VegaMath.GstB1(WA, B, Ptr);
            return;
        }
        I = TConv.B2I(2, B, Ptr);
        T = new int[2];
        if (Run1st) {
            Run1st = false;
            GstAI(Sinh, 0);
        }
        Sinh[0] += 0x01010101;
        Sinh[1] += 0x01010104;
        if (Sinh[1] > 0 && Sinh[1] < 0x01010104)
            Sinh[1] += 1;
        // The counter is copied into T before encrypting, so Sinh keeps the plain counter. For
        // example Sinh[1] = 0xFFFFFFFF becomes 0x01010103, then 0x01010104.
        T[0] = Sinh[0];
        T[1] = Sinh[1];
        GstAI(T, 0);
        I[0] ^= T[0];
        I[1] ^= T[1];
        TConv.I2B(B, Ptr, I, 2);
    }

    /**
     * Decryption applies the same XOR gamma, so it must start from the same sync value and take
     * the blocks in the same order.
     */
    protected void GstBD0(byte[] B, int Ptr) {
        GstB0(B, Ptr);
    }

    protected void GstBD1(byte[] B, int Ptr) {
        GstB1(B, Ptr);
    }

    /**
     * CFB encryption of one block.
     * The Synchronous code must be specified.
     */
    protected void GstC(byte[] B, int Ptr) {
        int[] I;

        if (VegaMath.Exist) {
            VegaMath.GstC(WA, B, Ptr);
            return;
        }
        I = TConv.B2I(2, B, Ptr);
        GstAI(Sinh, 0);
        // Each ciphertext word goes both to the output and to Sinh, which feeds the next block.
        I[0] = Sinh[0] ^= I[0];
        I[1] = Sinh[1] ^= I[1];
        TConv.I2B(B, Ptr, I, 2);
    }

    /**
     * CFB decryption of one block.
     * The Synchronous code must be specified.
     */
    protected void GstCD(byte[] B, int Ptr) {
        int I0, I1;
        int[] I;

        if (VegaMath.Exist) {
            VegaMath.GstCD(WA, B, Ptr);
            return;
        }
        I = TConv.B2I(2, B, Ptr);
        GstAI(Sinh, 0);
        // The incoming ciphertext is saved before the XOR because it, not the plaintext, must
        // become the next Sinh.
        I0 = I[0];
        I[0] ^= Sinh[0];
        Sinh[0] = I0;
        I1 = I[1];
        I[1] ^= Sinh[1];
        Sinh[1] = I1;
        TConv.I2B(B, Ptr, I, 2);
    }
}
