/*
 * Parses a DER-encoded OCSP response and answers questions about it. The first constructor checks
 * the outer OCSPResponse, then keeps the embedded BasicOCSPResponse in pBor and resp. The second
 * constructor takes a BasicOCSPResponse directly. Getters read fields out of pBor through Ddec
 * paths and throw DsInvalidOperationException while pBor is null. Both getCerificateStatus
 * overloads produce a serial and an issuer hash, which calcStatus matches against the entry in the
 * response. verifySignature finds the responder certificate, checks the signature and records the
 * outcome in verificationStatus. Embedded certificates are parsed on first use into the
 * additionalCerts cache.
 */
package ua.minevan.DsLib;

import java.util.ArrayList;

import ua.minevan.DsLib.Algorithms.CryptoAlgorithmFactory;
import ua.minevan.DsLib.Algorithms.MessageDigestAlg;
import ua.minevan.DsLib.Algorithms.MessageVerifierAlg;
import ua.minevan.DsLib.Certificates.CertificateFinder;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DdecException;
import ua.minevan.DsLib.Utils.DerEncoder;
import ua.minevan.DsLib.Utils.Pointer;
import ua.minevan.DsLib.Utils.Three;
import ua.minevan.DsLib.Utils.Two;

public class OcspResponse {

    /**
     * Codes placed first in the Three returned by calcStatus; OCS_NOTINRESP means the serial or
     * issuer hash did not match the entry read from the response.
     */
    public static final int OCS_OK = 0;
    public static final int OCS_REVOKED = 1;
    public static final int OCS_UNKNOWN = 2;
    public static final int OCS_NOTINRESP = -1;

    public OcspResponse(byte[] pOcspResp)
        throws DsDataCorruptedException
    {
        // Input of 2 bytes or fewer is rejected, and so is input whose DER total size differs from
        // the array length, so both truncated and trailing data fail before any field is read.
        if (pOcspResp.length <= 2 || Ddec.DerGetTotalSize(pOcspResp) != pOcspResp.length )
            throw new DsDataCorruptedException();

        responseStatus = 0;
        // 1 is the value held before verifySignature runs; that method replaces it with 0, 2 or 5.
        verificationStatus = 1;

        try {
            responseStatus = Ddec.DerGetElementInt(pOcspResp, "SZ");
        } catch (DdecException e) {
            throw new DsDataCorruptedException();
        }

        // A failed lookup is treated as absent responseBytes rather than as corruption; the check
        // below decides whether absence is allowed.
        try {
            pBor = Ddec.DerGetElementBuf(pOcspResp, "SzE0SdQs");
        } catch (DdecException e) {
            pBor = null;
        }
        // Only a successful status (0) must carry responseBytes; a non-zero status such as 1
        // passes here and leaves pBor and resp null, so every pBor-based getter later throws
        // DsInvalidOperationException.
        if ((pBor==null) && (responseStatus == 0))
            throw new DsDataCorruptedException();

        if (pBor != null) {

            String oid;
            try {
                oid = Ddec.DerGetElementOid(pOcspResp,"SzE0SD");
            } catch (DdecException e) {
                oid = "";
            }
            // 1.3.6.1.5.5.7.48.1.1 is the id-pkix-ocsp-basic response type; a missing OID becomes
            // "" and fails the same way as a wrong one.
            if (!oid.equals("1.3.6.1.5.5.7.48.1.1"))
                throw new DsDataCorruptedException();

            // resp and pBor now refer to the same array; getEncoded wraps resp, while the getters
            // read pBor.
            resp = pBor;
        }
    }

    //-----------------------------------------------------------------------------------------

    public OcspResponse(byte[] pBasicResp, boolean byBasicOCSPResponse)
        throws DsInvalidOperationException, DsDataCorruptedException
    {
        // The flag only tells this overload apart from the other constructor; passing false is
        // rejected. With no outer wrapper to read, the status is taken as 0.
        if (!byBasicOCSPResponse)
            throw new DsInvalidOperationException();

        responseStatus = 0;
        verificationStatus = 1;
        resp = pBasicResp;

        pBor = resp;
        try {
            // The returned value is discarded; the lookup only proves that the producedAt path
            // exists, and a DdecException becomes DsDataCorruptedException.
            Ddec.DerGetElementNull(pBor, "SSoe0xT");
        }
        catch(DdecException e){
            throw new DsDataCorruptedException();
        }
    }

    //-----------------------------------------------------------------------------------------

    @Override
    public OcspResponse clone() {
        // Goes through the protected constructor, so the clone starts with verificationStatus 1
        // and an empty additionalCerts list. The byte arrays are shared by reference, not copied.
        OcspResponse rp = new OcspResponse();
        rp.resp = this.resp;
        rp.pBor = this.pBor;
        rp.responseStatus = this.responseStatus;
        return rp;
    }

    public final byte[] getEncoded()
    {
        // Rebuilds the outer form: SEQUENCE { ENUMERATED status, [0] { SEQUENCE { basic-response
        // OID, OCTET STRING { resp } } } }.
        DerEncoder e = new DerEncoder();

        e.SeqBegin();

        // The status is written as one content byte under universal tag 10 (ENUMERATED); for
        // example, status 0 gives the content byte 00.
        byte [] rs = {(byte)responseStatus};
        e.addSpecific((byte)10, rs );

        if (resp != null) {
            e.SpecificBegin((byte)0xA0); //cs

            e.SeqBegin();                //rb-s
            e.addOid("1.3.6.1.5.5.7.48.1.1");
            e.OctetBegin();

            // Wraps resp, not pBor; after the first constructor with a non-successful status resp
            // is null and responseBytes is left out.
            e.addObject(resp);

            e.OctetEnd();
            e.SeqEnd();                  //rb-e

            e.SpecificEnd();             //cs
        }

        e.SeqEnd();

        return e.getEncoded();
    }

    //-----------------------------------------------------------------------------------------

    public final int getResponseStatus()
    {
        return responseStatus;
    }

    //-----------------------------------------------------------------------------------------

    public final long getResponseTime()
            throws DsInvalidOperationException, DsDataCorruptedException
    // tbsResponseData:
    //   producedAt:s        SSoe0xT
    {
        // pBor is null only after the first constructor read a non-successful response; the other
        // getters use the same guard.
        if (pBor == null)
            throw new DsInvalidOperationException();

        try {
            return Ddec.DerGetElementTime(pBor, "SSoe0xT");
        }
        catch(DdecException e) {
           throw new DsDataCorruptedException();
        }
    }

    //-----------------------------------------------------------------------------------------

    public final byte[] getResponderId()
        throws DsInvalidOperationException, DsDataCorruptedException
    // tbsResponseData:
    //   responderID:z0      SSoe0x
    {
        if (pBor == null)
            throw new DsInvalidOperationException();

        try {
            return Ddec.DerGetElementBuf(pBor, "SSoe0x");
        }
        catch(DdecException e) {
           throw new DsDataCorruptedException();
        }
    }

    //-----------------------------------------------------------------------------------------

    public final byte[] getOcspIdentifier()
        throws DsInvalidOperationException, DsDataCorruptedException
    {
        // The identifier is one SEQUENCE holding the responderID element followed by the element
        // at the second path, both copied unchanged. A failure of either lookup gives
        // DsDataCorruptedException.
        if (pBor == null)
            throw new DsInvalidOperationException();

        DerEncoder e = new DerEncoder();
        e.SeqBegin();
        try {
            e.addObject(Ddec.DerGetElementBuf(pBor, "SSoe0x")); // tbsResponseData:responderID
            e.addObject(Ddec.DerGetElementBuf(pBor, "SSoe0xt"));
        }
        catch(DdecException ex) {
            throw new DsDataCorruptedException();
        }
        e.SeqEnd();
        byte[] r = e.getEncoded();
        return r;
    }

    //-----------------------------------------------------------------------------------------

    public final byte[] getBasicOCSPResponse()
            throws DsInvalidOperationException
    {
        if (pBor == null)
            throw new DsInvalidOperationException();
        // The internal array itself is returned, so a caller that writes into it changes what
        // every getter of this object reads.
        return pBor;
    }

    //-----------------------------------------------------------------------------------------

    public final Three<Integer,Integer,Long> getCerificateStatus(
            Certificate cert,         //сертификат по которому запрашивается статус
            String hashOid,           //OID хэшфункции, применявшейся в OCSP-квитанции.
                                      //Если параметр hashOid = NULL, хэш-функция определяется по OCSP-квитанции.
            CryptoAlgorithmFactory algs)
            throws DsInvalidOperationException, DsDataCorruptedException, DsAlgorithmException, CertificateException
    {
        if (pBor == null)
            throw new DsInvalidOperationException();

        // A null or empty hashOid is replaced by the hash algorithm OID stored in the response's
        // own entry, so the digest matches what the responder used.
        if ((hashOid==null) || (hashOid.equals("")))
        {
            // если параметре не определен берем из квитанции
            try {
                hashOid = Ddec.DerGetElementOid(pBor, "SSoe0xtSSSSD"); //algorithm
            } catch (DdecException e) {
                throw new DsDataCorruptedException();
            }
        }

        MessageDigestAlg digestAlg = algs.getDigestAlg(hashOid, null, null );
        if (digestAlg == null)
            throw new DsAlgorithmException();

        // Only the issuer DN bytes are hashed, in a single update. calcStatus compares that digest
        // with the hash read from the response entry.
        byte[] sn = cert.getSerial();
        byte[] iDn = cert.getIssuerDN();

        digestAlg.update(iDn);
        byte[] iH = digestAlg.getDigest();

        return calcStatus(sn,iH);
    }

    //-----------------------------------------------------------------------------------------

    public final Three<Integer,Integer,Long> getCerificateStatus(OcspRequest req)
        throws DsInvalidOperationException, DsDataCorruptedException
    {
        if (pBor == null)
            throw new DsInvalidOperationException();

        byte[] encRq = req.getEncoded();
        byte[] pSn;
        try {
            // Serial and hash are taken from the entry of the caller's own encoded request. A
            // missing hash leaves pH null, which is then passed to calcStatus.
            pSn = Ddec.DerGetElementBuf(encRq, "SSoe0oe1SSSsqqi");
        } catch (DdecException e) {
            throw new DsDataCorruptedException();
        }

        byte[] pH;
        try {
            pH = Ddec.DerGetElementBuf(encRq, "SSoe0oe1SSSsQ");
        } catch (DdecException e) {
            pH = null;
        }

        return calcStatus(pSn,pH);
    }

    //-----------------------------------------------------------------------------------------

    public final long getCertificateStatusTime()
        throws DsInvalidOperationException, DsDataCorruptedException
    {
        if (pBor == null)
            throw new DsInvalidOperationException();

        // A missing or malformed time at the entry path is reported as DsDataCorruptedException,
        // not as a default value.
        try {
            return Ddec.DerGetElementTime(pBor, "SSoe0xtSSsxT");
        }
        catch(DdecException e) {
            throw new DsDataCorruptedException();
        }

    }

    //-----------------------------------------------------------------------------------------

    public final Certificate getAdditionalCertificate(int index)
            throws CertificateException
    {
        // The embedded certificates are scanned only while the cache is empty. A response without
        // embedded certificates is therefore rescanned on every call.
        if (additionalCerts.isEmpty()) {
            Ddec.DerSearchRec sr = Ddec.DerFindFirstElement(pBor, "SssgE0S");
            while (sr != null) {

                // Each certificate is built from a copy of sr.size bytes taken at the search
                // position, so the cache does not share storage with pBor.
                Certificate cert = new Certificate(sr.der.Copy(sr.size));
                additionalCerts.add(cert);

                sr = Ddec.DerFindNextElement(sr);
            }
        }

        // An index at or past the number of embedded certificates returns null;
        // findLocalCertificate relies on this to stop its walk.
        if (index < additionalCerts.size())
            return additionalCerts.get(index);

        return null;
    }

    //-----------------------------------------------------------------------------------------

    public final Certificate verifySignature(
            CryptoAlgorithmFactory algs,
            CertificateFinder certFinder,
            Certificate ocspCert)
            throws DsInvalidOperationException,
                   DsDataCorruptedException,
                   CertificateException,
                   DsAlgorithmException
    {
        if (pBor == null)
            throw new DsInvalidOperationException();

        String sgOid;
        try {
            // The signature OID and signature value are required, while missing parameters or tbs
            // data become null. These four values feed the verifier below.
            sgOid = Ddec.DerGetElementOid(pBor, "SsSD");
        } catch (DdecException e) {
            throw new DsDataCorruptedException();
        }

        byte[] sgParams;
        try {
            sgParams = Ddec.DerGetElementBuf(pBor, "SsSdx");
        } catch (DdecException e) {
            sgParams = null;
        }

        byte[] pTbs;
        try {
            pTbs = Ddec.DerGetElementBuf(pBor, "Ss");
        } catch (DdecException e) {
            pTbs = null;
        }

        byte[] pSg;
        try {
            pSg = Ddec.DerGetElementBuf(pBor, "SssG");
        } catch (DdecException e) {
            throw new DsDataCorruptedException();
        }

        if (ocspCert == null) {
            int fcmMode;
            byte[] pSid;


            // The by-name responderID form is tried first and the by-key-hash form second; if
            // neither exists, the response is corrupt. The mode number chosen here is passed on to
            // both certificate lookups.
            try {
                pSid = Ddec.DerGetElementBuf(pBor, "SSoe0E1s");
                fcmMode = 2;    //Certificate::by-name
            } catch (DdecException e) {
                try {
                    pSid = Ddec.DerGetElementBuf(pBor, "SSoe0E2Q");
                    fcmMode = 1;    //Certificate::by-hash
                } catch (DdecException e1) {
                    throw new DsDataCorruptedException();
                }
            }


            // Certificates embedded in the response are searched before the external finder, which
            // is consulted only when the local search found nothing.
            ocspCert = findLocalCertificate(fcmMode, pSid);

            if ((ocspCert == null) && (certFinder != null))
            {
                byte[] certData = certFinder.findCertificate(fcmMode, pSid);
                ocspCert = new Certificate(certData);
            }

            // No responder certificate is not an exception: the status becomes 2 and null is
            // returned, just as for a bad signature.
            if (ocspCert == null)
            {
                verificationStatus = 2;
                return null;
            }
        }

        // The verifier is chosen from the signature OID and parameters and is bound to the
        // responder certificate's key; a null verifier raises DsAlgorithmException.
        MessageVerifierAlg vfnAlg = algs.getVerifierAlg(null, null, sgOid, sgParams, ocspCert);
        if (vfnAlg == null)
            throw new DsAlgorithmException();

        vfnAlg.update( pTbs );
        boolean ok = vfnAlg.verify(pSg);

        // Both status 2 and status 5 return null, so callers must read getVerificationStatus to
        // tell a missing responder certificate from a signature mismatch.
        if (ok)
        {
            verificationStatus = 0;
            return ocspCert;
        }else {
            verificationStatus = 5;
            return null;
        }
    }

    //-----------------------------------------------------------------------------------------

    public final int getVerificationStatus()
    {
        // 1 before verifySignature runs, 0 after a valid signature, 2 when no responder
        // certificate was found, 5 when the signature check failed.
        return verificationStatus;
    }

    //-----------------------------------------------------------------------------------------
    protected OcspResponse()
    {
        // Used by clone. It leaves resp and pBor null, so the caller must fill them in.
        verificationStatus = 1;
    }

    /**
     * resp is what getEncoded wraps, and pBor is what every getter parses. After either
     * constructor they hold the same array, or both are null after a non-successful response.
     */
    protected byte [] resp = null;
    protected int verificationStatus;
    protected int responseStatus;

    byte [] pBor = null;
    /**
     * Cache filled by getAdditionalCertificate; it stays empty until the first lookup.
     */
    ArrayList<Certificate> additionalCerts = new ArrayList<>();

    Certificate findLocalCertificate(int fcmMode, byte[]data)
        throws CertificateException
    {
        // Walks the embedded certificates by increasing index until getAdditionalCertificate
        // returns null. A match needs equal lengths and CompareTo agreeing.
        int ix = 0;
        Certificate cert = getAdditionalCertificate(ix);
        while (cert != null)
        {
            if (fcmMode != 2)
            {   // compare by key identifier
                try {
                    byte [] certSki = cert.getSubjectKeyIdentifier();
                    if ((data.length == certSki.length) &&
                            (new Pointer(data).CompareTo(certSki)))
                        return cert;
                }
                catch(Exception ex) {}
            }
            else
            {   // compare byName
                byte [] certName = cert.getSubjectDN();
                if ((data.length == certName.length) &&
                        (new Pointer(data).CompareTo(certName)))
                    return cert;
            }
            cert = getAdditionalCertificate(++ix);
        }
        return null;
    }

    Three<Integer,Integer,Long> calcStatus(byte[] sn, byte[] isnHash)
        throws DsDataCorruptedException
    {
        int reason = 0;
        long tm = 0;
        Two<Pointer,Integer> o;

        try {
            // The serial is checked first; on a mismatch the issuer hash is never read, and
            // OCS_NOTINRESP comes back with reason 0 and time 0.
            o = Ddec.DerGetElementPtr(pBor,"SSoe0xtSSSsqqi");
        } catch (DdecException e) {
            throw new DsDataCorruptedException();
        }

        if ((o.second == sn.length) && o.first.CompareTo(sn))
        {
            try {
                o = Ddec.DerGetElementPtr(pBor,"SSoe0xtSSSsQ");
            } catch (DdecException e) {
                throw new DsDataCorruptedException();
            }

            if ((o.second == isnHash.length) && o.first.CompareTo(isnHash))
            {
                Pointer pStatus;
                try {
                    pStatus = (Pointer)Ddec.DerGetElementPtr(pBor,"SSoe0xtSSsx").first;
                } catch (DdecException e) {
                    throw new DsDataCorruptedException();
                }

                // The first byte of the certStatus element selects the case. Reason and time stay
                // 0 unless the certificate is revoked, so (OCS_OK, 0, 0) is the result for a good
                // entry.
                if (pStatus.Get() == 0x80)
                {   //the certificate is valid (without revocation status).
                    return new Three<Integer,Integer,Long>(
                            OCS_OK, reason, tm);
                }

                if (pStatus.Get() == 0x82)
                {   //the certificate status is unknown.
                    return new Three<Integer,Integer,Long>(
                            OCS_UNKNOWN, reason, tm);
                }

                if (pStatus.Get() == 0xA1)
                {   //the certificate is revoked.
                    try {
                        tm = Ddec.DerGetElementTime(pStatus,"E1T");
                    } catch (DdecException e) {
                        throw new DsDataCorruptedException();
                    }
                    try {
                        // The revocation reason is optional; when it is absent the reason is 0,
                        // which cannot be told apart from an explicit reason code 0.
                        reason = Ddec.DerGetElementInt(pStatus, "E1tE0Z");
                    } catch (DdecException e) {
                        reason = 0;
                    }
                    return new Three<Integer,Integer,Long>(
                            OCS_REVOKED, reason, tm);
                }

                // Any tag other than the three handled above means the entry is malformed.
                throw new DsDataCorruptedException(); // unknown tag
            }
            else // isn nothing
            {
                return new Three<Integer,Integer,Long>(
                        OCS_NOTINRESP, reason, tm);
            }
        }
        else // sn nothing
        {
            return new Three<Integer,Integer,Long>(
                    OCS_NOTINRESP, reason, tm);
        }
    }
}
