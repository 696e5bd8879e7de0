/*
 * Holds one DER-encoded certificate revocation list as a byte array and answers questions about it
 * by passing path templates to Ddec. Both loading constructors check that the DER total size
 * equals the input length, then call refreshState. refreshState rejects the data if a required
 * element is unreadable and caches the extensions block in pExtensions. Accessors that read
 * pExtensions (delta flag, CRL numbers) return defaults on failure, while structural accessors
 * throw CertificateException or DsDataCorruptedException. isCertificateValidAt walks the revoked
 * entries to decide the status of one serial at a given time.
 */
package ua.minevan.DsLib;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DdecException;
import ua.minevan.DsLib.Utils.Pointer;
import ua.minevan.DsLib.Utils.Two;

public class CertRevocationList {
    // X509CRLReason ::= System.Int32 or enum { not specified, key compromise, CA compromise, affiliation changed,
    // superseded, cessation of operation, certificate hold, unknown, remove from CRL, privilege withdrawn, AA compromise }
    static final int
            REASON_NOT_IN_CRL   = -1,
            REASON_UNSPECIFIED  = 0,
            REASON_HOLD         = 6,
            REASON_REMOVE       = 8;

    static final int
            ERR_FILE_NOT_FOUND 	= (-3), // DS_ERR_FILE_NOT_FOUND
            ERR_CORRUPTED 		= (-9); // DS_ERR_DATA_CORRUPTED

    /**
     * Fallback for pExtensions when the CRL has no readable extensions block, so extension lookups
     * get a buffer to search rather than null.
     */
    final byte[] emptyExtensions = { (byte)0x30, (byte)0x00 }; // : 00000000: 30 00
    byte[] crl;
    byte[] pExtensions;

    /**
     * Leaves crl and pExtensions null; clone uses it and then fills both fields.
     */
    public CertRevocationList()
    {
    }

    public CertRevocationList(String fileName) throws CertificateException, IOException
    {
        File f = new File(fileName);
        if(!f.exists())
            throw new CertificateException(ERR_FILE_NOT_FOUND);
        FileInputStream reader = new FileInputStream(f);
        crl = new byte[(int)f.length()];
        reader.read(crl);
        reader.close();
        // Rejects any file whose length differs from the DER total size Ddec reports for it.
        if(crl.length != Ddec.DerGetTotalSize(crl))
            throw new CertificateException(ERR_CORRUPTED);
        refreshState();
    }

    public CertRevocationList(byte[] pCRL) throws CertificateException
    {
        int size = pCRL.length;
        // Inputs of 8 bytes or fewer are rejected before parsing. The array is cloned so later
        // changes by the caller do not alter this CRL.
        if(size <= 8 || Ddec.DerGetTotalSize(pCRL) != size)
            throw new CertificateException(ERR_CORRUPTED);
        crl = pCRL.clone();
        refreshState();
    }

    @Override
    public CertRevocationList clone()
    {
        // The new object shares the same crl and pExtensions arrays rather than copies of them.
        CertRevocationList rl = new CertRevocationList();
        rl.crl = crl;
        rl.pExtensions = pExtensions;
        return rl;
    }

    public final byte[] getEncoded()
    {
        return crl;
    }

    public final byte[] getIssuerDN() throws CertificateException
    {
        try {
            return Ddec.DerGetElementBuf(crl, "SSoiss");
        }
        catch (DdecException e) {
            throw new CertificateException(ERR_CORRUPTED);
        }
    }

    public final long thisUpdate() throws DsDataCorruptedException
    {
        try {
            return Ddec.DerGetElementTime(crl, "SSoissT");
        }
        catch (DdecException e) {
            throw new DsDataCorruptedException();
        }
    }

    /**
     * Returns 0 when the element is absent or unreadable; isValidAtTime treats 0 as no upper
     * bound.
     */
    public final long nextUpdate()
    {
        try {
            return Ddec.DerGetElementTime(crl, "SSoisstT");
        }
        catch (DdecException e) {
            return 0;
        }
    }

    /**
     * A t of 0 means now, and both bounds are inclusive. Example: with thisUpdate 1000 and
     * nextUpdate 2000, t=2500 gives false; with no nextUpdate, next becomes t, so only t >=
     * thisUpdate() is checked.
     */
    public final boolean isValidAtTime(long t) throws DsDataCorruptedException
    {
        long next = nextUpdate();
        if (t == 0)
            t = System.currentTimeMillis();
        if (next == 0)
            next = t;
        return (t >= thisUpdate() && t <= next);
    }

    /**
     * Decides only by comparing this CRL's issuer name with the CA's subject name; no signature is
     * verified here.
     */
    public final boolean isSignedBy(Certificate caCert) throws CertificateException
    {
        try {
            Two<Pointer, Integer> o = Ddec.DerGetElementPtr(crl, "SSoiss");
            byte[] sDn = caCert.getSubjectDN();
            return o.first.CompareTo(sDn);
        }
        catch (DdecException e) {
            throw new CertificateException(ERR_CORRUPTED);
        }
    }

    public final boolean isDelta()
    {
        try {
            Ddec.DerGetElementNull(pExtensions, "F2.5.29.27obQ");
            return true;
        }
        catch (DdecException e) {
            return false;
        }
    }

    public final long getCrlNumber()
    {
        // Stays 0 when the value is absent or unreadable, so a missing number cannot be told apart
        // from a real 0.
        long nm = 0;
        try {
            nm = Ddec.DerGetElementInt64(pExtensions, "F2.5.29.20obQI");
        } catch (DdecException e) {
        }
        return nm;
    }

    public final long getBaseCrlNumber()
    {
        long nm = 0;
        try {
            nm = Ddec.DerGetElementInt64(pExtensions, "F2.5.29.27obQI");
        } catch (DdecException e) {
        }
        return nm;
    }

    public final boolean isCertificateValid(Certificate cert) throws DsDataCorruptedException, CertificateException
    {
        return isCertificateValidAt(cert, System.currentTimeMillis()).first;
    }

    /**
     * Returns (not revoked, reason) for the serial at time at, scanning entries in CRL order. Bit
     * 0 of revoked marks the certificate as revoked.
     */
    public final Two<Boolean, Integer> isCertificateValidAt(Certificate cert, long at)
            throws CertificateException, DsDataCorruptedException
    {
        byte[] derSn = cert.getSerial();
        int snSz = derSn.length;
        byte revoked = 0; // bit 0 set: revoked
        int reason = -1; // not in crl

        for (Ddec.DerSearchRec sr = Ddec.DerFindFirstElement(crl, "SSoisstotS");
             sr != null;
             sr = Ddec.DerFindNextElement(sr) )
        {
            Two<Pointer, Integer> o;
            try
            {
                o = Ddec.DerGetElementPtr(sr.der, "Si"); // SerialNumber
            }
            catch (DdecException e) { throw new DsDataCorruptedException(); }

            // Entries whose serial differs in length or bytes are skipped.
            if (snSz != o.second || ! o.first.CompareTo(derSn)) continue;
            long date;
            try { date = Ddec.DerGetElementTime(sr.der, "SiT"); }
            catch (DdecException e) { throw new DsDataCorruptedException(); }
            // An entry dated after the query time ends the scan; later entries are not examined.
            if (date > at) break;
            reason = REASON_UNSPECIFIED; // not specified
            try
            {
                // Without a readable reason extension the reason stays REASON_UNSPECIFIED, which
                // counts as final revocation below.
                o = Ddec.DerGetElementPtr(sr.der, "SitF2.5.29.21obQZ");
                reason = o.first.Get();
            }
            catch (DdecException e) { }
            // Hold sets bit 0 and keeps scanning, so a later remove entry can clear it; remove
            // clears bit 0; any other reason sets bit 0 and ends the scan.
            if (reason == REASON_HOLD) revoked = 0x11; // on hold: revoked
            else if (reason == REASON_REMOVE) revoked = 0x10; // removed from hold: valid again
            else { revoked = 0x31; break; } // finally revoked
        }
        // Example: entries for this serial with reason 6 then 8, both dated before at, give
        // revoked 0x11 then 0x10, so the result is (true, 8). A serial never listed gives (true,
        // -1).
        return new Two<>((revoked & 1) == 0, reason);
    }

    public final byte[] getSignatureAlg() throws CertificateException
    {
        try {
            return Ddec.DerGetElementBuf(crl, "Sss");
        }
        catch (DdecException e) { throw new CertificateException(ERR_CORRUPTED); }
    }

    public final String getSignatureAlgOid() throws CertificateException
    {
        try {
            return Ddec.DerGetElementOid(crl, "SsSD");
        }
        catch (DdecException e) { throw new CertificateException(ERR_CORRUPTED); }
    }

    /**
     * Returns null both when the lookup fails and when the parameters buffer is exactly two bytes
     * long.
     */
    public final byte[] getSignatureAlgParams()
    {
        try {
            byte[] b = Ddec.DerGetElementBuf(crl, "SsSdx");
            if (b.length != 2)  // not 05 00
                return b;
        }
        catch (DdecException e) { }
        return null;
    }

    public final Two<Pointer, Integer> getSignedDataPtr() throws CertificateException
    {
        try { return Ddec.DerGetElementPtr(crl, "Ss"); }
        catch (DdecException e) { throw new CertificateException(ERR_CORRUPTED); }
    }

    public final Two<Pointer, Integer> getSignaturePtr() throws CertificateException
    {
        try { return Ddec.DerGetElementPtr(crl, "SssG"); }
        catch (DdecException e) { throw new CertificateException(ERR_CORRUPTED); }
    }

    /**
     * Called by both loading constructors after the size check; a failed first lookup rejects the
     * CRL as corrupted.
     */
    void refreshState() throws CertificateException
    {
        // check revoked nul
        try {
            Ddec.DerGetElementNull(crl, "SSoisst");
        }
        catch (DdecException e) { throw new CertificateException(ERR_CORRUPTED); }

        // save in cache pExtensions if present
        try {
            pExtensions = Ddec.DerGetElementBuf(crl, "SSoisstotosE0s");
        }
        catch (DdecException e) { pExtensions = emptyExtensions; }
    }
}
