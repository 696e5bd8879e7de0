/*
 * Performs Diffie-Hellman key agreement, key generation, signing and signature checks over
 * BigInteger, and each of these operations hands off to VegaMath when its Exist flag is set.
 * Numbers travel as int arrays: GetI turns an array into a non-negative BigInteger, and SetI
 * writes one back into a fixed number of ints. SetPQA must run first, because the BigInteger paths
 * read p, q, a and qm2. Random values come from static generator state in Rnd and C, which all
 * instances share.
 */
package Vega;

import java.math.BigInteger;

public class ElGamal {

    public static final int BKeyLen = 64, WKeyLen = BKeyLen / 2, DKeyLen = WKeyLen / 2;
    /**
     * Zero means the generator has not been seeded yet.
     */
    static long Rnd = 0;
    /**
     * Ten-entry pool that GetRnd mixes; changes persist across calls and instances.
     */
    static int[] C = new int[]{-94969051, -484254891, 593166011, -645319327, 895115809,
            584817009, -549527206, -481922645, -199638242, 1494405308};
    private BigInteger p, a, q, qm2;

    /**
     * Reverses the order of the first len bytes.
     */
    static void BAtrans(byte[] B, int len) {
        byte T;
        for (int i = 0, l = len >>> 1; i < l; i++) {
            T = B[i];
            B[i] = B[len - i - 1];
            B[len - i - 1] = T;
        }
    }

    /**
     * width = (Key.length << 2) + 1
     */
    static BigInteger GetI(int[] Key) {
        int i = Key.length;
        // The extra byte becomes the most significant one after reversal, and being zero it keeps
        // the BigInteger non-negative.
        byte[] T = new byte[(i << 2) + 1];
        T[T.length - 1] = 0;
        TConv.I2B(T, 0, Key, i);
        BAtrans(T, T.length);
        return new BigInteger(T);
    }

    static void SetI(BigInteger B, int[] I, int i) {
        byte[] T = B.toByteArray();
        // li counts whole ints and lb the leftover bytes; for example, 6 bytes give li = 1 and lb
        // = 2.
        int l = T.length, li = l >>> 2, lb = l & 3;
        // Values longer than i ints are truncated to the first i.
        if (li > i)
            li = i;
        BAtrans(T, l);
        TConv.B2I(I, li, T, 0);
        if (li < i) {
            I[li] = 0;
            // Leftover bytes are packed into one more int with the last byte highest, so with 6
            // bytes T[5] and then T[4] fill I[1].
            for (int l2 = l - 1; lb > 0; lb--) {
                I[li] <<= 8;
                I[li] |= (int) T[l2--] & 0xFF;
            }
            li++;
            for (; li < i; li++)
                I[li] = 0;
        }
    }

    protected void SetPQA(int[] d_p, int[] d_q, int[] d_a) {
        if (VegaMath.Exist) {
            VegaMath.SetPQA(d_p, d_q, d_a);
            return;
        }
        p = GetI(d_p);
        q = GetI(d_q);
        a = GetI(d_a);
        // Check raises to q - 2 to invert modulo q, which holds when q is prime.
        qm2 = q.subtract(BigInteger.valueOf(2));
    }

    private int GetRndInt() {
        if (Rnd == 0)
            Rnd = VtDt.Timer();
        // A linear congruential step modulo 2^64; the result is bits 16 to 47 of the new state.
        Rnd = Rnd * 97476333615194573L + 1;
        return (int) (Rnd >> 16);
    }

    protected void GetRnd(int[] I, int i) {
        int j = 0, j2;
        for (int i2 = 0; i2 < i; i2++, j++) {
            // Output word i2 comes from pool entry i2 mod 10.
            if (j == 10)
                j = 0;
            j2 = GetRndInt();
            C[j] ^= j2;
            I[i2] = C[j];
        }
    }

    /**
     * Calculate K = (KS ^ KR)%p.
     */
    protected int[] GetDHkey(int[] KS, int[] KR) {
        int[] key = new int[8];

        if (VegaMath.Exist) {
            VegaMath.GetDHkey(key, KS, KR);
        } else {
            BigInteger T = GetI(KS), Key = GetI(KR);

            T = T.modPow(Key, p);
            SetI(T, key, 8);
        }
        return key;
    }

    protected void GetPQA(int[] d_p, int[] d_q, int[] d_a) {
        SetI(p, d_p, 16);
        SetI(a, d_a, 16);
        SetI(q, d_q, 8);
    }

    protected void Gen(int[] Key, int[] Sign) {
        BigInteger T;

        if (VegaMath.Exist) {
            VegaMath.Gen(Key, Sign);
            return;
        }
        T = GetI(Key);
        // A key that reduces to zero becomes 1, so the public value is never a^0.
        if ((T = T.mod(q)).signum() == 0)
            T = BigInteger.valueOf(1);
        SetI(T, Key, 8);
        T = a.modPow(T, p);
        SetI(T, Sign, 16);
    }

    protected void Sign(int[] r, int[] s, int[] I, int[] Key) {
        BigInteger T, T2, T3, l;
        int[] Buf;

        if (VegaMath.Exist) {
            VegaMath.Sign(r, s, I, Key);
            return;
        }
        T = GetI(I);
        // Only this test uses the reduced value; T itself stays unreduced unless it is replaced by
        // 1.
        if (T.mod(q).signum() == 0)
            T = BigInteger.valueOf(1);
        for (; ; ) {
            Buf = new int[8];
            GetRnd(Buf, 8);
            l = GetI(Buf).mod(q);
            // r = (a^l mod p) mod q, and a zero r retries with a fresh l.
            T2 = a.modPow(l, p).mod(q);
            if (T2.signum() == 0)
                continue;
            // s = (Key*r + T*l) mod q, and a zero s also restarts.
            T3 = GetI(Key).multiply(T2).add(T.multiply(l));
            if ((T3 = T3.mod(q)).signum() == 0)
                continue;
            break;
        }
        SetI(T2, r, 8);
        SetI(T3, s, 8);
    }

    /**
     * Returns -1 if r or s is not in [1, q).<br>
     * Otherwise returns r.compareTo(v), where v is recomputed from s, I and Key,
     * so 0 means the signature matches.
     */
    protected int Check(int[] r, int[] s, int[] I, int[] Key) {
        BigInteger T, T2, T3, Tr, Ts;

        if (VegaMath.Exist)
            return VegaMath.Check(r, s, I, Key);
        Tr = GetI(r);
        Ts = GetI(s);
        if (Tr.signum() == 0 || Tr.compareTo(q) >= 0 || Ts.signum() == 0 ||
                Ts.compareTo(q) >= 0)
            return -1;
        T = GetI(I);
        if (T.mod(q).signum() == 0)
            T = BigInteger.valueOf(1);
        // w = T^(q-2) mod q, the inverse of T modulo q.
        T = T.modPow(qm2, q);
        T2 = a.modPow(Ts.multiply(T).mod(q), p);
        T3 = q.subtract(Tr).multiply(T).mod(q);
        // v = (a^(s*w) * Key^((q-r)*w) mod p) mod q, compared against r below.
        T2 = T2.multiply(GetI(Key).modPow(T3, p));
        T2 = T2.mod(p).mod(q);
        return Tr.compareTo(T2);
    }

}
