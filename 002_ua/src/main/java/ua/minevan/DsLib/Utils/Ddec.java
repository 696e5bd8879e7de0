/*
 * Reads elements out of ASN.1 DER or BER encoded bytes by walking a compact template string, and
 * turns the selected element into bytes, integers, OIDs, strings, booleans or times.
 * DerGetElementPtr drives the walk: for each template sign it enters a constructed element
 * (DdecEnter, which narrows the end limit), skips a sibling (DdecSkip), or selects a child by
 * attribute OID (DdecFindRdnSet), and for the final sign it returns a Pointer and length from
 * DdecGetPtr. The typed getters call it and convert the returned range, while DerGetTotalSize and
 * DdecGetObjLen decode the length forms every step relies on. The DerFind methods keep a
 * DerSearchRec cursor to iterate over the children of one resolved element. Failures surface as
 * DdecException with a negative code, which the Try and Is helpers turn into null, 0 or false.
 */
package ua.minevan.DsLib.Utils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Holds no fields; every method is static and works on the Pointer or byte array it is given.
 */
public class Ddec {

    /**
     * Cursor for iterating siblings: der is the current position and moves forward by size (the
     * total length of the element last returned) on each DerFindNextElement call, and _p2 marks
     * the end of the range where iteration stops.
     */
    public static class DerSearchRec {
        public Pointer der;
        public Pointer _p2;
        public int size;
    }

    /**
     * Returns tag plus length octets plus contents for the element starting at pPos, with the
     * length octet one past the tag; for example 30 82 01 0A gives 4 + 0x01*0x100 + 0x0A = 270. A
     * null pointer, or more than four length octets, gives 0, and the indefinite form 0x80 defers
     * to DdecGetObjLen, whose result already counts the two terminator octets.
     */
    public static int DerGetTotalSize(Pointer pPos) {
        if (pPos.isNULL()) {
            return 0;
        }
        Pointer objPos = pPos;
        int nLen = objPos.Get(1);
        // Short form: the octet is the content length itself, so 30 05 gives 2 + 5 = 7.
        if (nLen < 0x80) {
            return 2 + (nLen & 0x7F);
        }
        if (nLen == 0x80) {
            return 2 + DdecGetObjLen(objPos.ClonePos(1));
        }
        if (nLen == 0x81) {
            return 3 + (objPos.Get(2));
        }
        if (nLen == 0x82) {
            return 4 + (objPos.Get(2)) * 0x100 + objPos.Get(3);
        }
        if (nLen == 0x83) {
            return 5 + (objPos.Get(2)) * 0x10000 + (objPos.Get(3)) * 0x100
                    + objPos.Get(4);
        }
        if (nLen == 0x84) {
            return 6 + (objPos.Get(2)) * 0x1000000 + (objPos.Get(3)) * 0x10000
                    + (objPos.Get(4)) * 0x100 + objPos.Get(5);
        }
        return 0;
    }

    /**
     * Same decoding as the Pointer overload, for an element starting at index 0 of a raw array;
     * every octet is masked with 0xff because Java bytes are signed and 0x82 would otherwise read
     * as negative. Arrays shorter than two octets give 0.
     */
    public static int DerGetTotalSize(byte[] cbDer) {
        if (cbDer == null || cbDer.length < 2) {
            return 0;
        }
        if ((cbDer[1]&0xff) < 0x80) {
            return 2 + (cbDer[1] & 0x7F);
        }
        if ((cbDer[1] & 0xff) == 0x80) {
            return 2 + DdecGetObjLen(new Pointer(cbDer, 1));
        }
        if ((cbDer[1]&0xff) == 0x81) {
            return 3 + (cbDer[2]&0xff);
        }
        if ((cbDer[1]&0xff) == 0x82) {
            return 4 + (cbDer[2]&0xff) * 0x100 + (cbDer[3]&0xff);
        }
        if ((cbDer[1]&0xff) == 0x83) {
            return 5 + (cbDer[2]&0xff) * 0x10000 + (cbDer[3]&0xff) * 0x100
                    + (cbDer[4]&0xff);
        }
        if ((cbDer[1] & 0xff) == 0x84) {
            return 6 + (cbDer[2] & 0xff) * 0x1000000 + (cbDer[3]&0xff) * 0x10000
                    + (cbDer[4]&0xff) * 0x100 + (cbDer[5]&0xff);
        }
        return 0;
    }

    /**
     * Decodes the length field at pPos and leaves pPos just past the length octets (the indefinite
     * branch scans on a clone, so pPos stays just past the 0x80). The result is the content
     * length, except for the indefinite form, where it is the nested elements plus the two zero
     * terminator octets.
     */
    private static int DdecGetObjLen(Pointer pPos) {
        int nLen = pPos.Get();
        pPos.Next();

        if ((nLen & 0x80) == 0) {
            return nLen;
        }
        if ((nLen & 0xff) == 0x80) {
            Pointer pObjend = pPos.ClonePos(0);
            // include two terminator octets
            int nSize = 2;
            // Sums nested element sizes until the end-of-contents marker; a size that cannot be
            // read returns 0, since a zero step would never move pObjend.
            while (pObjend.Get() != 0) {
                int sub = DerGetTotalSize(pObjend);
                if (sub <= 0) {
                    return 0;
                }
                nSize += sub;
                pObjend.Next(sub);
            }
            // The marker is two zero octets, so a single zero not followed by another is rejected.
            if(pObjend.Get(1) != 0) {
                return 0;
            }
            return nSize;
        }

        // Long form: the low seven bits count the length octets that follow, read big-endian, so
        // 82 01 0A reads 0x010A = 266; more than four is not handled and gives 0.
        nLen &= 0x7F;
        if (nLen <= 4) {
            int nTotalLen = 0;
            for (int i = 0; i < nLen; i++) {
                nTotalLen = nTotalLen * 0x100 + pPos.Get();
                pPos.Next();
            }
            return nTotalLen;
        }

        return 0;
    }

    /**
     * Finds the tag of an element from a Pointer at its contents and its content length, by
     * stepping back over the extra length octets and then two more (tag and first length octet).
     * It assumes the shortest length form: a length of 200 is written 81 C8, so one step plus two
     * lands on the tag, while a length below 0x80 steps back only two.
     */
    private static int DdecPickTag(Pointer pos, int nLen) {
        Pointer pLPos = pos.ClonePos(0);
        if (nLen > 0x7F) {
            pLPos.Prev();
        }
        if (nLen > 0xFF) {
            pLPos.Prev();
        }
        if (nLen > 0xFFFF) {
            pLPos.Prev();
        }
        if (nLen > 0xFFFFFF) {
            pLPos.Prev();
        }
        return pLPos.Prev(2).Get();
    }

    /**
     * Encodes a dotted OID into OBJECT IDENTIFIER content octets without tag or length. Only the
     * first character is read as the first arc, so it must be one digit followed by a dot; that
     * arc times 40 is added to the second. Example: 1.2.840 gives 1*40 + 2 = 42 = 0x2A, then 840 =
     * 6*128 + 72 gives 86 48, so 2A 86 48. Nothing after the first arc and its dot yields an empty
     * array.
     */
    private static byte[] DerOidstrToOctets(String szOID) {
        ArrayList<Byte> aOids = new ArrayList<>();
        int dot = 2;
        // first arc, merged into the second one
        int count = szOID.charAt(0) - '0';
        int nPos = 0;
        int len = szOID.length();
        // Each pass parses one arc's decimal digits into nPos, then steps dot past the separator.
        while (dot < len) {
            for (; (dot < len) && (szOID.charAt(dot) != '.'); dot++) {
                nPos = nPos * 10 + (szOID.charAt(dot) - '0');
            }
            dot++;
            // Emits the higher seven-bit groups first, each with continuation bit 0x80, omitting
            // leading zero groups; the last group, without the bit, is added below.
            for (int i = 4; i >= 1; i--) {
                if ((nPos >> (7 * i)) != 0) {
                    aOids.add((byte) (((nPos >> (7 * i)) & 0x7F) | 0x80));
                }
            }
            // count holds the first arc only on the first pass and is -1 afterwards, so the offset
            // of 40 times the first arc applies to the second arc alone.
            if (count >= 0) {
                nPos += 40 * count;
            }

            aOids.add((byte) (nPos & 0x7F));
            nPos = 0;
            count = -1;
        }
        byte[] rg = new byte[aOids.size()];
        for (int i = 0; i < rg.length; i++) {
            rg[i] = aOids.get(i);
        }
        return rg;
    }

    /**
     * Adds tag 0x06 and one short-form length octet, so the content must be shorter than 128
     * octets; returns null when the string encodes no arcs.
     */
    public static byte[] DerEncodeOid(String szOID) {
        byte[] rg = DerOidstrToOctets(szOID);
        if (rg.length == 0) {
            return null;
        }

        byte[] rgbRes = new byte[2 + rg.length];
        rgbRes[0] = 0x06;
        rgbRes[1] = (byte) rg.length;
        System.arraycopy(rg, 0, rgbRes, 2, rg.length);
        return rgbRes;
    }

    public static boolean DerIsOidInCsvList(byte[] pDer, String lpOidCsv) {
        return DerIsOidInCsvList(new Pointer(pDer), lpOidCsv);
    }

    /**
     * Decodes the OID at pos with the single-sign template D (contents of an OBJECT IDENTIFIER)
     * and reports whether it equals an entry of a list split on commas or spaces. A null list or a
     * non-OID element gives false, and empty entries from adjacent separators never match because
     * a decoded OID is never empty.
     */
    public static boolean DerIsOidInCsvList(Pointer pos, String lpOidCsv) {
        if (lpOidCsv == null) {
            return false;
        }
        String szOid = "";
        try {
            szOid = DerGetElementOid(pos, "D");
        } catch (DdecException e) {
            return false;
        }

        String[] rgszOids = lpOidCsv.split("[, ]");
        for (String szCandidate : rgszOids) {
            if (szCandidate.equals(szOid)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks the tag an upper-case sign requires, moves pos to the contents and returns the offset
     * where they end, which becomes the caller's new limit. S is SEQUENCE 0x30, Q OCTET STRING
     * 0x04, G BIT STRING 0x03, U SET 0x31, E any constructed non-universal tag (with nTag when
     * given), and Y a non-universal tag whose number equals nTag, so Y without a number never
     * matches. For 30 82 01 0A at offset 0, pos ends at 4 and 4 + 266 = 270 is returned.
     */
    private static int DdecEnter(Pointer pos, char nSign, int nTag, int nLimit)
            throws DdecException {
        int nImLen = 0;
        int nTagged = 0;
        switch (nSign) {
            case 'S':
                nTagged = pos.Get() == 0x30 ? 1 : 0;
                break;
            case 'Q':
                nTagged = pos.Get() == 0x04 ? 1 : 0;
                break;
            case 'G':
                nTagged = pos.Get() == 0x03 ? 1 : 0;
                break;
            case 'E':
                nTagged = (pos.Get() & 0xC0) != 0 && (pos.Get() & 0x20) != 0 ? 1 : 0;
                if (nTag >= 0) {
                    nTagged = nTagged != 0 && (pos.Get() & 0x1F) == nTag ? 1 : 0;
                }
                break;
            case 'U':
                nTagged = pos.Get() == 0x31 ? 1 : 0;
                break;
            case 'Y':
                nTagged = (pos.Get() & 0xC0) != 0 && (pos.Get() & 0x1F) == nTag ? 1 : 0;
                break;
            default:
                throw new DdecException(-5);
        }

        if (nTagged == 0) {
            throw new DdecException(-2);
        }

        pos.Next();

        int nTempOrig;

        // DdecGetObjLen has already moved pos past the length octets, so pos plus the length is
        // the end of the contents.
        if (pos.Get() != 0x80) {
            nImLen = DdecGetObjLen(pos);
            nTempOrig = pos.getPosition() + nImLen;
        } else {
            // indefinite length: keep the caller's limit
            nImLen = 0;
            nTempOrig = nLimit;
            pos.Next();
        }

        // Steps over the BIT STRING's unused-bits octet so pos sits on the first data octet; the
        // returned end is unchanged.
        if (nSign == 'G' && nImLen > 0) {
            pos.Next();
        }

        return nTempOrig;
    }

    /**
     * Moves pos past an element described by a lower-case sign without entering it; x with a
     * number N skips N consecutive elements of any non-zero tag, every other sign skips one. The
     * position must be below nLimit before each element, or -3 is thrown. On a tag mismatch a
     * non-optional sign throws -2, while an optional one stops and leaves pos on that element for
     * the next sign.
     */
    private static void DdecSkip(Pointer pos, char nSign, int nTag, boolean bOptional,
                                 int nLimit) throws DdecException {
        int nImLen;
        int nLimit2RunOn;
        boolean bTagged = true;
        if (nSign == 'x' && nTag > 0) {
            nLimit2RunOn = nTag;
        } else {
            nLimit2RunOn = 1;
        }

        for (int nCounter = 1; nCounter <= nLimit2RunOn; nCounter++) {
            if (pos.getPosition() >= nLimit) {
                throw new DdecException(-3);
            }

            // i is INTEGER, t UTCTime or GeneralizedTime, c the character string types, n NULL, z
            // ENUMERATED, b BOOLEAN, d OBJECT IDENTIFIER and r REAL; s, q, g, e, u and y match
            // like their upper-case forms in DdecEnter.
            switch (nSign) {
                case 'i':
                    bTagged = pos.Get() == 0x02;
                    break;
                case 's':
                    bTagged = pos.Get() == 0x30;
                    break;
                case 'q':
                    bTagged = pos.Get() == 0x04;
                    break;
                case 'g':
                    bTagged = pos.Get() == 0x03;
                    break;
                case 'e':
                    bTagged = (pos.Get() & 0xC0) != 0 && (pos.Get() & 0x20) != 0;
                    if (nTag >= 0) {
                        bTagged = bTagged && (pos.Get() & 0x1F) == nTag;
                    }
                    break;
                case 't':
                    bTagged = (pos.Get() == 0x17) || (pos.Get() == 0x18);
                    break;
                case 'u':
                    bTagged = pos.Get() == 0x31;
                    break;
                case 'y':
                    bTagged = (pos.Get() & 0xC0) != 0 && (pos.Get() & 0x1F) == nTag;
                    break;
                case 'c':
                    bTagged = (pos.Get() == 0x0C) ||
                            (pos.Get() == 0x12) ||
                            (pos.Get() == 0x13) ||
                            (pos.Get() == 0x14) ||
                            (pos.Get() == 0x15) ||
                            (pos.Get() == 0x16) ||
                            (pos.Get() == 0x19) ||
                            (pos.Get() == 0x1A) ||
                            (pos.Get() == 0x1B) ||
                            (pos.Get() == 0x1C) ||
                            (pos.Get() == 0x1E);
                    break;
                case 'n':
                    bTagged = pos.Get() == 0x5;
                    break;
                case 'x':
                    bTagged = pos.Get() != 0;
                    break;
                case 'z':
                    bTagged = pos.Get() == 0x0A;
                    break;
                case 'b':
                    bTagged = pos.Get() == 0x01;
                    break;
                case 'd':
                    bTagged = pos.Get() == 0x06;
                    break;
                case 'r':
                    bTagged = pos.Get() == 0x09;
                    break;
                default:
                    throw new DdecException(-5);
            }
            // For an indefinite length the count from DdecGetObjLen includes the terminator, so
            // pos still lands after the whole element.
            if (bTagged) {
                pos.Next();
                nImLen = DdecGetObjLen(pos);
                pos.Next(nImLen);
            } else if (!bOptional) {
                throw new DdecException(-2);
            } else {
                break;
            }
        }
    }

    /**
     * Handles the a, f and F signs: enters a SET for a or a SEQUENCE for f and F, reads the dotted
     * OID that follows the sign in the template from index i, and looks for a child whose inner
     * SEQUENCE begins with that OID. On a match pos is left on the attribute value just after the
     * OID, and the pair holds the template index after the OID and the end of the matching child,
     * which becomes the caller's limit; no match throws -2.
     */
    private static Two<Integer, Integer> DdecFindRdnSet(Pointer pos, char nSign, int i,
                                                        String lpTemplate, int nTempOrig) throws DdecException {
        int nImLen;

        boolean bRealSet = false;
        int nObjEnd = 0;
        int nSeqObjEnd = 0;
        int nSetObjEnd;

        // OR-ing 0x20 lowercases the letter, so f and F both enter a SEQUENCE.
        if ((nSign | 0x20) == 'f') {
            nSetObjEnd = DdecEnter(pos, 'S', -1, nTempOrig);
        } else {
            nSetObjEnd = DdecEnter(pos, 'U', -1, nTempOrig);
        }

        int nPos;
        // The loop condition does the scanning, collecting the run of digits and dots after the
        // sign.
        for (nPos = 0;
             (i + nPos) < lpTemplate.length() && (lpTemplate.charAt(i + nPos) == '.' ||
                     (lpTemplate.charAt(i + nPos) >= '0' &&
                             lpTemplate.charAt(i + nPos) <= '9'));
             nPos++) {
        }
        byte[] lpOid = DerOidstrToOctets(lpTemplate.substring(i, i + nPos));

        i += nPos;

        // Whether children are SETs is decided once from the first child; a SET child is entered
        // and then its SEQUENCE, otherwise the child is the SEQUENCE itself, and later children
        // are entered the same way.
        if (pos.getPosition() < nSetObjEnd) {
            bRealSet = pos.Get() == 0x31;
        }

        for (; pos.getPosition() < nSetObjEnd; ) {
            if (!bRealSet) {
                nObjEnd = DdecEnter(pos, 'S', -1, nObjEnd);
            } else {
                nObjEnd = DdecEnter(pos, 'U', -1, nObjEnd);
                nSeqObjEnd = DdecEnter(pos, 'S', -1, nSeqObjEnd);
            }

            // The OID is compared only when the SEQUENCE starts with an OBJECT IDENTIFIER, and
            // both its length and its octets must match.
            if (pos.Get() == 0x06) {
                pos.Next();
                nImLen = DdecGetObjLen(pos);

                if (nImLen == lpOid.length && pos.CompareTo(lpOid)) {
                    pos.Next(nImLen);
                    // we found the attribute ourselves.
                    // Signal the caller about the template position after the OID
                    // and the end of the found node.
                    return new Two<>(i, nObjEnd);
                }
            }
            // Jumps to the end of the current child so the next pass starts on the following
            // sibling.
            pos.SetPosition(nObjEnd);
        }
        throw new DdecException(-2);
    }

    /**
     * Resolves the final sign: after the tag check, a lower-case sign gives the whole element from
     * its tag, an upper-case sign only the contents, minus the unused-bits octet for a BIT STRING.
     * For 04 03 AA BB CC at offset 10, Q yields offset 12 and length 3, q yields offset 10 and
     * length 3 + 2 = 5. The range must end by nOrigin, the current limit, or -3 is thrown; a
     * mismatch throws -1.
     */
    private static Two<Pointer, Integer> DdecGetPtr(Pointer pos, char nSign, int nTag,
                                                    int nOrigin) throws DdecException {
        int nImLen;
        boolean bTagged;
        int nObjTag = pos.Get();

        switch (nSign) {
            case 's':
            case 'S':
                bTagged = pos.Get() == 0x30;
                break;
            case 'q':
            case 'Q':
                // Masking off 0x20 accepts both primitive 0x04 and constructed 0x24 OCTET STRING.
                bTagged = (pos.Get() & 0xDF) == 4;
                break;
            case 'G':
            case 'g':
                bTagged = pos.Get() == 0x03;
                break;
            case 'i':
            case 'I':
                bTagged = pos.Get() == 0x02;
                break;
            case 'x':
            case 'X':
                bTagged = pos.Get() != 0;
                break;
            case 'u':
            case 'U':
                bTagged = pos.Get() == 0x31;
                break;
            case 'c':
            case 'C':
                bTagged = (pos.Get() == 0x0C) ||
                        (pos.Get() == 0x12) ||
                        (pos.Get() == 0x13) ||
                        (pos.Get() == 0x14) ||
                        (pos.Get() == 0x15) ||
                        (pos.Get() == 0x16) ||
                        (pos.Get() == 0x19) ||
                        (pos.Get() == 0x1A) ||
                        (pos.Get() == 0x1B) ||
                        (pos.Get() == 0x1C) ||
                        (pos.Get() == 0x1E);
                break;
            case 't':
            case 'T':
                bTagged = (pos.Get() == 0x17) || (pos.Get() == 0x18);
                break;
            case 'y':
            case 'Y':
                bTagged = (pos.Get() & 0xC0) != 0 && (pos.Get() & 0x1F) == nTag;
                break;
            case 'e':
            case 'E':
                bTagged = (pos.Get() & 0xC0) != 0 && (pos.Get() & 0x20) != 0;
                if (nTag >= 0) {
                    bTagged = bTagged && ((pos.Get() & 0x1F) == nTag);
                }
                break;
            case 'd':
            case 'D':
                bTagged = pos.Get() == 0x06;
                break;
            case 'b':
            case 'B':
                bTagged = pos.Get() == 0x01;
                break;
            case 'r':
            case 'R':
                bTagged = pos.Get() == 0x09;
                break;
            case 'n':
            case 'N':
                bTagged = pos.Get() == 0x05;
                break;
            case 'z':
            case 'Z':
                bTagged = pos.Get() == 0x0A;
                break;
            default:
                throw new DdecException(-5);
        }

        if (bTagged) {
            int nPosOK = pos.getPosition();
            pos.Next();
            nImLen = DdecGetObjLen(pos);
            if (nSign >= 'a') {
                // lower-case sign: the whole element including its header
                nImLen += pos.getPosition() - nPosOK;
            } else {
                // skip the unused-bits octet of a BIT STRING
                if (nObjTag == 0x03) {
                    pos.Next();
                    nImLen--;
                }
                nPosOK = pos.getPosition();
            }

            if (nImLen < 0 || nPosOK + nImLen > nOrigin) {
                throw new DdecException(-3);
            }

            Pointer pResultPos = pos.ClonePos(0);
            pResultPos.SetPosition(nPosOK);
            int cbObjLen = nImLen;

            // A constructed element under Q or Y is flattened into a new array of its children's
            // contents, so the returned Pointer then refers to that array, not the input.
            if (((nObjTag & 0x20) != 0) && (nSign == 'Q' || nSign == 'Y')) {
                byte[] rgcbDerCopy = DdecConstructCopy(pResultPos, cbObjLen);
                return new Two<>(new Pointer(rgcbDerCopy), rgcbDerCopy.length);
            }

            return new Two<>(pResultPos, cbObjLen);
        }

        throw new DdecException(-1);
    }

    /**
     * Concatenates the contents of each direct child in the cbSizeTotal octets starting at
     * pConstruction, so 04 02 AA BB 04 02 CC DD gives AA BB CC DD. The first pass only sums
     * lengths to size the array and the second rewinds and copies; one level is unwrapped and
     * pConstruction ends at the end of the range.
     */
    static byte[] DdecConstructCopy(Pointer pConstruction, int cbSizeTotal) {
        int cbSizeStream = 0;
        int nStart = pConstruction.getPosition();
        while ((pConstruction.getPosition() - nStart) < cbSizeTotal) {
            pConstruction.Next();
            int nObjSize = DdecGetObjLen(pConstruction);
            cbSizeStream += nObjSize;
            pConstruction.Next(nObjSize);
        }

        byte[] rg = new byte[cbSizeStream];
        int cbCopied = 0;
        pConstruction.SetPosition(nStart);
        while ((pConstruction.getPosition() - nStart) < cbSizeTotal) {
            pConstruction.Next();
            int nObjSize = DdecGetObjLen(pConstruction);
            pConstruction.CopyTo(rg, cbCopied, nObjSize);
            cbCopied += nObjSize;
            pConstruction.Next(nObjSize);
        }
        return rg;
    }

    public static Two<Pointer, Integer> DerGetElementPtr(byte[] lpDer, String lpTemplate)
            throws DdecException {
        return DerGetElementPtr(new Pointer(lpDer), lpTemplate);
    }

    public static Two<Pointer, Integer> DerGetElementPtr(Pointer pos, String lpTemplate)
            throws DdecException {
        // The walk runs on pLocalObjPos, made by ClonePos(0), and every helper call moves it
        // forward.
        Pointer pLocalObjPos = pos.ClonePos(0);

        if(pos.isNULL()) {
            throw new DdecException(-3);
        }
        
        boolean bOptional;

        int nLength;
        // index is the end offset of the element currently entered; it starts at the end of the
        // outermost element, or at Integer.MAX_VALUE when that size cannot be read.
        int index = Integer.MAX_VALUE;

        nLength = DerGetTotalSize(pLocalObjPos);
        if (nLength > 0) {
            index = pLocalObjPos.getPosition() + nLength;
        }

        char nSign;
        for (int i = 0; ; ) {
            while (i < lpTemplate.length() && lpTemplate.charAt(i) == ' ') {
                i++;
            }
            // Reaching the limit with template left means the wanted element lies outside the
            // entered one.
            if (pLocalObjPos.getPosition() >= index) {
                throw new DdecException(-3);
            }

            bOptional = false;
            if (i < lpTemplate.length() && lpTemplate.charAt(i) == 'o') {
                bOptional = true;
                i++;
            }
            // A template ending in spaces or a bare o makes charAt throw
            // StringIndexOutOfBoundsException here.
            nSign = lpTemplate.charAt(i++);
            int nTag = -1;
            switch (nSign) {
                case 'E':
                case 'Y':
                case 'e':
                case 'x':
                case 'y':
                    // Digits after E, Y, e, x or y give nTag, so E0 asks for tag number 0 and x3
                    // for three skips; without digits nTag stays -1.
                    while ((i < lpTemplate.length()) && ((lpTemplate.charAt(i)
                            >= '0') && (lpTemplate.charAt(i) <= '9'))) {
                        if (nTag == -1) {
                            nTag = 0;
                        }
                        nTag = nTag * 10 + (lpTemplate.charAt(i) - '0');
                        i++;
                    }
                    break;
                case 'G':
                case 'Q':
                    // An equals sign after G or Q is accepted and ignored.
                    if (i < lpTemplate.length() && lpTemplate.charAt(i) == '=') {
                        i++;
                    }
                    break;
                default:
                    break;
            }

            if ((nSign == 'a') || (nSign == 'f') || (nSign == 'F')) {
                /*
                 * These elements select a subset by its OID value
                 */
                Two<Integer, Integer> tmp = DdecFindRdnSet(pLocalObjPos, nSign, i, lpTemplate, index);
                i = tmp.first;
                index = tmp.second;

                // When the OID ends the template, the range runs from the attribute value to the
                // end of the matched child.
                if (i == lpTemplate.length()) {
                    return new Two<>(pLocalObjPos, index - pLocalObjPos.getPosition());
                }
            } else {
                if (i == lpTemplate.length()) {
                    return DdecGetPtr(pLocalObjPos, nSign, nTag, index);
                }

                // Entering narrows index to the end of the entered contents; skipping keeps it.
                if ((nSign >= 'A') && (nSign <= 'Z')) {
                    index = DdecEnter(pLocalObjPos, nSign, nTag, index);
                } else {
                    DdecSkip(pLocalObjPos, nSign, nTag, bOptional, index);
                }
            }
        }
    }

    /**
     * Invokes a static callback once per child found by DerFindFirstElement and
     * DerFindNextElement, passing a Two of the user context and the record's cursor. That cursor
     * is the object advanced afterwards, so a callback keeping it sees it move; reflection
     * exceptions propagate.
     */
    private static void DerEnumElements(byte[] pDer, String lpszTemplate, Method cbElements,
                                        Pointer pUserContext)
            throws InvocationTargetException, IllegalAccessException, DdecException {
        DerSearchRec der = DerFindFirstElement(pDer, lpszTemplate);
        while (der != null) {
            if (cbElements != null) {
                cbElements.invoke(null, new Two<>(pUserContext, der.der));
            }
            der = DerFindNextElement(der);
        }
    }

    public static DerSearchRec DerFindElementInit(byte[] pDer, String lpszTemplate) {
        return DerFindElementInit(new Pointer(pDer), lpszTemplate);
    }

    /**
     * Starts a DerSearchRec over the resolved range: der at its start, _p2 at start plus length,
     * and size 0 so the first DerFindNextElement stays on the first child. With an upper-case
     * final sign the range is the contents, so iteration walks the children; an unresolved
     * template gives null.
     */
    public static DerSearchRec DerFindElementInit(Pointer pPos, String lpszTemplate) {
        Two<Pointer, Integer> lpPtr=null;
        try {
            lpPtr=DerGetElementPtr(pPos, lpszTemplate);
        } catch (DdecException e)  {
            return null;
        }

        DerSearchRec pRec = new DerSearchRec();

        pRec.der = lpPtr.first;
        pRec._p2 = lpPtr.first.ClonePos(lpPtr.second);
        pRec.size = 0;

        return pRec;
    }

    public static DerSearchRec DerFindFirstElement(byte[] pDer, String lpszTemplate) {
        return DerFindFirstElement(new Pointer(pDer), lpszTemplate);
    }

    /**
     * Gives null when the template fails or the range is empty, otherwise the record on the first
     * child.
     */
    public static DerSearchRec DerFindFirstElement(Pointer pPos, String lpszTemplate) {
        return DerFindNextElement(DerFindElementInit(pPos, lpszTemplate));
    }

    /**
     * Advances past the element returned last and measures the next; iteration ends at the range
     * end, at a zero octet such as an end-of-contents marker, or at an unreadable length. The same
     * record object is returned, updated in place.
     */
    public static DerSearchRec DerFindNextElement(DerSearchRec der) {
        if (der == null) {
            return null;
        }
        der.der.Next(der.size);
        if (der.der.getPosition() >= der._p2.getPosition()) {
            return null;
        }
        if (der.der.Get() == 0) {
            return null;
        }
        der.size = DerGetTotalSize(der.der);
        // A length that cannot be read gives size 0, which would not advance the enumeration.
        if (der.size <= 0) {
            return null;
        }
        return der;
    }

    public static byte[] DerGetElementBuf(byte[] lpDer, String lpTemplate) throws DdecException {
        return DerGetElementBuf(new Pointer(lpDer), lpTemplate);
    }

    /**
     * For upper-case signs this copies the contents, for lower-case signs the whole element with
     * its header.
     */
    public static byte[] DerGetElementBuf(Pointer pos, String lpTemplate) throws DdecException {
        Two<Pointer, Integer> res = DerGetElementPtr(pos, lpTemplate);
        return res.first.Copy(res.second);
    }

    public static byte[] DerGetElementForward(byte[] lpDer, String lpTemplate) throws DdecException {
        return DerGetElementBuf(lpDer, lpTemplate);
    }

    public static byte[] DerGetElementReverse(byte[] lpDer, String lpTemplate) throws DdecException {
        return DerGetElementReverse(new Pointer(lpDer), lpTemplate);
    }

    /**
     * Reverses the resolved octets, so a big-endian INTEGER comes back least significant first, as
     * DerGetElementBigInt expects.
     */
    public static byte[] DerGetElementReverse(Pointer pos, String lpTemplate) throws DdecException {
        byte[] ret = DerGetElementBuf(pos, lpTemplate);
        ArrayUtil.reverse(ret);
        return ret;
    }

    public static byte[] DerGetElementOctetsLSB(byte[] lpDer, String lpTemplate)
            throws DdecException {
        return DerGetElementForward(lpDer, lpTemplate);
    }

    public static byte[] DerGetElementOctets(byte[] lpDer, String lpTemplate)
            throws DdecException {
        return DerGetElementReverse(lpDer, lpTemplate);
    }

    /**
     * With an upper-case G sign DdecGetPtr has already dropped the unused-bits octet, so only data
     * octets are reversed.
     */
    public static byte[] DerGetElementBitstring(byte[] lpDer, String lpTemplate)
            throws DdecException {
        return DerGetElementReverse(lpDer, lpTemplate);
    }

    public static String DerGetElementOid(byte[] lpDer, String lpTemplate) throws DdecException {
        return DerGetElementOid(new Pointer(lpDer), lpTemplate);
    }

    /**
     * Turns OBJECT IDENTIFIER contents into dotted text: octets with 0x80 set accumulate seven
     * bits each until one without it closes the value. The first value carries two arcs, its
     * quotient by 40 as the single leading digit and the remainder as the second arc; 2A 86 48
     * gives 42, that is 1 and 2, then 6*128 + 0x48 = 840, so 1.2.840. Empty contents throw -6.
     */
    public static String DerGetElementOid(Pointer pos, String lpTemplate) throws DdecException {
        String lpOIDString = "";
        Two<Pointer, Integer> res = DerGetElementPtr(pos, lpTemplate);
        Pointer pOID = res.first;
        int cbOID = res.second;

        if (cbOID < 1) {
            throw new DdecException(-6);
        }

        int nNum;
        for (int i = 0; i < cbOID; ) {
            for (nNum = 0; (pOID.Get(i) & 0x80) != 0; i++) {
                nNum = (nNum << 7) + (pOID.Get(i) & 0x7F);
            }
            nNum = (nNum << 7) + (pOID.Get(i++) & 0x7F);
            if (lpOIDString.equals("")) {
                lpOIDString += (char) ('0' + nNum / 40);
                nNum = nNum % 40;
            }
            lpOIDString += "." + String.valueOf(nNum);
        }
        return lpOIDString;
    }

    public static void DerGetElementBigInt(byte[] lpDer, String lpTemplate, byte[] pVal)
            throws DdecException {
        DerGetElementBigInt(new Pointer(lpDer), lpTemplate, pVal);
    }

    /**
     * Writes the INTEGER into pVal as little-endian two's complement, sign-extended to pVal's
     * length. After reversal the last octet is the most significant and its top bit picks fill
     * 0xFF or 0, so contents FF 7F into four octets give 7F FF FF FF. Empty contents or more
     * octets than pVal holds, such as 00 80 00 00 00 into four, throw -3.
     */
    public static void DerGetElementBigInt(Pointer pos, String lpTemplate, byte[] pVal)
            throws DdecException {
        byte[] obj = DerGetElementReverse(pos, lpTemplate);

        if (obj.length == 0 || obj.length > pVal.length) {
            throw new DdecException(-3);
        }

        int extendbyte = 0;

        if ((obj[obj.length - 1] & 0x80) != 0) {
            extendbyte = 0xff;
        }


        for (int i = 0; i < pVal.length; i++) {
            pVal[i] = (byte) extendbyte;
        }

        System.arraycopy(obj, 0, pVal, 0, obj.length);
    }

    public static int DerGetElementInt(byte[] lpDer, String lpTemplate) throws DdecException {
        return DerGetElementInt(new Pointer(lpDer), lpTemplate);
    }

    /**
     * The int arithmetic wraps, so 7F FF FF FF yields 0xFFFFFF7F = -129, the value of INTEGER FF
     * 7F.
     */
    public static int DerGetElementInt(Pointer pos, String lpTemplate) throws DdecException {
        byte[] num = new byte[4];

        DerGetElementBigInt(pos, lpTemplate, num);

        return (num[3] & 0xFF) * 0x1000000 + (num[2] & 0xFF) * 0x10000 + (num[1] & 0xFF) * 0x100 +
                (num[0] & 0xFF);
    }

    /**
     * Eight octets with the upper four weighted by 2^32 to 2^56; long arithmetic wraps the same
     * way, so sign-extended input gives negative results.
     */
    public static long DerGetElementInt64(byte[] lpDer, String lpTemplate) throws DdecException {
        byte[] num = new byte[8];

        DerGetElementBigInt(lpDer, lpTemplate, num);

        return (((long) num[3] & 0xFF) * 0x1000000 + ((long) num[2] & 0xFF) * 0x10000 +
                ((long) num[1] & 0xFF) * 0x100 + ((long) num[0] & 0xFF) +
                ((long) num[4] & 0xFF) * 0x100000000L + ((long) num[5] & 0xFF) * 0x10000000000L +
                ((long) num[6] & 0xFF) * 0x1000000000000L + ((long) num[7] & 0xFF) * 0x100000000000000L);
    }

    public static boolean DerGetElementBool(byte[] lpDer, String lpTemplate) throws DdecException {
        return DerGetElementBool(new Pointer(lpDer), lpTemplate);
    }

    /**
     * True when the first content octet is non-zero; only that octet is read.
     */
    public static boolean DerGetElementBool(Pointer pos, String lpTemplate) throws DdecException {
        return DerGetElementBuf(pos, lpTemplate)[0] != 0;
    }

    public static void DerGetElementNull(byte[] lpDer, String lpTemplate) throws DdecException {
        DerGetElementNull(new Pointer(lpDer), lpTemplate);
    }

    /**
     * Only checks that the template resolves, throwing otherwise; the contents are not examined.
     */
    public static void DerGetElementNull(Pointer pos, String lpTemplate) throws DdecException {
        DerGetElementPtr(pos, lpTemplate);
    }

    /**
     * True exactly when the template resolves without a DdecException.
     */
    public static boolean DerIsElementPresent(Pointer pos, String lpTemplate) {
        try {
            DerGetElementNull(pos, lpTemplate);
        } catch (DdecException err) {
            return false;
        }
        return true;
    }

    public static boolean DerIsElementPresent(byte[] lpDer, String lpTemplate) {
        return DerIsElementPresent(new Pointer(lpDer), lpTemplate);
    }

    public static String DerGetElementStr(byte[] lpDer, String lpTemplate) throws DdecException {
        return DerGetElementStr(new Pointer(lpDer), lpTemplate);
    }

    /**
     * Decodes as UTF-16BE when the tag, recovered by DdecPickTag, is BMPString 0x1E, and as UTF-8
     * for every other tag. DdecPickTag steps back from the returned Pointer, so the final sign
     * must be upper-case and the range must lie in the input, not a flattened copy. An unsupported
     * charset prints the stack trace and leaves an empty string.
     */
    public static String DerGetElementStr(Pointer pos, String lpTemplate) throws DdecException {

        String lpStr = "";
        Two<Pointer, Integer> res = DerGetElementPtr(pos, lpTemplate);
        Pointer pStr = res.first;
        int cbStr = res.second;
        int nTag = DdecPickTag(pStr, cbStr);
        byte[] pzStr = pStr.Copy(cbStr);
        if (nTag != 0x1E) {
            lpStr = "";
            try {
                lpStr = new String(pzStr, "UTF8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else if (nTag == 0x1E) { // BMPString
            lpStr = "";
            try {
                lpStr = new String(pzStr, "UTF-16BE");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            throw new DdecException(-1);
        }
        return lpStr;
    }

    public static long DerGetElementTime(byte[] lpDer, String lpTemplate) throws DdecException {
        return DerGetElementTime(new Pointer(lpDer), lpTemplate);
    }

    /**
     * Parses UTCTime or GeneralizedTime contents into milliseconds since the epoch in GMT, after
     * subtracting '0' turns each character into its digit. More than 13 octets means a four-digit
     * year; otherwise a two-digit year below 50 gets 2000 added, so 49 gives 2049, and from 50 up
     * gets 1900. Octets after the seconds, such as the trailing Z, are not read.
     */
    public static long DerGetElementTime(Pointer pos, String lpTemplate) throws DdecException {
        byte[] time = DerGetElementBuf(pos, lpTemplate);
        Pointer ptr;
        for (int i = 0; i < time.length; i++) {
            time[i] -= '0';
        }

        ptr = new Pointer(time);
        int year = ptr.Get();
        ptr.Next();
        year = year * 10 + ptr.Get();
        ptr.Next();
        if (time.length > 13) {
            year = year * 10 + ptr.Get();
            ptr.Next();
            year = year * 10 + ptr.Get();
            ptr.Next();
        } else {          // check for boundary
            if (year < 50) {
                year += 2000;
            } else {
                year += 1900;
            }
        }
        int month = ptr.Get();
        ptr.Next();
        month = month * 10 + ptr.Get();
        ptr.Next();
        month--; // 0-based

        int day = ptr.Get();
        ptr.Next();
        day = day * 10 + ptr.Get();
        ptr.Next();

        int hour = ptr.Get();
        ptr.Next();
        hour = hour * 10 + ptr.Get();
        ptr.Next();

        int minute = ptr.Get();
        ptr.Next();
        minute = minute * 10 + ptr.Get();
        ptr.Next();

        int second = ptr.Get();
        ptr.Next();
        second = second * 10 + ptr.Get();

        // year, month, day, hour, minute, second
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // clear() resets the fields getInstance took from the current time, milliseconds included,
        // so only the parsed values count.
        cal.clear();
        cal.set(year, month, day, hour, minute, second);

        return cal.getTimeInMillis();
    }

    /**
     * Returns null instead of throwing when the template does not resolve.
     */
    public static byte[] TryGetElementBuf(byte[] lpDer, String lpTemplate) {
        try {
            return Ddec.DerGetElementBuf(lpDer, lpTemplate);
        } catch (DdecException e) {
            return null;
        }
    }

    public static byte[] TryGetElementBuf(Pointer pos, String lpTemplate) {
        try {
            return Ddec.DerGetElementBuf(pos, lpTemplate);
        } catch (DdecException e) {
            return null;
        }
    }

    /**
     * Returns null when the template does not resolve or the contents are empty.
     */
    public static String TryGetElementOid(byte[] lpDer, String lpTemplate) {
        try {
            return Ddec.DerGetElementOid(lpDer, lpTemplate);
        } catch (DdecException e) {
            return null;
        }
    }

    public static String TryGetElementOid(Pointer pos, String lpTemplate) {
        try {
            return Ddec.DerGetElementOid(pos, lpTemplate);
        } catch (DdecException e) {
            return null;
        }
    }

    /**
     * Returns 0 on failure, which looks the same as an INTEGER holding zero.
     */
    public static int TryGetElementInt(byte[] lpDer, String lpTemplate) {
        try {
            return Ddec.DerGetElementInt(lpDer, lpTemplate);
        } catch (DdecException e) {
            return 0;
        }
    }

}
