/*
 * Reads values out of DER-encoded ASN.1 data by walking a compact path template: each template
 * command either enters a constructed element or skips one or more siblings, and the last command
 * returns the element it lands on. DerGetElementPtr parses the template and drives DdecEnter,
 * DdecSkip, DdecFindRdnSet and DdecGetPtr. All four move one shared Pointer forward and narrow an
 * end bound, MaxDP, so that reads stay inside the current element. The typed getters (integers,
 * OIDs, strings, times, booleans) call it and convert the bytes it finds, while
 * DerFindFirstElement and DerFindNextElement walk the children of a found area one header at a
 * time. Failures are signalled with DdecException codes, which some public helpers turn into null
 * or false.
 */
package ua.minevan.DsLib.Utils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class Ddec {

    /**
     * Cursor for enumeration: DerFindFirstElement fills it, and DerFindNextElement changes the
     * same object in place, advancing der by size until it reaches _p2.
     */
    public static class DerSearchRec {
        public Pointer der;   // current element
        public int     size;  // total size of the current element
        public Pointer _p2;   // end of the enumerated area
    }

    // определение границ объекта ASN1
    // вход:  указатель на DER
    // выход: полная длина объекта (0, если это не DER)
    public static int DerGetTotalSize(Pointer derHeader) {
        if (derHeader.isNULL()) return 0;
        // Works on a clone, so the caller's position does not move; the tag byte is skipped
        // without being checked.
        Pointer dd = derHeader.ClonePos(0);
        dd.Next();
        int dd1 = dd.Get();
        // Short form: 02 01 05 gives 2 + 1 = 3. Long forms 0x81..0x84 add the header bytes (tag,
        // 0x8n, n length bytes) to the big-endian length, so 30 82 01 23 gives 4 + 256 + 0x23 =
        // 295.
        if (dd1 < 0x80) return 2 + (dd1 & 0x7f);
        if (dd1 == 0x81) return 3 + dd.Next().Get();
        if (dd1 == 0x82) return 4 + dd.Next().Get()*256 + dd.Next().Get();
        if (dd1 == 0x83) return 5 + dd.Next().Get()*65536 + dd.Next().Get()*256 + dd.Next().Get();
        if (dd1 == 0x84) return 6 + dd.Next().Get()*0x1000000 + dd.Next().Get()*65536 + dd.Next().Get()*256 + dd.Next().Get();
        // 0x80 (indefinite length) and length fields longer than four bytes both yield 0.
        return 0;
    };

    // определение границ объекта ASN1
    // вход:  указатель на DER
    // выход: полная длина объекта (0, если это не DER)
    public static int DerGetTotalSize(byte[] derHeader) {
        if (derHeader == null) return 0;
        byte[] dd = derHeader;
        // Same rules as the Pointer overload, read from the start of the array; the & 0xff masks
        // turn Java's signed bytes into 0..255. The array must hold the whole length field, or
        // indexing throws.
        if ((dd[1]&0xff) < 0x80) return 2 + (dd[1] & 0x7f);
        if ((dd[1]&0xff) == 0x81) return 3 + (dd[2]&0xff);
        if ((dd[1]&0xff) == 0x82) return 4 + (dd[2]&0xff)*256 + (dd[3]&0xff);
        if ((dd[1]&0xff) == 0x83) return 5 + (dd[2]&0xff)*65536 + (dd[3]&0xff)*256 + (dd[4]&0xff);
        if ((dd[1]&0xff) == 0x84) return 6 + (dd[2]&0xff)*0x1000000 + (dd[3]&0xff)*65536 + (dd[4]&0xff)*256 + (dd[5]&0xff);
        return 0;
    };

    // Получить длину объекта
    // вход: указатель- на размер и указатель+ на данные
    // выход: длина данных
    private static int DdecGetObjLen(Pointer DP) {
        int Result;  int I;
        // Consumes the length field, so the caller's pointer ends on the first content byte.
        int b = DP.Get(); DP.Next();

        // Short form: the byte itself is the length, e.g. 0x05 gives 5.
        if ((b & 0x80) == 0) return b;
        b &= 0x7f;
        if (b > 4) return 0; // length field too long
        Result = 0;
        // Long form: the low bits give the count of big-endian length bytes that follow, so 82 01
        // 00 gives 256.
        for (I = 1; I <= b; I++) {
            Result = Result * 256 + DP.Get();
            DP.Next();
        }
        return Result;
    }

    /**
     * Finds the tag byte of an element from a pointer to its content, assuming the length was
     * written in minimal form: each threshold the size passes adds one length byte to step back
     * over. Example: valueSz 200 is encoded as 81 C8, so one Prev plus Prev(2) lands three bytes
     * before the content, on the tag.
     */
    private static int DdecPickTag(Pointer value, int valueSz) {
        Pointer v = value.ClonePos(0);
        if ( valueSz > 127) v.Prev(); // длинная форма
        if ( valueSz > 255) v.Prev(); // длинная форма
        if ( valueSz > 65535) v.Prev(); // длинная форма
        if ( valueSz > 0xFFFFFF) v.Prev(); // длинная форма
        return v.Prev(2).Get();
    }

    ////// internal OID ASN write utilities

// subroutine for EncodeOid
    private static byte[] DerOidstrToOctets(String s) {
        // Converts dotted OID text to DER content octets, with no tag or length. The first arc is
        // read as the single digit at index 0 and merged with the second as first*40+second. Each
        // arc is split into 7-bit groups, high groups first with bit 0x80 set. Example: "1.2.840"
        // gives 2A (1*40+2), then 840 = 6*128+72 gives 86 48.
        int id;  int i;  int fid;
        int oidlen;
        byte[] b;
        ArrayList<Byte> pDataList = new ArrayList();
        fid = s.charAt(0) - 48 /* '0' */;
        id=0;
        // Parsing of the remaining arcs starts at index 2, past the first digit and its dot.
        int p=2;
        oidlen = s.length();
        while(p < oidlen) {
            while (p < oidlen && s.charAt(p) != '.') {
             id = id*10 + (s.charAt(p) - 48 /* '0' */); p++;
            }
            // Steps over the dot that ended the arc.
            p++;
            for (i = 4; i >= 1; i--)
                if (id >> i * 7 != 0) pDataList.add((byte) ((id >> i * 7 & 0x7F) | 0x80));
            // fid is -1 after the first pass, so only the second arc gets the first*40 offset.
            if (fid >= 0) id += fid * 40;
            pDataList.add((byte) (id & 0x7F));
            id = 0;
            fid = -1;
        }
        b = new byte[pDataList.size()];
        for (i=0; i<b.length; i++) {
            b[i] = pDataList.get(i);
        }
        return b;
    }

    /**
     * Wraps the octets in an OID element: tag 0x06, then a one-byte length. Returns null when the
     * text yields no octets, as for "1" alone.
     */
    public static byte[] DerEncodeOid(String oid) {
        byte[] pData;
        byte[] pdp = DerOidstrToOctets(oid);
        if (pdp.length == 0) return null;
        pData = new byte[2+pdp.length];
        pData[0] = 0x06;
        pData[1] = (byte)pdp.length;
        System.arraycopy(pdp, 0, pData, 2, pdp.length);
        return pData;
    }


// is OID present in CSV list?
// вход:  указатель на OID и список через запятую
// выход: boolean
    public static boolean DerIsOidInCsvList(byte[] derOid, String oidsList)  {
        return DerIsOidInCsvList(new Pointer(derOid), oidsList);
    }

    /**
     * Decodes with the uppercase 'D' command, so derOid must start at a full OID element (tag 06).
     * The dotted result is matched exactly against each list entry. Splitting on commas or spaces
     * can leave empty entries, which never match, because a decoded OID always has at least one
     * dot.
     */
    public static boolean DerIsOidInCsvList(Pointer derOid, String oidsList) {
        if (oidsList == null) return false;
        String oid;
        try {
            oid = DerGetElementOid(derOid, "D");
        }
        catch (DdecException ex) {
            // Any decode failure counts as not present.
            return false;
        }
        String[] oids = oidsList.split("[, ]");
        for ( String s : oids) {
            if (s.equals(oid)) return true;
        }
        return false;
    };


/* ********** Used in other sub-functions ************ */

// enter to DER object
// вход:  тип, указатель, допустимая правая граница
// выход: обновленная граница
    private static int DdecEnter(Pointer DP, char c, int cNN, int MaxDP) throws DdecException {
        // Checks the tag at DP against the command, moves past the tag and length, and returns the
        // end of this element's content as the new bound, so later steps stay inside it. Example:
        // SEQUENCE 30 82 01 00 at position 10 leaves DP at 14 and returns 14 + 256 = 270.
        int t;
        boolean eq;
        t = DP.Get();
        switch (c) {
            case 'S': // SEQ
                eq = t == 0x30;
                break;
            case 'U': // SET
                eq = t == 0x31;
                break;
            case 'E': // tagged-EXPLICIT
                // Explicit tags need a non-universal class and the constructed bit; 0xA0 (context
                // [0]) matches both E and E0.
                eq = (t & 0xC0) != 0 && (t & 0x20) != 0;
                if (cNN >= 0) eq = eq && ((t & 0x1F) == cNN);
                break;
            case 'Y': // tagged-IMPLICIT
                // Implicit tags only need a non-universal class and the tag number, so primitive
                // and constructed forms both match; cNN -1 matches nothing.
                eq = (t & 0xC0) != 0 && (t & 0x1F) == cNN;
                break;
            case 'G': // BITSTRING
                eq = t == 0x03;
                break;
            case 'Q': // Octetstring
                eq = t == 0x04;
                break;
            default: {
                throw new DdecException(DdecException.derrInvalidTemplate);
            }
        }

        if (!eq) throw new DdecException(DdecException.derrInvalidPathType);
        DP.Next();

        int Sz;
        // Indefinite length (0x80): the content end is unknown, so the outer bound is kept.
        if (DP.Get() == 0x80) {
            Sz = 0;
            DP.Next();
        } else {
            Sz = DdecGetObjLen(DP);
            // Guards the int addition below against overflow.
            if (Sz < 0 || Sz > Integer.MAX_VALUE - DP.getPosition())
                throw new DdecException(DdecException.derrOutOfBounds);
            MaxDP = DP.getPosition() + Sz;
        }
        // The first BITSTRING content byte counts unused bits; skipping it makes the wrapped data
        // start at DP, while the returned bound still includes that byte.
        if ((c == 'G') && (Sz > 0)) DP.Next(); // remove BITSTRING starting zerobyte
        return MaxDP;
    }

// skip DER object(s)
// вход:  тип, указатель, допустимая правая граница, MaxDP
    private static void DdecSkip(Pointer DP, char c, int cNN, boolean opt, int MaxDP) throws DdecException {
        // Moves DP past whole elements without entering them. Only 'x' uses cNN as a repeat count:
        // 'x3' skips three elements of any tag, while 'x' or 'x0' skips one. For 'y' and 'e', cNN
        // is the tag number. With opt set, a tag mismatch stops the loop with DP left on the
        // mismatched element, so the next command sees it.
        int t, n, i;
        boolean eq;

        n = 1; if (c == 'x') if (cNN > 0) n = cNN;

        for (i = 1; i <= n; i++) {
            // Reaching the bound means the template asks for more elements than remain.
            if (DP.getPosition() >= MaxDP) throw new DdecException(DdecException.derrOutOfBounds);
            t = DP.Get();
            switch (c) {
                case 'i': // INTEGER
                    eq = t == 0x02;
                    break;
                case 's': // seq
                    eq = t == 0x30;
                    break;
                case 'u': // set
                    eq = t == 0x31;
                    break;
                case 'q': // octetstring
                    eq = t == 0x04;
                    break;
                case 'b': // boolean
                    eq = t == 0x01;
                    break;
                case 'n': // NULL
                    eq = t == 0x05;
                    break;
                case 'r': // real
                    eq = t == 0x09;
                    break;
                case 'z': // enumerated
                    eq = t == 0x0a;
                    break;
                case 'd': // OID
                    eq = t == 0x06;
                    break;
                case 'g': // BITSTRING
                    eq = t == 0x03;
                    break;
                case 'y': // any tag, byte cNN
                    eq = ((t & 0xC0) != 0) && ((t & 0x1F) == cNN);
                    break;
                case 'e': // any tagged-explicit
                    eq = ((t & 0xC0) != 0) && ((t & 0x20) != 0);
                    if (cNN >= 0) eq = eq && ((t & 0x1F) == cNN);
                    break;
                case 't': // time
                    // UTCTime (0x17) or GeneralizedTime (0x18).
                    eq = (t == 0x17) || (t == 0x18);
                    break;
                case 'x': // any tag
                    eq = true;
                    break;
                case 'c': // character string
                    // UTF8String and the other universal string types, including BMPString (0x1e).
                    eq = (t == 0x0c) || (t == 0x12) || (t == 0x13) || (t == 0x14) ||
                            (t == 0x15) || (t == 0x16) || (t == 0x19) || (t == 0x1a) ||
                            (t == 0x1b) || (t == 0x1c) || (t == 0x1e);
                    break;
                default: {
                    throw new DdecException(DdecException.derrInvalidTemplate);
                }
            }
            if (eq) {
                DP.Next();
                int Sz = DdecGetObjLen(DP);
                // The content must end within MaxDP; checked this way, the advance below cannot
                // overflow an int.
                if (Sz < 0 || Sz > MaxDP - DP.getPosition())
                    throw new DdecException(DdecException.derrOutOfBounds);
                DP.Next(Sz);
            } else {
                if (opt) break;
                throw new DdecException(DdecException.derrInvalidPathType);
            }
        }
    }

// search for object in SEQ or SET
// вход:  тип, указатель, номер в шаблоне, граница шаблона, MaxDP
// выход: new номер в шаблоне, new граница MaxDP
    private static Two<Integer, Integer> DdecFindRdnSet(Pointer DP, char cmd, int ix, String tpl, int  MaxDP) throws DdecException {
        // Finds, inside a SEQUENCE ('f' or 'F') or a SET ('a'), the entry whose leading OID equals
        // the dotted OID written in the template right after the command. Each entry is a
        // SEQUENCE, or a SET wrapping a SEQUENCE when the first child is a SET. On a match it
        // returns the template index past the OID text and a bound at the entry's end, with DP
        // just after the OID, so the next command reads the paired value. No match throws.
        boolean UseSet = false;
        int nxDP = 0;
        int lp = 0;
        int nn;

        // (cmd | 0x20) folds 'F' to 'f'; 'a' stays 'a' and enters a set.
        if ((cmd | 0x20) == 'f')
            MaxDP = DdecEnter(DP, 'S', -1, MaxDP); // enter sequence
        else
            MaxDP = DdecEnter(DP, 'U', -1, MaxDP); // enter set
        nn=0;
        while (ix + nn < tpl.length() && ((tpl.charAt(ix+nn)=='.') ||
                (tpl.charAt(ix+nn) >= '0' && tpl.charAt(ix+nn)<='9'))) nn++;

        byte[] ocb = DerOidstrToOctets(tpl.substring(ix, ix+nn));
        ix+= nn;

        // The kind of the first child decides the layout assumed for every entry.
        if (DP.getPosition() < MaxDP)
            UseSet = DP.Get() == 0x31;         // check for set;

        while (DP.getPosition() < MaxDP) {
            if (!UseSet)
                nxDP = DdecEnter(DP, 'S', -1, nxDP); // enter sequence
            else {
                nxDP = DdecEnter(DP, 'U', -1, nxDP); // enter set
                // lp holds the inner SEQUENCE bound; only nxDP, the outer end, is used to move on.
                lp = DdecEnter(DP, 'S', -1, lp);
            }

            if (DP.Get() == 0x06) { // sequence of oid
                DP.Next();
                int tsz = DdecGetObjLen(DP);

                // Matches on both the length and the bytes of the OID content.
                if ((tsz == ocb.length) && DP.CompareTo(ocb)) {
                    DP.Next(tsz);
                    MaxDP = nxDP;
                    return new Two<>(ix, MaxDP);
                }
            }
            // Jumps to the end of the current entry to test the next one.
            DP.SetPosition(nxDP);
        }
        throw new DdecException(DdecException.derrInvalidPathType);
    }

// pick up an object value in accordance with template
// вход:  указатель, тип, номер тега, MaxDP
// выход: указатель на объект, размер объекта
    private static Two<Pointer, Integer> DdecGetPtr(Pointer DP, char c, int cNN, int aMaxDP) throws DdecException {
        // Checks the tag of the final element and reports where it is. Lowercase commands return
        // the header position and total size. Uppercase commands return the content position and
        // content length, minus the leading unused-bits byte for BITSTRING. Example: 04 03 AA BB
        // CC gives the AA byte with size 3 for 'Q', and the 04 byte with size 5 for 'q'.
        int HdrP;  int Size;  int Sz;
        int t = DP.Get();
        boolean eq;
        switch (c) {
            case 'S': // SEQ
            case 's': // seq
                eq = t == 0x30;
                break;
            case 'U': // SET
            case 'u': // set
                eq = t == 0x31;
                break;
            case 'I': // INTEGER
            case 'i': // INTEGER
                eq = t == 0x02;
                break;
            case 'B': // BOOLEAN
            case 'b': // boolean
                eq = t == 0x01;
                break;
            case 'Q': // OCTETSTRING
            case 'q': // octetstring
                eq = t == 0x04;
                break;
            case 'R': // REAL
            case 'r': // real
                eq = t == 0x09;
                break;
            case 'N': // NULL
            case 'n': // NULL
                eq = t == 0x05;
                break;
            case 'Z': // ENUMERATED
            case 'z': // enumerated
                eq = t == 0x0a;
                break;
            case 'D': // OID
            case 'd': // OID
                eq = t == 0x06;
                break;
            case 'G': // BITSTRING
            case 'g': // BITSTRING
                eq = t == 0x03;
                break;
            case 'Y': // any tag, byte val
            case 'y': // any tag, byte val
                eq = (t & 0xC0) != 0 && (t & 0x1f) == cNN;
                break;
            case 'E': // explicit tagged
            case 'e': // explicit tagged
                eq = (t & 0xC0) != 0 && (t & 0x20) != 0;
                if (cNN >= 0) eq = eq && (t & 0x1F) == cNN;
                break;
            case 'X': // any tag
            case 'x': // any tag
                eq = true;
                break;
            case 'T': // time
            case 't': // time
                eq = t == 0x17 || t == 0x18;
                break;
            case 'C': // character string
            case 'c': // character string
                eq = t == 0x0c ||
                     t == 0x12 ||
                     t == 0x13 ||
                     t == 0x14 ||
                     t == 0x15 ||
                     t == 0x16 ||
                     t == 0x19 ||
                     t == 0x1a ||
                     t == 0x1b ||
                     t == 0x1c ||
                     t == 0x1e;
                break;
            default: {
                throw new DdecException(DdecException.derrInvalidTemplate);
            }
       }
       if (!eq) throw new DdecException(DdecException.derrInvalidType);

        HdrP = DP.getPosition();
        DP.Next();
        Sz = DdecGetObjLen(DP);
        if (Sz < 0)
            throw new DdecException(DdecException.derrOutOfBounds);

        if (c >= 'a') {
            // Header length (position after the length field minus the tag position) plus content
            // length.
            Sz = DP.getPosition() - HdrP + Sz;
        } else {
            if (t == 3) {   // BITSTRING starts with zero byte
                DP.Next();
                Sz--;
            }
            HdrP = DP.getPosition();
        }

        // The returned range must end within the bound, checked without overflow.
        if (Sz < 0 || Sz > aMaxDP - HdrP)
            throw new DdecException(DdecException.derrOutOfBounds);

        // The result is a separate pointer placed at HdrP.
        Pointer outPtr = DP.ClonePos(0);
        outPtr.SetPosition(HdrP);
        Size = Sz;
        return new Two<Pointer, Integer>(outPtr, Size);
    }

// get DER element pointer
// вход:  vector, address of template
// выход: pointer to found object, и размер объекта
    public static Two<Pointer, Integer> DerGetElementPtr(byte[] Der, String tpl) throws DdecException {
        Pointer p = new Pointer(Der);
        return DerGetElementPtr (p, tpl);
    }

    /**
     * Interprets the template from left to right. Spaces separate commands, a leading 'o' makes a
     * skip optional, digits after E, e, Y, y or x give cNN, and an '=' after G or Q is ignored. A
     * command that ends the template picks the element with DdecGetPtr; otherwise uppercase
     * commands enter, lowercase commands skip, and a, f and F search by OID. Example: "S S e0 I"
     * enters two SEQUENCEs, skips an [0] element and returns the INTEGER content.
     */
    public static Two<Pointer, Integer> DerGetElementPtr(Pointer Der, String tpl) throws DdecException {
        char c;  int cNN;  boolean optional;
        Pointer DP = Der.ClonePos(0);

        if (Der.isNULL()) throw new DdecException(DdecException.derrOutOfBounds);
        int ix = 0;
        int MaxDP = Integer.MAX_VALUE;
        int tots = DerGetTotalSize(DP);
        // The first bound is the end of the outermost element; if its header cannot be sized,
        // reads are bounded only by Integer.MAX_VALUE.
        if (tots > 0) MaxDP = DP.getPosition() + DerGetTotalSize(DP);

        while (true) {
            while (ix < tpl.length() && tpl.charAt(ix) == ' ') ix++;
            if (DP.getPosition() >= MaxDP)
                throw new DdecException(DdecException.derrOutOfBounds);
            optional = false;
            if (ix < tpl.length() && tpl.charAt(ix) == 'o') {
                optional = true;
                ix++;
            }
            c = tpl.charAt(ix); ix++;
            // cNN -1 means no tag number was given.
            cNN = -1;
            switch (c) {
                case 'E':
                case 'e':
                case 'Y':
                case 'y':
                case 'x':
                    while (ix < tpl.length() && tpl.charAt(ix) >= '0' && tpl.charAt(ix) <= '9') {
                        if (cNN == -1) cNN = 0;
                        cNN = cNN * 10 + (tpl.charAt(ix) - 48 /* '0' */);
                        ix++;
                    }
                    break;
                case 'G':
                case 'Q':
                    if (ix < tpl.length() && tpl.charAt(ix)=='=') ix++;
                    break;
            }
            if ((c == 'a') || (c == 'f') || (c == 'F')) {
                Two<Integer, Integer> tmp = DdecFindRdnSet(DP, c, ix, tpl, MaxDP);
                ix = tmp.first; MaxDP = tmp.second;
                // When the OID is the last thing in the template, the result is the rest of the
                // matched entry after the OID.
                if (ix == tpl.length()) {
                    Pointer dataPtr = DP;
                    int dataSize = MaxDP - DP.getPosition();
                    return new Two<Pointer, Integer>(dataPtr, dataSize);
                }
            }
            else
            if (ix == tpl.length()) {
                // The last command picks its element whatever its case; the case then only decides
                // header or content.
                return DdecGetPtr(DP, c, cNN, MaxDP);
            }
            else if (c >= 'A' && c <= 'Z') {
                MaxDP = DdecEnter(DP, c, cNN, MaxDP);
            }
            else {
                DdecSkip (DP, c, cNN, optional, MaxDP);
            }
        } //end while (true)
    }
    //end DerGetElementPtr(Pointer Der, String tpl)


    private static void DerEnumElements( byte[] Der, String tplin, Method Event, Pointer context) throws InvocationTargetException, IllegalAccessException, DdecException {
        // Calls Event as a static method (null receiver) with one Two argument holding context and
        // the current element pointer. That pointer is the cursor itself, which moves on after the
        // call returns.
        DerSearchRec sr = DerFindFirstElement(Der, tplin);
        while (sr != null) {
            if (Event != null) {
                Event.invoke( null, new Two<Pointer, Pointer>(context, sr.der));
            }
            sr = DerFindNextElement(sr);
        }
    }

    public static DerSearchRec DerFindFirstElement(byte[] Der, String tplin) {
        return DerFindFirstElement(new Pointer(Der), tplin);
    }

    /**
     * Locates a range with the template and enumerates what lies in it. If the last command is
     * uppercase, the range is the content, so the children come one by one; if lowercase, it is
     * the whole element, which comes back as the only item. Returns null if the template fails or
     * the range is empty.
     */
    public static DerSearchRec DerFindFirstElement(Pointer Der, String tplin) {
        DerSearchRec searchRec = new DerSearchRec();
        Two<Pointer, Integer> o;
        try {
            o = DerGetElementPtr(Der, tplin);
        }
        catch (DdecException e) {
            return null;
        }
        searchRec.der = o.first;
        searchRec._p2 = o.first.ClonePos(o.second);
        // Size 0 makes the first DerFindNextElement stay in place and measure the first child.
        searchRec.size = 0;
        return DerFindNextElement(searchRec);
    }

    public static DerSearchRec DerFindNextElement(DerSearchRec searchRec) {
        // Advances past the previous element; the record is changed in place and returned, or null
        // at the end.
        searchRec.der.Next(searchRec.size);
        try {
            if (searchRec.der.getPosition() >= searchRec._p2.getPosition())
                throw new DdecException(DdecException.derrNoMoreData);
            // A zero byte ends the walk, which covers the 00 00 end-of-contents marker of
            // indefinite-length data.
            if (searchRec.der.Get() == 0)
                throw new DdecException(DdecException.derrNoMoreData);
            searchRec.size = DerGetTotalSize(searchRec.der); // found a DER header
            // An unparsable header (size 0) also ends the walk.
            if (searchRec.size <= 0 || searchRec.size > Integer.MAX_VALUE - searchRec.der.getPosition())
                throw new DdecException(DdecException.derrNoMoreData);
        }
        catch (DdecException e) {
            return null;
        }
        return searchRec;
    }
    
    public static byte[] DerGetElementBuf(byte[] Der, String tplin) throws DdecException {
        return DerGetElementBuf(new Pointer(Der), tplin);
    }

    /**
     * Copies o.second bytes from the found position, so uppercase templates give the content and
     * lowercase ones the full encoding.
     */
    public static byte[] DerGetElementBuf(Pointer Der, String tplin) throws DdecException {
        Two<Pointer, Integer> o = DerGetElementPtr(Der, tplin);
        return o.first.Copy(o.second);
    }

    public static byte[] DerGetElementForward(byte[] Der, String tpl) throws DdecException {
        return DerGetElementBuf(Der, tpl);
    }

    public static byte[] DerGetElementReverse(byte[] Der, String tpl) throws DdecException {
        return DerGetElementReverse(new Pointer(Der), tpl);
    }

    /**
     * Reverses the byte order, so big-endian DER content comes back least significant byte first;
     * content 01 02 03 yields 03 02 01.
     */
    public static byte[] DerGetElementReverse(Pointer Der, String tpl) throws DdecException {
            byte[] Value = DerGetElementBuf(Der, tpl);
            byte[] v = new byte[Value.length];
            for (int i=0; i<v.length; i++)
                v[i] = Value[v.length-1-i];
            return v;
    }

    /**
     * Returns the bytes in stored order.
     */
    public static byte[] DerGetElementOctetsLSB(byte[] Der, String tpl) throws DdecException {
        return DerGetElementForward(Der, tpl);
    }

    /**
     * Returns the bytes reversed.
     */
    public static byte[] DerGetElementOctets(byte[] Der, String tpl) throws DdecException {
        return DerGetElementReverse(Der, tpl);
    }

    /**
     * Reversed as well; with an uppercase G, the unused-bits byte is already excluded.
     */
    public static byte[] DerGetElementBitstring(byte[] Der, String tpl) throws DdecException {
        return DerGetElementReverse(Der, tpl);
    }

    public static String DerGetElementOid(byte[] Der, String tpl) throws DdecException {
        return DerGetElementOid(new Pointer(Der), tpl);
    }

    /**
     * Decodes base-128 subidentifiers: each byte adds 7 bits, and a byte with bit 0x80 clear ends
     * one. The first subidentifier is split into id/40, written as one character, and id%40.
     * Example: 2A 86 48 gives 42, then "1.2", then 6*128 + 72 = 840, giving "1.2.840". Needs a
     * content pointer, as from an uppercase D.
     */
    public static String DerGetElementOid(Pointer Der, String tpl) throws DdecException {
        String oidStr = "";
        Two<Pointer, Integer> o = DerGetElementPtr(Der, tpl);
        Pointer pBuf = o.first;
        int sz = o.second;
        if (sz < 1) throw new DdecException(DdecException.derrInvalidValue);
        int id;
        for (int i = 0; i < sz;) {
            id = 0;
            do {
                // Content that ends while bit 0x80 is still set is invalid.
                if (i >= sz) throw new DdecException(DdecException.derrInvalidValue);
                id = (id << 7) + (pBuf.Get(i) & 0x7f);
                i++;
            } while ((pBuf.Get(i-1) & 0x80) != 0);
            if (oidStr.equals("")) {
                oidStr += (char)(id / 40 + 48 /* '0' */);
                id %= 40;
            }
            oidStr += "." + id;
        }
        return oidStr;
    }

    public static void DerGetElementBigInt(byte[] Der, String tpl, byte[] Value) throws DdecException {
        DerGetElementBigInt(new Pointer(Der),tpl,Value);
    }

    /**
     * Fills Value, least significant byte first, with the integer sign-extended to Value.length;
     * the top bit of the last reversed byte (the first DER byte) gives the sign. Example: content
     * FF 7F becomes 7F FF FF FF in a 4-byte Value, which DerGetElementInt reads as -129. The
     * content must be non-empty and no longer than Value, or indexing throws.
     */
    public static void DerGetElementBigInt(Pointer Der, String tpl, byte[] Value) throws DdecException {
        byte[] value = DerGetElementReverse(Der, tpl);
        byte sgx = 0;
        if ((value[value.length-1] & 0x80) != 0)
            sgx = (byte) 0xff;
        for (int i=0; i<Value.length; i++)
            Value[i] = sgx;
        System.arraycopy(value,0,Value,0,value.length);
    }

    public static int DerGetElementInt(byte[] Der, String tpl) throws DdecException {
        return DerGetElementInt(new Pointer(Der), tpl);
    }

    public static int DerGetElementInt(Pointer Der, String tpl) throws DdecException {
        byte[] a = new byte[4];
        DerGetElementBigInt(Der, tpl, a);
        // Assembles the four little-endian bytes; wrapping of the top byte into the sign bit gives
        // the two's-complement value.
        return (((int)a[3]&0xFF) << 24) + (((int)a[2]&0xFF) << 16) + (((int)a[1]&0xFF)<< 8)  + (((int)a[0]&0xFF));
    }

    public static long DerGetElementInt64(byte[] Der, String tpl) throws DdecException {
        byte[] a = new byte[8];
        DerGetElementBigInt(Der, tpl, a);

        // Same scheme with eight bytes: the low four and the high four are added separately, each
        // shifted into place.
        long v = (((long)a[3]&0xFF) << 24) + (((long)a[2]&0xFF) << 16) + (((long)a[1]&0xFF)<< 8)  + (((long)a[0]&0xFF));

        v  = v + (((long)a[4]&0xFF) << 32) + (((long)a[5]&0xFF) << 40) + (((long)a[6]&0xFF) << 48)  + (((long)a[7]&0xFF) << 56);
        return v;
    }

    public static boolean DerGetElementBool(byte[] Der, String tpl) throws DdecException {
        return DerGetElementBool(new Pointer(Der), tpl);
    }

    public static boolean DerGetElementBool(Pointer Der, String tpl) throws DdecException {
        byte[] a = DerGetElementBuf(Der, tpl);
        // Any non-zero first byte is true; with an uppercase B, this is the content byte.
        return a[0] != 0;
    }

    public static void DerGetElementNull(byte[] Der, String tpl) throws  DdecException {
        DerGetElementNull(new Pointer(Der), tpl);
    }

    public static  void DerGetElementNull(Pointer Der, String tpl) throws DdecException {
        // Only locates the element; the thrown exception is the only outcome.
        DerGetElementPtr(Der, tpl);
    }

    /**
     * Present means the whole template resolves; any DdecException gives false.
     */
    public static boolean DerIsElementPresent(Pointer Der, String tplin) {
        try {
            DerGetElementNull(Der, tplin);
            return true;
        }
        catch (DdecException e) {
            return false;
        }
    }

    public static boolean DerIsElementPresent(byte[] Der, String tplin) {
        return DerIsElementPresent (new Pointer(Der), tplin);
    }

    public static String DerGetElementStr(byte[] Der, String tpl) throws DdecException {
        return DerGetElementStr(new Pointer(Der), tpl);
    }

    /**
     * Reads the tag by stepping back from the value pointer with DdecPickTag, so the template
     * should end in an uppercase command such as C. BMPString (0x1e) is decoded as UTF-16BE, and
     * every other tag as UTF-8.
     */
    public static String DerGetElementStr(Pointer Der, String tpl) throws DdecException {
        String strUtf8 = "";

        Two<Pointer, Integer> o = DerGetElementPtr(Der, tpl);
        Pointer ps = o.first;
        int vSize = o.second;

        int tag = DdecPickTag(ps, vSize);
        byte[] b = ps.Copy(vSize);

        if (tag != 0x1e) {
            try {
                strUtf8 = new String(b, "UTF8");
            } catch (UnsupportedEncodingException e) {
                // If the charset is unsupported, the trace is printed and strUtf8 keeps its
                // initial value.
                e.printStackTrace();
            }
            return strUtf8;
        }
        // BMPString content is decoded as UTF-16BE.
        if (tag == 0x1e) {
            try {
                strUtf8 = new String(b,"UTF-16BE");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return strUtf8;
        }
        throw new DdecException(DdecException.derrInvalidType);
    }

    public static long DerGetElementTime(byte[] Der, String tpl) throws DdecException {
        return DerGetElementTime(new Pointer(Der), tpl);
    }

    /**
     * Decodes UTCTime or GeneralizedTime digits into epoch milliseconds in GMT; the template
     * should pick the content (uppercase T). Each character becomes its digit by subtracting '0',
     * then digit pairs are read in the order year, month, day, hour, minute, second, and trailing
     * characters such as Z are ignored.
     */
    public static long DerGetElementTime(Pointer Der, String tpl) throws DdecException {

    Calendar c;
    byte[] timestr = DerGetElementBuf(Der, tpl);
    for (int i = 0; i < timestr.length; i++)
        timestr[i] -= 48;
    Pointer t2 = new Pointer(timestr);

        int Year;  int mon;  int mday;  int hour;  int min;  int sec;
        Year = t2.Get(); t2.Next(); Year = Year * 10 + t2.Get(); t2.Next();
        // Longer than 13 characters (UTCTime YYMMDDhhmmssZ has 13) means a four-digit year;
        // otherwise two-digit years pivot at 50, so 49 becomes 2049 and 50 becomes 1950.
        if (timestr.length > 13) {
           Year = Year * 10 + t2.Get(); t2.Next();  Year = Year * 10 + t2.Get(); t2.Next();
        } else if (Year < 50) Year = 2000 + Year;
            else Year = 1900 + Year;
        mon= t2.Get(); t2.Next(); mon= mon *10 + t2.Get(); t2.Next();
        // Calendar months are zero-based.
        mon--;
        mday= t2.Get(); t2.Next(); mday= mday *10 + t2.Get(); t2.Next();
        hour= t2.Get(); t2.Next(); hour= hour *10 + t2.Get(); t2.Next();
        min= t2.Get(); t2.Next(); min= min *10 + t2.Get(); t2.Next();
        sec= t2.Get(); t2.Next(); sec= sec *10 + t2.Get();

        c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.set(Year, mon, mday, hour, min, sec);
        return c.getTimeInMillis();
    }


}
