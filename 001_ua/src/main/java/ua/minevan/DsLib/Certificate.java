/*
 * Wraps one DER-encoded certificate held in cer and answers questions about its fields, extensions
 * and public key by passing path templates to Ddec. loadFromFile and loadFromMemory check the DER
 * total size against the input length, then call refreshState. refreshState copies the public key
 * info into pPublicKey, throwing if it is absent, and the extensions block into pExtensions,
 * falling back to emptyExtensions. Extension accessors read only pExtensions and return null,
 * false, 0, -1 or an empty string when data is missing, while core fields throw
 * CertificateException with ERR_CORRUPTED. Name lookups map short attribute keys to OIDs through
 * X500KeysOids before searching a DN.
 */
package ua.minevan.DsLib;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DdecException;
import ua.minevan.DsLib.Utils.Pointer;
import ua.minevan.DsLib.Utils.Three;
import ua.minevan.DsLib.Utils.Two;

public class Certificate {
    final int
            ERR_FILE_NOT_FOUND = (-3), // DS_ERR_FILE_NOT_FOUND
            ERR_CORRUPTED = (-9) // DS_ERR_DATA_CORRUPTED
            ;
    /**
     * Fallback for pExtensions when the certificate has no readable extensions block, so extension
     * lookups never receive null.
     */
    final byte[] emptyExtensions = { (byte)0x30, (byte)0x00 }; // : 00000000: 30 00
    /**
     * cer is the whole encoding. pExtensions and pPublicKey are copies cut from it by refreshState
     * and read by most accessors.
     */
    private byte[] cer;
    private byte[] pExtensions;
    private byte[] pPublicKey;

    /**
     * Leaves every field null; clone uses it and then fills them.
     */
    public Certificate()
    {

    }

    public Certificate(String fileName) throws IOException, CertificateException
    {
        loadFromFile(fileName);
    }

    public Certificate(byte[] data) throws  CertificateException
    {
        loadFromMemory(data);
    }

    @Override
    public Certificate clone()
    {
        // The copy shares the same three arrays with this object rather than duplicating them.
        Certificate c = new Certificate();
        c.cer = cer;
        c.pExtensions = pExtensions;
        c.pPublicKey = pPublicKey;
        return c;
    }

    public final byte[] getEncoded()
    {
        return cer;
    }

    /**
     * Returns the raw serial buffer as Ddec yields it. isMyIdentifier compares it byte for byte,
     * and the CRL check also requires equal length.
     */
    public final byte[] getSerial() throws CertificateException
    {
        try { return Ddec.DerGetElementBuf(cer, "SSoe0i"); }
        catch (DdecException e) { throw new CertificateException(ERR_CORRUPTED); }
    }

    public final byte[] getIssuerDN() throws CertificateException
    {
        try { return Ddec.DerGetElementBuf(cer, "SSoe0iss"); }
        catch (DdecException e) { throw new CertificateException(ERR_CORRUPTED); }
    }

    public final byte[] getSubjectDN() throws CertificateException
    {
        try { return Ddec.DerGetElementBuf(cer, "SSoe0issss"); }
        catch (DdecException e) { throw new CertificateException(ERR_CORRUPTED); }
    }

    /**
     * nameKey is either a short key from X500KeysOids such as "CN" or a dotted OID. Returns null
     * when the key is unknown or the attribute is absent.
     */
    public final String getIssuerName(String nameKey) throws CertificateException
    {
        return getRdnAttributeStr(getIssuerDN(), nameKey);
    }

    public final String getSubjectName(String nameKey) throws CertificateException
    {
        return getRdnAttributeStr(getSubjectDN(), nameKey);
    }

    public final long getNotBefore() throws CertificateException
    {
        try { return Ddec.DerGetElementTime(cer, "SSoe0issST"); }
        catch (DdecException e) { throw new CertificateException(ERR_CORRUPTED); }
    }

    public final long getNotAfter() throws CertificateException
    {
        try { return Ddec.DerGetElementTime(cer, "SSoe0issStT"); }
        catch (DdecException e) { throw new CertificateException(ERR_CORRUPTED); }
    }

    // X509.cert["id-ce-basicConstraints"].CA == TRUE
    public final boolean isCA()
    {
        // Any lookup failure, including a missing basic constraints extension, gives false.
        try { return Ddec.DerGetElementBool(pExtensions, "f2.5.29.19 obQ=SB"); }
        catch (DdecException e) { return false; }
    }

    /**
     * Returns -1 without a basic constraints value, Integer.MAX_VALUE when that value has no path
     * length integer, and otherwise the integer. For example, a value holding only the CA flag
     * gives MAX_VALUE.
     */
    public final int getMaxPathLength()
    {
        byte[] bcePtr;
        try { bcePtr = Ddec.DerGetElementBuf(pExtensions, "f2.5.29.19 obQ=s"); }
        catch (DdecException e) { return -1; } // no bce
        try { return Ddec.DerGetElementInt(bcePtr, "SbI"); }
        catch (DdecException e) { return Integer.MAX_VALUE; } // no pathLength: unlimited
    }

    /**
     * Compares names only, the user certificate's issuer DN against this certificate's subject DN;
     * no signature is checked.
     */
    public final boolean isSignerOf(Certificate userCert) throws CertificateException
    {
        byte[] iPtr;
        try { iPtr = Ddec.DerGetElementBuf(userCert.cer, "SSoe0iss"); }
        catch (DdecException e) { throw new CertificateException(ERR_CORRUPTED); }
        byte[] sPtr;
        try { sPtr = Ddec.DerGetElementBuf(cer, "SSoe0issss"); }
        catch (DdecException e) { throw new CertificateException(ERR_CORRUPTED); }
        return new Pointer(iPtr).CompareTo(sPtr);
    }

    /**
     * True whenever issuer and subject names match, regardless of which key signed the
     * certificate.
     */
    public final boolean isSelfSigned() throws CertificateException
    {
        return isSignerOf(this);
    }

    /**
     * Returns the first byte of the key usage value found by DerGetElementForward, or 0 when the
     * extension is missing or unreadable, so callers test bits of that byte.
     */
    public final byte getKu()
    {
        try
        {
            return Ddec.DerGetElementForward(pExtensions, "f2.5.29.15 obQ=G")[0];
        }
        catch (DdecException e) { return 0; } // no ku
    }

    public final boolean isEkuPresent(String oid)
    {
        // The OID is encoded once and compared with each listed purpose; a match needs equal size
        // and a successful CompareTo.
        byte[] encoded = Ddec.DerEncodeOid(oid);
        for (Ddec.DerSearchRec sr = Ddec.DerFindFirstElement(pExtensions, "f2.5.29.37 obQ=S");
             sr != null;
             sr = Ddec.DerFindNextElement(sr))
        {
            if (sr.size == encoded.length && sr.der.CompareTo(encoded)) return true;
        }
        return false;
    }

    /**
     * A missing or non-critical extended key usage extension allows any oid, even null. When it is
     * critical, a null or empty oid is refused and any other oid must be listed.
     */
    public final boolean isEkuAllowed(String oid)
    {
        boolean critical;
        try { critical = Ddec.DerGetElementBool(pExtensions, "f2.5.29.37 B"); }
        catch (DdecException e) { critical = false; }
        if ( ! critical) return true;
        // critical: If extension critical & defined purposeId not in the list -> chain not valid
        if (oid == null || oid.equals("")) return false;
        // critical: any defined allowed
        return isEkuPresent(oid);
    }

    // ret TRUE if cert has critical EKU except allowed EKU
    public final boolean hasCriticalEkuExcept(String oidsCsv)
    {
        boolean critical;
        try { critical = Ddec.DerGetElementBool(pExtensions, "f2.5.29.37 B"); }
        catch (DdecException e) { critical = false; }
        // A missing or non-critical flag restricts nothing, so the answer is false.
        if ( ! critical) return false;
        for (Ddec.DerSearchRec sr = Ddec.DerFindFirstElement(pExtensions, "f2.5.29.37 obQ=S");
             sr != null;
             sr = Ddec.DerFindNextElement(sr))
        {
            // Any listed purpose outside oidsCsv is enough to return true.
            if ( ! Ddec.DerIsOidInCsvList(sr.der, oidsCsv) ) return true;
        }
        return false;
    }

    // ret TRUE if cert has a critical extension except the allowed ones
    public final boolean hasCriticalExtensionExcept(String oidsCsv)
    {
        // Walks each extension in the cached block. One whose critical flag cannot be read is
        // skipped by the outer catch, and an unreadable OID is passed on as null.
        for (Ddec.DerSearchRec sr = Ddec.DerFindFirstElement(pExtensions, "S");
             sr != null;
             sr = Ddec.DerFindNextElement(sr))
        {
            try
            {
                if ( ! Ddec.DerGetElementBool(sr.der, "SdB") ) continue; // not critical
                byte[] oid;
                try { oid = Ddec.DerGetElementBuf(sr.der, "Sd"); }
                catch (DdecException e) { oid = null; }
                if ( ! Ddec.DerIsOidInCsvList(oid, oidsCsv) ) return true;
            }
            catch (DdecException e) {}
        }
        return false;
    }

    public final boolean isExtensionPresent(String oid)
    {
        try {
            getExtensionPtr(oid);
            return true;
        }
        catch (DdecException e) { return false; }
    }

    public final Two<byte[], Boolean> getExtension(String oid)
    {
        Three<Pointer, Integer, Boolean> o;
        try { o = getExtensionPtr(oid); }
        catch (DdecException e) { return new Two<byte[], Boolean>(null, false); }
        // Returns a copy of the extension value with its critical flag, or (null, false) when the
        // extension is absent.
        return new Two<byte[], Boolean>(o.first.Copy(o.second), o.third);
    }

    public final byte[] getSubjectKeyIdentifier()
    {
        try { return Ddec.DerGetElementBuf(pExtensions, "f2.5.29.14 obQ=Q"); }
        catch (DdecException e) { return null; }
    }

    public final byte[] getAuthorityKeyIdentifier()
    {
        try { return Ddec.DerGetElementBuf(pExtensions, "f2.5.29.35 obQ=SY0"); }
        catch (DdecException e) { return null; }
    }

    // subjectAltName first, then the e-mail attribute of the subject
    public final String getEMail() throws CertificateDataNotFoundException
    {
        try {
            return Ddec.DerGetElementStr(pExtensions, "F2.5.29.17obQ=SY1");
        }
        catch (DdecException e) {
            try
            {
                // Falls back to the subject DN attribute 1.2.840.113549.1.9.1; if both lookups
                // fail, CertificateDataNotFoundException is thrown.
                return Ddec.DerGetElementStr(cer, "SSoe0isssF1.2.840.113549.1.9.1C");
            }
            catch (DdecException e1) { throw new CertificateDataNotFoundException(); }
        }
    }

    public final String getCRLDistributionPointUri(int ix)
    {
        // Name type 6 becomes template "Y6" in getCRLDistributionPoint; the result is "" when ix
        // is past the last distribution point.
        return getCRLDistributionPoint(ix, (byte)6, false);
    }

    public final String getFreshestCRLDistributionPointUri(int ix)
    {
        return getCRLDistributionPoint(ix, (byte)6, true);
    }

    public final String getOCSPResponder(int ix)
    {
        // Compared against the first element of each access description. Entries that don't match
        // are skipped and don't consume ix.
        final byte[] encodedOidOCSP= { 6, 8, 43,6,1,5,5,7,48,1 };
        for (Ddec.DerSearchRec sr = Ddec.DerFindFirstElement(pExtensions, "f1.3.6.1.5.5.7.1.1 obQ=S");
             sr != null;
             sr = Ddec.DerFindNextElement(sr))
        {
            try
            {
                Two<Pointer, Integer> o = Ddec.DerGetElementPtr(sr.der, "Sd");
                if ( ! o.first.CompareTo(encodedOidOCSP) ) continue;
                try
                {
                    byte[] b = Ddec.DerGetElementBuf(sr.der, "SdY6");
                    // ix counts only matching entries whose location could be read; for example,
                    // ix 1 returns the second such location.
                    if (ix == 0)
                    {
                        try
                        {
                            // Returns null only if the UTF-8 decoding throws
                            // UnsupportedEncodingException.
                            return new String(b, "UTF8");
                        }
                        catch (UnsupportedEncodingException e) { return null; }
                    }
                    ix--;
                }
                catch (DdecException e) { continue; }
            }
            catch (DdecException e) { }
        }
        return ""; // OK[NOT PRESENT]
    }

    public final boolean isValidAtTime(long t) throws CertificateException
    {
        if (t == 0)
            t = System.currentTimeMillis();
        // A t of 0 means now, and both bounds are inclusive. Unreadable validity dates throw
        // instead of returning false.
        return (t >= getNotBefore() && t <= getNotAfter());
    }

    public final boolean isEqualTo(Certificate aCert)
    {
        return (new Pointer(aCert.getEncoded())).CompareTo(cer);
    }

    public final boolean isMyIdentifier(byte[] derKidOrIDNSN)
    {
        // Inputs shorter than 3 bytes match nothing. A first byte other than 0x30 is treated as a
        // bare key identifier, and 0x30 as an issuer-and-serial structure.
        if (derKidOrIDNSN.length < 3) return false;
        if ( derKidOrIDNSN[0] != 0x30 )
        {
            // subject key identifier as OCTET STRING
            if ( derKidOrIDNSN[0] == 4 && derKidOrIDNSN[1] != 0 && derKidOrIDNSN[1] <= 127 )
            {
                byte[] kid = getSubjectKeyIdentifier();
                // The identifier length must equal the input length minus its two header bytes.
                // For example, input {4, 3, a, b, c} matches a 3-byte subject key identifier a b
                // c.
                if (kid == null || kid.length != derKidOrIDNSN.length - 2)
                    return false;
                for (int i = 0; i < kid.length; i++)
                {
                    if (kid[i] != derKidOrIDNSN[i + 2]) return false;
                }
                return true;
            }
            return false;
        }
        // Both the serial and the issuer name must equal this certificate's values byte for byte.
        // Any exception, including a parse failure or a corrupted own certificate, yields false.
        try
        {
            // notIDNSN
            byte[] sn = Ddec.DerGetElementBuf(derKidOrIDNSN, "Ssi");
            if ( ! Arrays.equals(sn, getSerial()) ) return false;
            byte[] dn = Ddec.DerGetElementBuf(derKidOrIDNSN, "Ss");
            return Arrays.equals(dn, getIssuerDN());
        }
        catch (Exception e) { return false; }
    }

    public final byte[] getPublicKeyInfo()
    {
        // Returns the cached array itself, as filled by refreshState.
        return pPublicKey;
    }

    public final byte[] getPublicKeyAlg() throws CertificateException
    {
        try { return Ddec.DerGetElementBuf(pPublicKey, "Ss"); }
        catch (DdecException e) { throw new CertificateException(ERR_CORRUPTED); }
    }

    public final String getPublicKeyAlgOid() throws CertificateException
    {
        try { return Ddec.DerGetElementOid(pPublicKey, "SSD"); }
        catch (DdecException e) { throw new CertificateException(ERR_CORRUPTED); }
    }

    public final byte[] getPublicKeyAlgParams()
    {
        // Returns null when the parameters are absent rather than throwing.
        try { return Ddec.DerGetElementBuf(pPublicKey, "SSdx"); }
        catch (DdecException e) { return null; }
    }

    public final byte[] getPublicKey() throws CertificateException
    {
        try { return Ddec.DerGetElementBuf(pPublicKey, "SsGx"); }
        catch (DdecException e) { throw new CertificateException(ERR_CORRUPTED); }
    }

    public final byte[] getSignatureAlg() throws CertificateException
    {
        try { return Ddec.DerGetElementBuf(cer, "Sss"); }
        catch (DdecException e) { throw new CertificateException(ERR_CORRUPTED); }
    }

    public final String getSignatureAlgOid() throws CertificateException
    {
        try { return Ddec.DerGetElementOid(cer, "SsSD"); }
        catch (DdecException e) { throw new CertificateException(ERR_CORRUPTED); }
    }

    public final byte[] getSignatureAlgParams()
    {
        try {
            byte[] b = Ddec.DerGetElementBuf(cer, "SsSdx");
            // A two-byte parameters buffer is reported as null, the same as a failed lookup.
            if (b.length != 2)  // not 05 00
                return b;
        }
        catch (DdecException e) { }
        return null;
    }

    public final Two<Pointer, Integer> getSignedDataPtr() throws CertificateException
    {
        try { return Ddec.DerGetElementPtr(cer, "Ss"); }
        catch (DdecException e) { throw new CertificateException(ERR_CORRUPTED); }
    }

    public final Two<Pointer, Integer> getSignaturePtr() throws CertificateException
    {
        try { return Ddec.DerGetElementPtr(cer, "SssG"); }
        catch (DdecException e) { throw new CertificateException(ERR_CORRUPTED); }
    }

    private void loadFromFile(String fileName) throws CertificateException, IOException
    {
        File f = new File(fileName);
        if ( ! f.exists())
            throw new CertificateException(ERR_FILE_NOT_FOUND);
        FileInputStream reader = new FileInputStream(f);
        cer = new byte[(int)f.length()];
        reader.read(cer);
        reader.close();
        if(cer.length != Ddec.DerGetTotalSize(cer))
            throw new CertificateException(ERR_CORRUPTED);
        refreshState();
    }

    private void loadFromMemory(byte[] data) throws CertificateException
    {
        int size = data.length;
        if(size <= 8 || Ddec.DerGetTotalSize(data) != size)
            throw new CertificateException(ERR_CORRUPTED);
        cer = data.clone();
        refreshState();
    }

    /**
     * Runs after every successful load. The public key info is mandatory and its absence rejects
     * the certificate, while the extensions block is optional.
     */
    private void refreshState() throws CertificateException
    {
        Two<Pointer, Integer> o;
        // save in cache pPublicKey
        try { o = Ddec.DerGetElementPtr(cer, "SSoe0isssss"); }
        catch (DdecException e) { throw new CertificateException(ERR_CORRUPTED); }
        pPublicKey = o.first.Copy(o.second);

        // save in cache pExtensions if present
        try
        {
            o = Ddec.DerGetElementPtr(cer, "SSoe0isssssoy1oy2E3s");
            pExtensions = o.first.Copy(o.second);
        }
        catch (DdecException e) { pExtensions = emptyExtensions; }
    }

    // Result: extension value pointer, its size and the critical flag
    private Three<Pointer, Integer, Boolean> getExtensionPtr(String oid)
            throws DdecException // "No such extension" if not found
    {
        String tpl = "f";
        tpl += oid;
        boolean isCritical = false;
        try { isCritical = Ddec.DerGetElementBool(pExtensions, tpl + "B"); }
        catch (DdecException e) { }
        tpl += "obQ";
        Two<Pointer, Integer> o = Ddec.DerGetElementPtr(pExtensions, tpl);
        return new Three<>(o.first, o.second, isCritical);
    }

    /**
     * ix selects a distribution point by position. For the selected one, every name of the
     * requested type is joined with "|", so two URIs a and b give "a|b". Names of other types fail
     * the lookup and are skipped; "" is returned when ix is past the last entry or no name
     * matches.
     */
    private String getCRLDistributionPoint(int ix, byte nameType, boolean delta)
    {
        // (char)(6 + '0') is '6', so type 6 gives "Y6"; this mapping yields a single digit only
        // for types 0 to 9.
        String tplName = "Y" + (char)(nameType + '0');
        String tplCrl = "f2.5.29.31 obQ=S";
        if (delta) tplCrl = "f2.5.29.46 obQ=S";
        for (Ddec.DerSearchRec sr = Ddec.DerFindFirstElement(pExtensions, tplCrl);
             sr != null;
             sr = Ddec.DerFindNextElement(sr))
        {
            if (ix == 0)
            {
                String result = "";
                for (Ddec.DerSearchRec srnm = Ddec.DerFindFirstElement(sr.der, "SE0E0");
                     srnm != null;
                     srnm = Ddec.DerFindNextElement(srnm))
                {
                    try
                    {
                        byte[] b = Ddec.DerGetElementBuf(srnm.der, tplName);
                        if (result.equals(""))
                        {
                            try
                            {
                                result = new String(b, "UTF8");
                            }
                            catch (UnsupportedEncodingException e) { }
                        }
                        else
                        {
                            try
                            {
                                result += "|" + new String(b, "UTF8"); // next/last
                            }
                            catch (UnsupportedEncodingException e) { }
                        }
                    }
                    catch (DdecException e) { }
                }
                return result; // OK (up to NOT PRESENT)
            }
            ix--;
        }
        return ""; // OK[NOT PRESENT]
    }

    /**
     * Per-instance table pairing short attribute keys with their OIDs, used by getRdnAttributeStr
     * with exact, case-sensitive matching.
     */
    final ST_X509KeyOidts[] X500KeysOids = new ST_X509KeyOidts[]
            {
                    new ST_X509KeyOidts( "CN", "2.5.4.3"),
                    new ST_X509KeyOidts( "SN", "2.5.4.4"),
                    new ST_X509KeyOidts( "C", "2.5.4.6"),
                    new ST_X509KeyOidts( "L", "2.5.4.7"),
                    new ST_X509KeyOidts( "ST", "2.5.4.8"),
                    new ST_X509KeyOidts( "O", "2.5.4.10"),
                    new ST_X509KeyOidts( "OU", "2.5.4.11"),
                    new ST_X509KeyOidts( "T", "2.5.4.12"),
                    new ST_X509KeyOidts( "G", "2.5.4.42"),
                    new ST_X509KeyOidts( "I", "2.5.4.43"),
                    new ST_X509KeyOidts( "DC", "0.9.2342.19200300.100.1.25"),
                    new ST_X509KeyOidts( "E", "1.2.840.113549.1.9.1"),
                    new ST_X509KeyOidts( "STREET", "2.5.4.9")
            };

    class ST_X509KeyOidts
    {
        public String key;
        public String oid;

        public ST_X509KeyOidts(String _key, String _oid)
        {
            key = _key;
            oid = _oid;
        }
    }

    private String getRdnAttributeStr(byte[] der, String nameKey)
    {
        String key = nameKey;
        if (nameKey.charAt(0) >= 'A')
        {
            key = "";
            for (ST_X509KeyOidts st : X500KeysOids)
            {
                if (nameKey.equals(st.key))
                {
                    key = st.oid;
                    break;
                }
            }
            if (key.equals("")) { return null; } // usage error
        }
        String tpl = "F"; tpl += key; tpl += "C";
        try { return Ddec.DerGetElementStr(der, tpl); }
        catch (DdecException e) { return null; }
    }
}
