/*
 * Hashes a byte stream into a 256-bit value kept in H, using Gst encryption under keys derived
 * from each 32-byte block. Step collects bytes in BUF and compresses full blocks with Step0, while
 * ADDX keeps a bit count in L and a 256-bit sum of blocks in S. Get pads the last block with
 * zeros, compresses it, then L and S, and copies H out. Init or a constructor must run first; with
 * VegaMath present the state lives in WA instead.
 */
package Vega;

public class HashGst {

    /**
     * XORed into U before the third key is derived in Step0.
     */
    final static int[] C2 = new int[]{0xFF00FF00, 0xFF00FF00, 0x00FF00FF, 0x00FF00FF,
            0x00FFFF00, 0xFF0000FF, 0x000000FF, 0xFF00FFFF};
    private int[] WA, H, S, L;
    private int G_Ptr;
    private byte[] BUF;
    private MixTab MT;

    private void Allc() {
        WA = new int[77];
        H = new int[8];
        S = new int[8];
        L = new int[8];
        BUF = new byte[8 << 2];
    }

    protected HashGst() {
        Allc();
    }

    protected HashGst(int[] SynBase, MixTab TBox) {
        Allc();
        Init(SynBase, TBox);
    }

    protected HashGst(int[] UserKey, int[] SynBase, byte[] D, int Ptr, int p_len, MixTab TBox) {
        Allc();
        Init(SynBase, TBox);
        Step(D, Ptr, p_len);
        Get(UserKey);
    }

    /**
     * Initialize the data.
     */
    protected void Init(int[] SynBase, MixTab TBox) {
        if (VegaMath.Exist) {
            VegaMath.HGstInit(WA, SynBase);
            return;
        }
        for (int i = 0; i < 8; i++) {
            L[i] = S[i] = 0;
            H[i] = SynBase[i];
        }
        G_Ptr = 0;
        MT = TBox;
    }

    /**
     * Copy from other data.
     */
    protected void Copy(HashGst Other) {
        G_Ptr = Other.G_Ptr;
        MT = Other.MT;
        TConv.I2I(WA, Other.WA, 77);
        TConv.I2I(H, Other.H, 8);
        TConv.I2I(S, Other.S, 8);
        TConv.I2I(L, Other.L, 8);
        TConv.B2B(BUF, 0, Other.BUF, 0, 32);
    }

    private void MOV8(int[] T, int[] H) {
        for (int i = 0; i < 8; i++)
            T[i] = H[i];
    }

    private void XOR8(int[] T, int[] H) {
        for (int i = 0; i < 8; i++)
            T[i] ^= H[i];
    }

    /**
     * Adds G_Ptr*8 bits to L, carrying when L[0] ends nonnegative but below t (0xFFFFFFF8 + 256 =
     * 248); i = 9 ends the carry loop. S then gains the buffered block as a 256-bit sum, and the
     * final carry is dropped.
     */
    private void ADDX() {
        int[] BUFx = TConv.B2I(8, BUF, 0);

        if (G_Ptr > 0) {
            int t = G_Ptr << 3;

            L[0] += t;
            if (L[0] >= 0 && L[0] < t)
                for (int i = 1; i < 8; i++)
                    if (++L[i] != 0)
                        i = 9;
        }
        long x = 0;
        for (int i = 0; i < 8; ++i) {
            long y = S[i] & 0xFFFFFFFFL;
            x += y + (BUFx[i] & 0xFFFFFFFFL);
            S[i] = (int) (x & 0xFFFFFFFFL);
            x >>>= 32;
        }
    }

    /**
     * Shifts the eight words down by one 64-bit quarter and fills the top quarter with the XOR of
     * the first two quarters.
     */
    private void OPERA(int[] S) {
        int S0 = S[0], S1 = S[1];

        S0 ^= S[2];
        S1 ^= S[3];
        for (int i = 0; i < 6; i++)
            S[i] = S[i + 2];
        S[6] = S0;
        S[7] = S1;
    }

    /**
     * Moves five bytes one step around the cycle a, b, dx, c, d, with S[d] going to a.
     */
    private void DXCH(byte[] S, int a, int b, int dx, int c, int d) {
        byte x;

        x = S[d];
        S[d] = S[c];
        S[c] = S[dx];
        S[dx] = S[b];
        S[b] = S[a];
        S[a] = x;
    }

    /**
     * Six five-byte cycles permute 30 of the 32 bytes; bytes 0 and 31 stay in place.
     */
    private void OPERP(int[] T) {
        byte[] XY = TConv.I2B(T, 8);

        DXCH(XY, 1, 4, 16, 2, 8);
        DXCH(XY, 3, 12, 17, 6, 24);
        DXCH(XY, 5, 20, 18, 10, 9);
        DXCH(XY, 7, 28, 19, 14, 25);
        DXCH(XY, 11, 13, 21, 22, 26);
        DXCH(XY, 15, 29, 23, 30, 27);
        TConv.B2I(T, 8, XY, 0);
    }

    /**
     * Shifts the 16 two-byte words down one place; the new last word is the XOR of words 0, 1, 2,
     * 3, 12 and 15.
     */
    private void OPERKSI(int[] T) {
        byte[] XY = TConv.I2B(T, 8);

        byte y0 = (byte) (XY[0] ^ XY[2] ^ XY[4] ^ XY[6] ^ XY[24] ^ XY[30]);
        byte y1 = (byte) (XY[1] ^ XY[3] ^ XY[5] ^ XY[7] ^ XY[25] ^ XY[31]);
        for (int i = 0; i < 30; i++)
            XY[i] = XY[i + 2];
        XY[30] = y0;
        XY[31] = y1;
        TConv.B2I(T, 8, XY, 0);
    }

    private void Step0(int[] M) {
        int[] U, V, W, K;
        Gst G;

        U = new int[8];
        V = new int[8];
        W = new int[8];
        K = new int[8];
        G = new Gst();
        // Four keys are derived from U (a copy of H) and V (the block), each permuted by OPERP.
        // Each key encrypts one 64-bit quarter of K, at offsets 0, 2, 4 and 6.
        MOV8(K, H);
        MOV8(V, M);
        MOV8(U, H);
        MOV8(W, U);
        XOR8(W, V);
        OPERP(W);
        G.Init(W, MT);
        G.GstAI(K, 0);
        OPERA(U);
        OPERA(V);
        OPERA(V);
        MOV8(W, U);
        XOR8(W, V);
        OPERP(W);
        G.Init(W, MT);
        G.GstAI(K, 2);
        OPERA(U);
        XOR8(U, C2);
        OPERA(V);
        OPERA(V);
        MOV8(W, U);
        XOR8(W, V);
        OPERP(W);
        G.Init(W, MT);
        G.GstAI(K, 4);
        OPERA(U);
        OPERA(V);
        OPERA(V);
        MOV8(W, U);
        XOR8(W, V);
        OPERP(W);
        G.Init(W, MT);
        G.GstAI(K, 6);
        // Mixes the encrypted state with the block and the old H through 12, 1 and 61 OPERKSI
        // shifts before it becomes the new H.
        for (int i = 0; i < 12; i++)
            OPERKSI(K);
        XOR8(K, M);
        OPERKSI(K);
        XOR8(K, H);
        for (int i = 0; i < 61; i++)
            OPERKSI(K);
        MOV8(H, K);
    }

    /**
     * Feeds bytes into the hash; every full 32-byte block is compressed by Step0().
     */
    protected void Step(byte[] D, int Ptr, int p_Len) {
        int[] BUFx;

        if (VegaMath.Exist) {
            VegaMath.HGstStep(WA, D, Ptr, p_Len);
            return;
        }
        for (int i = 0; i < p_Len; i++) {
            // A full buffer is compressed only when another byte arrives, so a final complete
            // block is left for Get. BUFx is taken before ADDX.
            if (G_Ptr == 32) {
                BUFx = TConv.B2I(8, BUF, 0);
                ADDX();
                Step0(BUFx);
                G_Ptr = 0;
            }
            BUF[G_Ptr] = D[i + Ptr];
            G_Ptr++;
        }
    }

    /**
     * Finishes the hash and writes it to O[].
     */
    protected void Get(int[] O) {
        if (VegaMath.Exist) {
            VegaMath.HGstGet(WA, O);
            return;
        }
        // With nothing buffered, an all-zero block is compressed and L gains nothing, since ADDX
        // adds bits only when G_Ptr is positive.
        for (int i = G_Ptr; i < 32; ++i)
            BUF[i] = 0;
        int[] BUFx = TConv.B2I(8, BUF, 0);
        ADDX();
        Step0(BUFx);
        Step0(L);
        Step0(S);
        MOV8(O, H);
    }
}
