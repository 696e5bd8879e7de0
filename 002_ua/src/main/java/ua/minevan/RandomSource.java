/*
 * Converts elliptic-curve data between forms. compactPoint and toPointBytes repack public-key
 * bytes between a 66-byte tagged form and a 64-byte nibble-interleaved form. encodeParams writes
 * DER curve parameters plus a key, using a named-curve OID when findStandardFieldSize confirms the
 * curve is standard and otherwise the full field, coefficients, order and compressed base point.
 * decodeParams reads both layouts and returns the curve and key. fillRandom draws bytes from one
 * lazily created generator that all callers share under the class lock.
 */
package ua.minevan;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.util.Arrays;

import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;

import ua.jalnedex.author.cryptolib.EcPoint;
import ua.jalnedex.author.cryptolib.Ecc4145;
import ua.jalnedex.author.cryptolib.Prng4145A;
import ua.jalnedex.author.cryptolib.StdCurves;

/**
 * ASN coder-decoder
 */
final class RandomSource {

    /**
     * Created on first use inside the synchronized fillRandom, the only method that touches it.
     */
    private static Prng4145A prng = null;

    private RandomSource() { }

    /**
     * Compact a point on an elliptic curve
     *
     * @param point a public key, encoded into bytes
     * @return a public key in byte form, compressed to 64 bytes
     */
    static byte[] compactPoint(byte[] point) {
        byte[] res = new byte[64];
        int kof, i, j;

        // A 66-byte input is a tag byte 4, one more header byte, and 64 key bytes at indexes
        // 2..65.
        if (point.length == 66) {
            if (point[0] != 4) {
                return null;
            }
            for (i = 0; i < 64; i++) {
                // Each pair of output bytes takes nibbles from two input bytes 8 apart. For i=0,
                // kof=2, so res[0] gets the high nibbles of point[2] and point[10] and res[1]
                // their low nibbles. For i=16, kof=18 pairs point[18] with point[26]; for i=62,
                // kof=57 pairs point[57] with point[65].
                kof = (i & 0xF0) + ((i >> 1) & 7) + 2;
                // i also advances inside the body, so each pass writes two output bytes. The mask
                // after >>4 drops sign-extended bits.
                res[i++] = (byte)(((point[kof] >> 4) & 0xF) | (point[kof + 8] & 0xF0));
                res[i] = (byte)((point[kof] & 0xF) | (point[kof + 8] << 4));
            }

        } else if (point.length == 131) {
            // A 131-byte input skips three header bytes and reads bytes 3..130 as four blocks of
            // 32.
            if (point[0] != 4) {
                return null;
            }
            for (i = 0; i < 4; i++) {
                for (j = 0; j < 16; j++) {
                    // Byte j of block i adds the first half's byte j to the second half's byte j
                    // shifted left by four. For i=0 and j=0 this gives point[3] + (point[19] <<
                    // 4).
                    res[i * 16 + j] = (byte) (point[3 + j + 32 * i] + (point[3 + j + 16 * (2 * i + 1)] << 4));
                }
            }

        } else {
            // Any other length, or a first byte other than 4, returns null instead of throwing.
            return null;
        }

        return res;
    }

    /**
     * Convert point
     *
     * @param point a byte form of a compact public key
     * @return byte form of a public key
     */
    static byte[] toPointBytes(byte[] point) {
        byte[] res = new byte[66];

        for (int i = 0, kof; i < 64; ) {
            // Undoes compactPoint's 66-byte layout. i runs over 0..7, 16..23, 32..39 and 48..55,
            // and each pass splits point[kof] and point[kof+1] into res[i+2] and res[i+10]. For
            // i=0, res[2] and res[10] get back the bytes that compactPoint read at indexes 2 and
            // 10.
            kof = (i & 0xF0) + (i & 7) * 2;
            res[i + 2] = (byte)(((point[kof] & 0xF) << 4) | (point[kof + 1] & 0xF));
            res[i + 10] = (byte)((point[kof] & 0xF0) | ((point[kof + 1] >> 4) & 0xF));
            // After every eighth index, i jumps 8 to skip the range already filled through
            // res[i+10].
            if ((++i & 7) == 0) {
                i += 8;
            }
        }

        // Header bytes 4 and 64 let the result pass compactPoint's length and tag checks.
        res[0] = 4;
        res[1] = 64;

        return res;
    }

    /**
     * Generating random array of bytes
     *
     * @param randomArr a byte array into which random bytes are written
     * @param offset    offset in array randomArr
     * @param len       maximum number of bytes written
     */
    static synchronized void fillRandom(byte[] randomArr, int offset, int len) {
        if (prng == null) {
            prng = new Prng4145A();
        }

        if (len > 0) {
            // A whole-array request fills the array in place, while a partial range goes through a
            // temporary buffer that is zeroed afterwards. A len of zero or less does nothing, and
            // a range past the end makes arraycopy throw IndexOutOfBoundsException.
            if ((offset == 0) && (len == randomArr.length)) {
                prng.nextBytes(randomArr);
            } else {
                byte[] tmp = new byte[len];
                prng.nextBytes(tmp);
                System.arraycopy(tmp, 0, randomArr, offset, len);
                Arrays.fill(tmp, (byte) 0);
            }
        }
    }

    /**
     * Check base point for belonging to standard curve
     *
     * @param ec curve
     * @return the field length for the specified curve, or 0 if the base point is not standard
     */
    static int findStandardFieldSize(Ecc4145 ec) {
        // The first base-field entry is the field degree; it is used both for the lookup and as
        // the return value.
        int m = ec.GetBaseField()[0];

        EcPoint point_ec = StdCurves.GetStandardBasePoint(m, false);
        if (point_ec == null) {
            return 0;
        }
        // A standard degree with a different base point still returns 0, so such a curve is
        // encoded in full.
        if (!ec.GetBasePoint().equals(point_ec)) {
            return 0;
        }

        return m;
    }

    /**
     * Param encoding to ASN.1
     *
     * @param curve  curve
     * @param pubkey key
     * @return encoded data
     * @throws IOException
     */
    static byte[] encodeParams(Ecc4145 curve, byte[] pubkey) throws IOException {
        int tag = 0;
        Ecc4145 ec;

        if (curve == null) {
            // With no curve, the default size becomes the tag directly, without calling
            // findStandardFieldSize.
            tag = Consts.curveSize;
            // default curve

            ec = new Ecc4145(SeededPrng.getInstance());
            ec.SetStdCurve(Consts.curveSize, false);
            ec.SetStdBasePoint();
        } else {
            // A check to find out if the curve's standard for encoding
            ec = curve;
            tag = findStandardFieldSize(ec);
        }

        byte[] encarr = null;
        DerOutputStream cnt = null;

        // The named form is SEQUENCE { curve OID, OCTET STRING key }, and decodeParams maps each
        // OID back to the same size.
        if (tag > 0) {
            // Coding in the form of ObjectIdent
            cnt = new DerOutputStream();
            switch (tag) {
                case 163: {
                    cnt.putOID(ObjectIdentifier.of(Consts.strStdOidCurve163));
                    break;
                }
                case 167: {
                    cnt.putOID(ObjectIdentifier.of(Consts.strStdOidCurve167));
                    break;
                }
                case 173: {
                    cnt.putOID(ObjectIdentifier.of(Consts.strStdOidCurve173));
                    break;
                }
                case 179: {
                    cnt.putOID(ObjectIdentifier.of(Consts.strStdOidCurve179));
                    break;
                }
                case 191: {
                    cnt.putOID(ObjectIdentifier.of(Consts.strStdOidCurve191));
                    break;
                }
                case 233: {
                    cnt.putOID(ObjectIdentifier.of(Consts.strStdOidCurve233));
                    break;
                }
                case 257: {
                    cnt.putOID(ObjectIdentifier.of(Consts.strStdOidCurve257));
                    break;
                }
                case 307: {
                    cnt.putOID(ObjectIdentifier.of(Consts.strStdOidCurve307));
                    break;
                }
                case 367: {
                    cnt.putOID(ObjectIdentifier.of(Consts.strStdOidCurve367));
                    break;
                }
                case 431: {
                    cnt.putOID(ObjectIdentifier.of(Consts.strStdOidCurve431));
                    break;
                }
            }
            // A null pubkey falls back to Consts.keyBytesA, the same default that decodeParams
            // supplies when the key is absent.
            if (pubkey == null) {
                cnt.putOctetString(DSTU4145PublicKey.UzCrlToCert(Consts.keyBytesA));
            } else {
                cnt.putOctetString(DSTU4145PublicKey.UzCrlToCert(pubkey));
            }
        } else {
            // Coding fully defined curve
            DerOutputStream cnt1 = new DerOutputStream();
            cnt1.putInteger(ec.GetBaseField()[0]);
            // Base-field entries 2 and 3 both being zero marks a trinomial with a single reduction
            // exponent.
            if ((ec.GetBaseField()[2] == 0) && (ec.GetBaseField()[3] == 0)) {
                cnt1.putInteger(ec.GetBaseField()[1]);
            } else {
                // pentanome
                DerOutputStream cnt2 = new DerOutputStream();
                // Written highest index first; decodeParams reads them back as c, b, a in that
                // same order.
                cnt2.putInteger(ec.GetBaseField()[3]);
                cnt2.putInteger(ec.GetBaseField()[2]);
                cnt2.putInteger(ec.GetBaseField()[1]);
                cnt1.write((byte) 0x30, cnt2);
            }
            cnt = new DerOutputStream();
            cnt.write((byte) 0x30, cnt1);
            // The coefficient A
            cnt.putInteger((int) ec.GetCurve()[0]);
            // The coefficient B
            byte[] m = ec.toByteArray((int[]) ec.GetCurve()[1]);
            // Byte arrays pass through Consts.ByteReverse before encoding, and decodeParams makes
            // the same call before fromByteArrayEl.
            Consts.ByteReverse(m, m.length);
            cnt.putOctetString(m);
            // The order of the base point
            cnt.putInteger((BigInteger) ec.GetCurve()[2]);
            // The compressed base point
            m = ec.toByteArray(ec.ShrinkPoint(ec.GetBasePoint()));
            Consts.ByteReverse(m, m.length);
            cnt.putOctetString(m);

            cnt1 = new DerOutputStream();
            cnt1.write((byte) 0x30, cnt);
            if (pubkey == null) {
                cnt1.putOctetString(DSTU4145PublicKey.UzCrlToCert(Consts.keyBytesA));
            } else {
                cnt1.putOctetString(DSTU4145PublicKey.UzCrlToCert(pubkey));
            }
            cnt = cnt1;
        }

        DerOutputStream cnt1 = new DerOutputStream();
        cnt1.write((byte) 0x30, cnt);
        encarr = cnt1.toByteArray();
        return encarr;
    }

    /**
     * Decode param from given structure
     *
     * @param encParams input parameters
     * @return curve
     * @throws InvalidAlgorithmParameterException
     */
    static Object[] decodeParams(byte[] encParams) throws InvalidAlgorithmParameterException {
        byte[] pubkey = null;
        Ecc4145 ec = null;

        byte[] buf = encParams;
        int tag = 0;
        try {
            DerInputStream d_in = new DerInputStream(buf);
            DerValue val[] = d_in.getSequence(3);

            // The first element selects the form: an OID for a named curve or a SEQUENCE for a
            // full one. Anything else gives error 14.
            if (val[0].tag == DerValue.tag_ObjectId) {
                // If the encoded ObjectIdent
                ObjectIdentifier oid = val[0].getOID();
                if (Consts.strStdOidCurve163.equals(oid.toString())) {
                    tag = 163;
                } else if (Consts.strStdOidCurve167.equals(oid.toString())) {
                    tag = 167;
                } else if (Consts.strStdOidCurve173.equals(oid.toString())) {
                    tag = 173;
                } else if (Consts.strStdOidCurve179.equals(oid.toString())) {
                    tag = 179;
                } else if (Consts.strStdOidCurve191.equals(oid.toString())) {
                    tag = 191;
                } else if (Consts.strStdOidCurve233.equals(oid.toString())) {
                    tag = 233;
                } else if (Consts.strStdOidCurve257.equals(oid.toString())) {
                    tag = 257;
                } else if (Consts.strStdOidCurve307.equals(oid.toString())) {
                    tag = 307;
                } else if (Consts.strStdOidCurve367.equals(oid.toString())) {
                    tag = 367;
                } else if (Consts.strStdOidCurve431.equals(oid.toString())) {
                    tag = 431;
                } else {
                    // An OID outside the ten known curves is rejected with error 10.
                    throw new InvalidAlgorithmParameterException(Consts.GetMsgError(10));
                }

                ec = new Ecc4145(SeededPrng.getInstance());
                ec.SetStdCurve(tag, false);
                ec.SetStdBasePoint();

            } else if (val[0].tag == DerValue.tag_Sequence) {

                // The full form is read twice: first the field sub-sequence for the degree and
                // exponents, then the outer sequence again from its start for A, B, n and the base
                // point.
                DerInputStream d_in1 = new DerInputStream(val[0].getDataBytes());
                DerValue val1 = d_in1.getDerValue();

                d_in1 = new DerInputStream(val1.getDataBytes());
                int n = (int) (int) d_in1.getInteger();
                val1 = d_in1.getDerValue();
                int a, b, c;
                // An INTEGER after the degree means a trinomial, with b and c set to zero.
                if (val1.tag == DerValue.tag_Integer) {
                    // Trinomial
                    a = (int) val1.getInteger();
                    b = 0;
                    c = 0;
                } else {
                    // pentanome
                    DerInputStream d_in2 = new DerInputStream(val1.getDataBytes());
                    c = (int) d_in2.getInteger();
                    b = (int) d_in2.getInteger();
                    a = (int) d_in2.getInteger();
                }

                d_in1 = new DerInputStream(val[0].getDataBytes());
                val1 = d_in1.getDerValue();
                // tag is reused here to hold coefficient A.
                tag = (int) d_in1.getInteger();
                byte[] a1 = d_in1.getOctetString();
                BigInteger N = (BigInteger) d_in1.getBigInteger();
                byte[] Y1 = d_in1.getOctetString();
                ec = new Ecc4145(SeededPrng.getInstance());

                // A base field that the curve object rejects is reported as error 10.
                if (!ec.SetBaseField(n, a, b, c)) {
                    throw new InvalidAlgorithmParameterException(Consts.GetMsgError(10));
                }
                Consts.ByteReverse(a1, a1.length);
                ec.SetCurve(tag, ec.fromByteArrayEl(a1), N);

                Consts.ByteReverse(Y1, Y1.length);

                EcPoint p1 = ec.ExpandPoint(ec.fromByteArrayEl(Y1));
                ec.SetBasePoint(p1);

            } else {
                throw new InvalidAlgorithmParameterException(Consts.GetMsgError(14));
            }
            // If the key is not specified, take the default key
            if (val.length < 2) {
                pubkey = Consts.keyBytesA;
            } else {
                pubkey = DSTU4145PublicKey.UnPackUz(val[1].getOctetString());
            }
        } catch (IOException e) {
            // Any DER parse failure becomes error 14.
            throw new InvalidAlgorithmParameterException(Consts.GetMsgError(14));
        }

        // Returns the configured curve at index 0 and the key bytes at index 1.
        Object[] prm = new Object[2];
        prm[0] = ec;
        prm[1] = pubkey;
        return prm;
    }

}
