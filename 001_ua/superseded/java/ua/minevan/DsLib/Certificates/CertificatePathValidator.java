/*
 * Validates a certificate by checking it locally, recursing up to its issuer and then checking its
 * revocation status, returning 0 or a negative status code. validate works online: signers, CRLs
 * and OCSP answers come from the shared CertificateValidatorCache, optionally backed by an extra
 * certificate store, and revocation is read from CRL distribution points or, when preferred, from
 * the OCSP responder. validateLong works instead from the references and values embedded in a long
 * signature, which a LongContext carries down the chain. Both entry points check key usage on the
 * end certificate first and then start the recursive walk at depth 0. Checked certificates and
 * CRLs are written back to the cache as status codes, which later calls use to skip work.
 */
package ua.minevan.DsLib.Certificates;

import ua.minevan.DsLib.Algorithms.CryptoAlgorithmFactory;
import ua.minevan.DsLib.Algorithms.MessageDigestAlg;
import ua.minevan.DsLib.Algorithms.MessageVerifierAlg;
import ua.minevan.DsLib.CertRevocationList;
import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.CertificateException;
import ua.minevan.DsLib.DsAlgorithmException;
import ua.minevan.DsLib.DsDataCorruptedException;
import ua.minevan.DsLib.DsDataNotFoundException;
import ua.minevan.DsLib.DsInvalidOperationException;
import ua.minevan.DsLib.OcspRequest;
import ua.minevan.DsLib.OcspResponse;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DdecException;
import ua.minevan.DsLib.Utils.Pointer;
import ua.minevan.DsLib.Utils.Two;

public class CertificatePathValidator {
    /**
     * Depth 0 is the certificate passed in, and recursion to its issuers returns -4 once depth
     * exceeds this value, so one chain examines at most 11 certificates.
     */
    static final int MAX_RECURSIVE_DEPTH = 10;
    /**
     * Bit masks tested against the byte from getKu(). A signer needs this bit to issue
     * certificates and the next one to sign CRLs, wherever those checks run.
     */
    static final byte kuCERTSIGN = 4;
    static final byte kuCRLSIGN = 2;

    /**
     * Shared by all calls. It supplies signers, CRLs and OCSP responses, and it stores
     * per-certificate and per-CRL status codes that later calls read back as vcStatus, caCc or
     * crlCc.
     */
    CertificateValidatorCache cache;
    CryptoAlgorithmFactory algs;
    /**
     * When true, validateCrt asks the OCSP responder named in a certificate instead of reading its
     * CRLs.
     */
    boolean preferOCSP;

    public CertificatePathValidator(CryptoAlgorithmFactory algs, CertificateValidatorCache cache) {
        this.algs = algs;
        this.cache = cache;
        this.preferOCSP = false;
    }

    public CertificatePathValidator(CryptoAlgorithmFactory algs, CertificateValidatorCache cache, boolean preferOCSP) {
        this.algs = algs;
        this.cache = cache;
        // OCSP is preferred only if it is requested and the cache reports OCSP support, so a cache
        // without support always falls back to CRLs.
        this.preferOCSP = preferOCSP && cache.isOcspSupport();
    }

    /**
     * Composite validator.
     *
     * @param cert   Certificate to validate
     * @param tm     Time of validity, 0 for now.
     * @param policy Custom policy for validation. Null for default.
     * @return 0 if ok or some negative cvs result.
     */
    public final int validate(Certificate cert, long tm, CertificateValidationPolicy policy) throws CertificateException, DsDataCorruptedException, DsInvalidOperationException, DsAlgorithmException {
        return validate(cert, null, tm, policy, null);
    }

    /**
     * Composite validator.
     *
     * @param cert        Certificate to validate
     * @param intendedEku Intended EKU. Null for default/any.
     * @param tm          Time of validity, 0 for now.
     * @param policy      Custom policy for validation. Null for default.
     * @return 0 if ok or some negative cvs result.
     */
    public final int validate(Certificate cert, String intendedEku, long tm, CertificateValidationPolicy policy) throws CertificateException, DsDataCorruptedException, DsInvalidOperationException, DsAlgorithmException {
        return validate(cert, intendedEku, tm, policy, null);
    }

    /**
     * Composite validator.
     *
     * @param cert             Certificate to validate
     * @param intendedEku      Intended EKU. Null for default/any.
     * @param tm               Time of validity, 0 for now.
     * @param policy           Custom policy for validation. Null for default.
     * @param additionalCertstore Additional certificates used for validation. Null for default only.
     * @return 0 if ok or some negative cvs result.
     */
    public final int validate(Certificate cert, String intendedEku, long tm, CertificateValidationPolicy policy, CertificateFinder additionalCertstore) throws CertificateException, DsDataCorruptedException, DsInvalidOperationException, DsAlgorithmException {
        int status;

        // Fixing "now" once here makes every level of the chain be checked against the same
        // instant.
        if (tm == 0) tm = System.currentTimeMillis();

        // Key usage and EKU are checked on the end certificate only; issuers are checked for CA
        // rights inside validateCrt.
        status = validateUsage(cert, intendedEku);
        if (status != 0) return status;
        // The cached status of the end certificate becomes vcStatus at depth 0. A certificate
        // already known as good or revoked therefore stops after its own time and policy checks.
        int vcs = cache.getCertStatus(cert);

        if (policy != null)
            status = validateCrt(cert, vcs, tm, 0, policy, additionalCertstore);
        else {
            CertificateValidationPolicy stdPolicy = new CertificateValidationPolicy();
            status = validateCrt(cert, vcs, tm, 0, stdPolicy, additionalCertstore);
        }
        return status;
    }

    /**
     * Holds the four DER blobs of a long signature so validateCrtLong can pass them unchanged to
     * every recursion level. A null certRefs makes every level use the first crlRefs entry, and a
     * null certVals or crlVals makes that lookup go to the cache.
     */
    class LongContext {
        public byte[] certRefs;
        public byte[] crlRefs;
        public byte[] certVals;
        public byte[] crlVals;
    }

    /**
     * Composite validator for long signature.
     *
     * @param cert             Certificate to validate
     * @param intendedEku      Intended EKU. Null for default/any.
     * @param tm               Time of validity, 0 for now.
     * @param policy           Custom policy for validation. Null for default.
     * @param certRefs         DER sequence of OtherCertID.
     * @param crlRefs          DER sequence of CrlVals+OcspVals+OtherRevVals.
     * @param certVals         DER sequence of Certificate.
     * @param revocationVals   DER sequence of CertificateList + BasicOCSPResponse.
     * @return 0 if ok or some negative cvs result.
     */
    public final int validateLong(Certificate cert, String intendedEku, long tm, CertificateValidationPolicy policy, byte[] certRefs, byte[] crlRefs, byte[] certVals, byte[] revocationVals) throws DsDataCorruptedException, DsDataNotFoundException, DsInvalidOperationException, DsAlgorithmException, CertificateException {
        int status;

        LongContext ctx = new LongContext();
        ctx.certRefs = certRefs;
        ctx.crlRefs = crlRefs;
        ctx.certVals = certVals;
        ctx.crlVals = revocationVals;

        if (tm == 0) tm = System.currentTimeMillis();

        status = validateUsage(cert, intendedEku);
        if (status != 0) return status;
        // As in validate, the cached status of the end certificate seeds depth 0, and a null
        // policy is replaced by a default instance.
        int vcs = cache.getCertStatus(cert);

        if (policy != null)
            status = validateCrtLong(cert, vcs, tm, 0, policy, ctx);
        else {
            CertificateValidationPolicy stdPolicy = new CertificateValidationPolicy();
            status = validateCrtLong(cert, vcs, tm, 0, stdPolicy, ctx);
        }
        return status;
    }

    /**
     * Validate status by signature. Return distinct error for degenerate case.
     */
    int verifyCertSignature(Certificate cert, Certificate caCert) throws CertificateException {
        // The verifier is built from the signature algorithm named inside cert and from caCert as
        // the key holder. -18 means no verifier exists for that pair and is kept apart from -4,
        // which means a signature that does not verify.
        MessageVerifierAlg va = algs.getVerifierAlg(null, null, cert.getSignatureAlgOid(), cert.getSignatureAlgParams(), caCert);
        if (va==null) return -18;
        // The signed portion and the signature value are copied out as separate byte arrays; the
        // first is fed to update and the second to verify.
        Two<Pointer, Integer> o = cert.getSignedDataPtr();
        va.update(o.first.Copy(o.second));
        o = cert.getSignaturePtr();
        boolean sgOk = va.verify(o.first.Copy(o.second));
        if (!sgOk)
            return -4;
        return 0;
    }

    /**
     * Validate crl by signature. Return distinct error for degenerate case.
     */
    int verifyCrlSignature(CertRevocationList crl, Certificate caCert) throws CertificateException {
        // Same steps as verifyCertSignature, applied to the CRL's own algorithm, signed data and
        // signature, with -18 and -4 keeping the same meaning.
        MessageVerifierAlg va = algs.getVerifierAlg(null, null, crl.getSignatureAlgOid(), crl.getSignatureAlgParams(), caCert);
        if (va==null) return -18;
        Two<Pointer, Integer> o = crl.getSignedDataPtr();
        va.update(o.first.Copy(o.second));
        o = crl.getSignaturePtr();
        boolean sgOk = va.verify(o.first.Copy(o.second));
        if (!sgOk)
            return -4;
        return 0;
    }


    /**
     * Checks both extensions listed in policyAndQc against the policy's obliged OID and acceptable
     * list, and returns 0 or -6.
     */
    int acceptPolicy(Certificate cert, CertificateValidationPolicy policy) {
        String[] policyAndQc = new String[]{"2.5.29.32", "1.3.6.1.5.5.7.1.3"};
        String obligeOid = policy.getObligePolicy();
        // With no obliged OID the requirement is met from the start; otherwise some entry in
        // either extension must carry it.
        boolean obligeOk = obligeOid == null;

        for (int i = 0; i < 2; i++) {
            Two<byte[], Boolean> bb = cert.getExtension(policyAndQc[i]);
            byte[] ext = bb.first;
            boolean critical = bb.second;
            // A missing extension is skipped, so a certificate with neither extension passes
            // unless an obliged OID is set.
            if (ext==null)
                continue;

            // Each top-level element of the extension value supplies one OID. If any element fails
            // to decode, the certificate is rejected with -6.
            for (Ddec.DerSearchRec sr = Ddec.DerFindFirstElement(ext, "S"); sr != null; sr = Ddec.DerFindNextElement(sr)) {
                byte[] derOid;
                try {
                    derOid = Ddec.DerGetElementBuf(sr.der, "Sd");
                } catch (DdecException e) {
                    return -6;
                }
                if (obligeOid != null) {
                    if (Ddec.DerIsOidInCsvList(derOid, obligeOid))
                        obligeOk = true;
                }
                // Only a critical extension is restricted: every OID in it must appear in the
                // acceptable list, while a non-critical extension may carry any OID. Example: a
                // critical extension holding A and B with acceptable list "A" fails at B with -6.
                if (critical) {
                    if (!Ddec.DerIsOidInCsvList(derOid, policy.getAcceptablePolicy()))
                        return -6;
                }
            }
        }

        // Example: the obliged OID is X and the certificate carries only a non-critical extension
        // with Y, so obligeOk stays false and the result is -6.
        if (!obligeOk)
            return -6;
        return 0;
    }

    /**
     * Checks cert locally, validates its issuer at depth+1 and then checks revocation, returning
     * the first nonzero code. vcStatus is the cache code for cert: 2 accepts it after the local
     * checks, 3 rejects it with -1, 1 skips the signature check, and any other value verifies it
     * in full.
     */
    int validateCrt(Certificate cert, int vcStatus, long tm, int depth, CertificateValidationPolicy policy, CertificateFinder extraStore) throws CertificateException, DsDataCorruptedException, DsInvalidOperationException, DsAlgorithmException {
        // Example: an issuer reached at depth 11 returns -4.
        if (depth > MAX_RECURSIVE_DEPTH) return -4;

        int certVs = policy.filterCert(cert, depth);
        if (certVs != 0) return certVs;

        // Time, critical-extension and policy checks run before the cached status is read, so even
        // a cached good certificate fails if it has expired at tm.
        if (!cert.isValidAtTime(tm))
            return -2;

        if (cert.hasCriticalExtensionExcept(policy.getSupportedExtension()))
            return -6;

        certVs = acceptPolicy(cert, policy);
        if (certVs != 0) return certVs;

        if (vcStatus == 2)
            return 0;

        if (vcStatus == 3)
            return -1;

        // A self-signed certificate that the cache does not hold as good ends the chain with -8.
        // Trust can only come from status 2.
        if (cert.isSelfSigned())
            return -8;

        // The cache returns the signer together with its cached status. A signer found in
        // extraStore gets status 0 and is therefore verified in full.
        Two<Certificate, Integer> o = cache.getSignerOf(cert);
        Certificate caCert = o.first;
        int caCc = o.second;
        if (caCert == null && extraStore != null) {
            caCc = 0;
            caCert = findSignerOf(cert, extraStore);
        }
        if (caCert == null)
            return -8;

        // The issuer is validated before its rights are used. Any exception thrown further up the
        // chain becomes -4 here, so exceptions leave validate only from the depth-0 call's own
        // steps.
        try {
            int caCvs = validateCrt(caCert, caCc, tm, depth + 1, policy, extraStore);
            if (caCvs != 0)
                return caCvs;
        } catch (Exception ex) {
            return -4;
        }

        if (!caCert.isCA()) return -6;

        if ((caCert.getKu() & kuCERTSIGN) == 0) return -6;

        // Example: a leaf at depth 0 whose CA allows a maximum path length of 0 passes, because 0
        // > 0 is false. The same CA above an intermediate is checked at depth 1 and gives -6.
        if (depth > caCert.getMaxPathLength()) return -6;

        // Code 1 is what this class stores after a successful check, so only other codes pay for
        // the signature check.
        if (vcStatus != 1) {
            int cvsSg = verifyCertSignature(cert, caCert);
            if (cvsSg != 0) return cvsSg;
        }

        // OCSP is used only when the certificate names a responder at index 0. Any OCSP answer,
        // good or bad, is final, with no fallback to CRLs.
        if (preferOCSP) {
            String ocspName = cert.getOCSPResponder(0);
            if (ocspName != null && !ocspName.isEmpty())
                return validateStatusByOcsp(cert, caCert, tm, depth, policy);
        }

        return validateStatusByCrl(cert, caCert, tm, depth, policy);
    }

    /**
     * Returns 0 or -12. The value "any" skips every check, a value starting with 'e' needs at
     * least one of the bits in 0x38, and everything else, null included, is treated as a signing
     * use. Example: "encrypt" with key usage 0x80 gives 0x80 & 0x38 == 0, so -12.
     */
    int validateUsage(Certificate cert, String intendedEku) {
        int status = 0;
        byte ku = cert.getKu();
        if (intendedEku == null || !intendedEku.equals("any")) {
            if (intendedEku != null && intendedEku.indexOf('e') == 0) {   //encrypt
                if ((ku & 0x38) == 0)
                    status = -12;
            } else {                                                        //any sign
                // A key usage of 0 counts as unrestricted, and a null intendedEku skips the bit
                // test. The EKU test still runs and can set -12 on its own.
                if ((ku & (0x80 | 0x40)) == 0 && ku != 0 && intendedEku != null)
                    status = -12;
                if (!cert.isEkuAllowed(intendedEku))
                    status = -12;
            }
        }
        return status;
    }

    /**
     * Reads the lists at the base distribution-point URIs by index, then restarts at index 0 on
     * the freshest URIs. Every list read must be timely, in number order and signed by caCert, and
     * must not leave cert revoked. On success cert is stored as status 1 until the earliest
     * expected update.
     */
    int validateStatusByCrl(Certificate cert, Certificate caCert, long tm, int depth, CertificateValidationPolicy policy) throws DsDataCorruptedException, CertificateException {
        boolean notRevoked = true, scanned = false;
        long crlExpectedUpdate = 0, crlSeq = 0, crlBaseSeq = 0;
        boolean delta = false;
        int crlIx = 0;

        String crlName = cert.getCRLDistributionPointUri(crlIx);
        // The loop starts only if a URI exists at index 0. With no base distribution point, the
        // freshest URIs are never read.
        while (crlName != null && !crlName.isEmpty()) {
            Two<CertRevocationList, Integer> o = cache.getCrl(crlName);
            CertRevocationList crl = o.first;
            int crlCc = o.second;

            // A cache code of 7 skips the list entirely: it is neither checked nor counted as
            // scanned.
            if (crlCc != 7) {
                if (crl == null) return -9;
                // A stale list is marked with code 8 and requested again. If the second copy is
                // also outside its validity, the result is -3.
                if (!crl.isValidAtTime(tm)) {
                    cache.setCrlStatus(crlName, 8, 0);
                    o = cache.getCrl(crlName);
                    crl = o.first;
                    crlCc = o.second;
                    if (crl == null) return -9;
                    if (!crl.isValidAtTime(tm))
                        return -3;
                }

                int crlFilterStatus = policy.filterCrl(crl, depth);
                if (crlFilterStatus != 0) return crlFilterStatus;

                // CRL numbers must not decrease across all lists read, full and delta alike.
                // Example: a full list numbered 40 followed by a delta numbered 38 gives -7.
                long nm = crl.getCrlNumber();
                if (nm < crlSeq) return -7;
                crlSeq = nm;

                // Base URIs must yield full lists and freshest URIs must yield deltas. A delta
                // based on a number above the last full list's number gives -7. Example: with last
                // full list 40, a delta based on 41 fails and one based on 39 passes.
                if (!delta) {
                    if (crl.isDelta()) {
                        return -7;
                    }
                    crlBaseSeq = crlSeq;
                    // Each full list resets the expected update to its nextUpdate, and each later
                    // delta can only lower it.
                    crlExpectedUpdate = crl.nextUpdate();
                } else {
                    if (!crl.isDelta()) {
                        return -7;
                    }
                    if (crlBaseSeq < crl.getBaseCrlNumber()) {
                        return -7;
                    }
                    long nxu = crl.nextUpdate();
                    if (nxu < crlExpectedUpdate)
                        crlExpectedUpdate = nxu;
                }

                if (!crl.isSignedBy(caCert))
                    return -7;

                // Codes 1 and 2 skip the CRL-sign bit and the signature check. After a full check
                // the list is stored with code 1 until its nextUpdate.
                if (crlCc != 2 && crlCc != 1) {
                    if ((caCert.getKu() & kuCRLSIGN) == 0)
                        return -6;

                    int cvsSg = verifyCrlSignature(crl, caCert);
                    if (cvsSg != 0) return cvsSg;

                    cache.setCrlStatus(crlName, 1, crl.nextUpdate());
                }

                // The first value says whether cert is valid at tm. A revocation in any list
                // clears notRevoked, but a later list reporting the certificate valid with a
                // positive reason sets it back. Example: the full list revokes and the delta
                // reports it valid with a positive reason, so the result is 0.
                Two<Boolean, Integer> re = crl.isCertificateValidAt(cert, tm);
                int reason = re.second;
                boolean rk = !re.first;
                if (rk) notRevoked = false;
                if (!rk && reason > 0) notRevoked = true;
                scanned = true;
            }

            crlIx++;
            // After the last base URI the walk switches once to the freshest URIs, whose index
            // runs from 0 until a null or empty name.
            if (delta)
                crlName = cert.getFreshestCRLDistributionPointUri(crlIx);
            else {
                crlName = cert.getCRLDistributionPointUri(crlIx);
                if (crlName == null || crlName.isEmpty()) {
                    crlIx = 0;
                    delta = true;
                    crlName = cert.getFreshestCRLDistributionPointUri(crlIx);
                }
            }
        }
        if (!notRevoked)
            return -1;

        // If no list was scanned, only the policy can let the certificate through; otherwise the
        // result is -7.
        if (!scanned && !policy.allowBypassCrl(cert, depth))
            return -7;

        // crlExpectedUpdate stays 0 when no full list was read.
        cache.setCertStatus(cert, 1, crlExpectedUpdate);
        return 0;
    }

    /**
     * Sends a request for cert to the responder named at index 0 through the cache, then checks
     * the response, its signer and the reported status. Returns 0 for good, -1 for revoked and
     * other negative codes on failure.
     */
    int validateStatusByOcsp(Certificate cert, Certificate caCert, long tm, int depth, CertificateValidationPolicy policy) throws CertificateException, DsAlgorithmException, DsDataCorruptedException, DsInvalidOperationException {
        String ocspName = cert.getOCSPResponder(0);
        OcspRequest req = new OcspRequest(policy.getOcspDigsetOid(cert), algs, cert, caCert);
        byte[] ereq = req.getEncoded();
        byte[] eresp = cache.getOcsp(ocspName, ereq);
        if (eresp == null)
            return -14;

        OcspResponse resp = new OcspResponse(eresp);
        if (resp.getResponseStatus() != 0)
            return -14;

        long nowTm = System.currentTimeMillis();
        int filterStatus = policy.filterOcsp(resp, depth);
        if (filterStatus != 0) return filterStatus;

        // verifySignature returns the signing certificate or null. A null result with verification
        // status 2 maps to -15; any other status maps to -16.
        Certificate ocspCert = resp.verifySignature(algs, cache.getCertificateFinder(), null);
        if (ocspCert == null) {
            if (resp.getVerificationStatus() == 2)
                return -15;
            else return -16;
        }
        // Freshness is measured against the current clock, not tm, in whole seconds and in either
        // direction. Example: a response 90 s in the past or in the future with a tolerance of 60
        // gives -17.
        long respTm = resp.getResponseTime();
        int delta;
        if (respTm > nowTm)
            delta = (int) ((respTm - nowTm) / 1000);
        else
            delta = (int) ((nowTm - respTm) / 1000);
        if (delta > policy.getOcspTimeTolerance())
            return -17;

        // The responder certificate must carry the EKU named here, be valid at tm, have no
        // unsupported critical extension and pass acceptPolicy. Each failure gives -15.
        if (!ocspCert.isEkuPresent("1.3.6.1.5.5.7.3.9"))
            return -15;

        if (!ocspCert.isValidAtTime(tm))
            return -15;

        if (ocspCert.hasCriticalExtensionExcept(policy.getSupportedExtension()))
            return -15;

        if (acceptPolicy(ocspCert, policy) != 0)
            return -15;

        // The responder's cached status: 3 rejects it and 2 accepts it with no further checks.
        // Otherwise the responder must be issued directly by caCert (else -6) and, unless its
        // status is already 1, its signature is verified and it is stored as code 1 with 0 as the
        // update time.
        int ovcStatus = cache.getCertStatus(ocspCert);
        if (ovcStatus == 3)
            return -15;
        if (ovcStatus != 2) {
            if (!caCert.isSignerOf(ocspCert))
                return -6;
            if (ovcStatus != 1) {
                if (verifyCertSignature(ocspCert, caCert)!=0)
                    return -15;
                cache.setCertStatus(ocspCert, 1, 0);
            }
        }

        // The status is read for the same request that was sent: 0 is good, 1 is revoked and any
        // other value gives -16.
        int ocspStatus = (Integer) resp.getCerificateStatus(req).first;
        if (ocspStatus == 0)
            return 0;

        if (ocspStatus == 1)
            return -1;

        return -16;
    }

    /**
     * Looks the signer up by authority key identifier when present (search kind 1), else by issuer
     * DN (kind 2). Returns null when the store has no match.
     */
    Certificate findSignerOf(Certificate cert, CertificateFinder extraStore) throws CertificateException {
        byte[] kid = cert.getAuthorityKeyIdentifier();
        byte[] cb;
        if (kid != null)
            cb = extraStore.findCertificate(1, kid);
        else {
            byte[] iDn = cert.getIssuerDN();
            cb = extraStore.findCertificate(2, iDn);
        }

        if (cb == null)
            return null;
        return new Certificate(cb);
    }

    /**
     * Scans the certificate sequence in order and returns a copy of the first match: by subject
     * key identifier against cert's authority key identifier, or by subject DN against the issuer
     * DN only when that identifier is absent.
     */
    Certificate findSignerOf(Certificate cert, byte[] certValues) throws CertificateException {
        byte[] kid = cert.getAuthorityKeyIdentifier();
        byte[] iDn = cert.getIssuerDN();
        for (Ddec.DerSearchRec sr = Ddec.DerFindFirstElement(certValues, "S"); sr != null; sr = Ddec.DerFindNextElement(sr)) {
            Certificate c = new Certificate(sr.der.Copy(sr.size));
            if (kid != null) {
                if (new Pointer(kid).CompareTo(c.getSubjectKeyIdentifier()))
                    return c.clone();
            } else {
                if (new Pointer(iDn).CompareTo(c.getSubjectDN()))
                    return c.clone();
            }
        }
        return null;
    }

    /**
     * Returns the zero-based position of cert among the OtherCertID entries, or -1. The digest of
     * cert is recomputed only when an entry's algorithm OID differs from the previous entry's.
     * Example: two entries with the same algorithm where the second matches need one digest and
     * return 1.
     */
    int findCertRefIndex(Certificate cert, byte[] certRefs) throws DsAlgorithmException, DsDataCorruptedException {
        byte[] ecert, certDigest = null;
        String certDigestOid = "";

        int index = 0;
        for (Ddec.DerSearchRec sr = Ddec.DerFindFirstElement(certRefs, "S"); sr != null; sr = Ddec.DerFindNextElement(sr)) {
            Two<String, byte[]> o = decodeOtherHash(sr.der, "Sx");
            if (!o.first.equals(certDigestOid)) {
                MessageDigestAlg alg = algs.getDigestAlg(o.first, null, null);
                // An algorithm the factory cannot build throws instead of skipping the entry.
                if (alg == null)
                    throw new DsAlgorithmException();
                ecert = cert.getEncoded();
                alg.update(ecert);
                certDigest = alg.getDigest();
                certDigestOid = o.first;
            }

            if (new Pointer(certDigest).CompareTo(o.second)) return index;

            index++;
        }
        return -1;
    }

    /**
     * Decodes the reference hash once. For each CRL in crlValues with the same issuer DN, it
     * hashes the CRL's encoding and returns a copy of the first whose digest matches, or null if
     * none does.
     */
    CertRevocationList findCrlByRef(byte[] iDn, Pointer derCrlValidatedId, byte[] crlValues) throws CertificateException, DsAlgorithmException, DsDataCorruptedException {
        byte[] dg = null;

        Two<String, byte[]> o = decodeOtherHash(derCrlValidatedId, "Sx");
        for (Ddec.DerSearchRec sr = Ddec.DerFindFirstElement(crlValues, "SE0S"); sr != null; sr = Ddec.DerFindNextElement(sr)) {
            CertRevocationList crl = new CertRevocationList((sr.der.Copy(sr.size)));
            if (new Pointer(iDn).CompareTo(crl.getIssuerDN())) {
                MessageDigestAlg alg = algs.getDigestAlg(o.first, null, null);
                if (alg == null)
                    throw new DsAlgorithmException();
                byte[] ecrl = crl.getEncoded();
                alg.update(ecrl);
                dg = alg.getDigest();

                if (new Pointer(dg).CompareTo(o.second))
                    return crl.clone();
            }
        }
        return null;
    }

    /**
     * Matches a stored OCSP response by its identifier and, when the reference carries a hash,
     * also by the digest of its basic response.
     */
    OcspResponse findOcspByRef(byte[] ocspResponsesID, byte[] ocspValues) throws DsAlgorithmException, DsDataCorruptedException, DsInvalidOperationException {
        String dgOid = null;
        byte[] dg = null, pDg = null;
        boolean digestPresent = false;

        // Probing for the hash element sets digestPresent. If the element is absent the probe
        // throws and only identifiers are compared.
        try {
            Ddec.DerGetElementNull(ocspResponsesID, "Ssx");
            Two<String, byte[]> o = decodeOtherHash(new Pointer(ocspResponsesID), "Ssx");
            dgOid = o.first;
            pDg = o.second;
            digestPresent = true;
        } catch (DdecException ignored) {
        }


        for (Ddec.DerSearchRec sr = Ddec.DerFindFirstElement(ocspValues, "Soe0E1S"); sr != null; sr = Ddec.DerFindNextElement(sr)) {
            OcspResponse ocsp = new OcspResponse(sr.der.Copy(sr.size), true);

            Pointer pIdent;
            try {
                // The identifier is read from the reference on each pass. If it is missing, the
                // data is reported as corrupted.
                pIdent = (Pointer) Ddec.DerGetElementPtr(ocspResponsesID, "Ss").first;
            } catch (DdecException e) {
                throw new DsDataCorruptedException();
            }

            if (pIdent.CompareTo(ocsp.getOcspIdentifier())) {
                // Without a hash, the first response with a matching identifier is returned.
                if (!digestPresent)
                    return ocsp.clone();

                // Here we calculate digest of encoded OCSP structure.
                MessageDigestAlg alg = algs.getDigestAlg(dgOid, null, null);
                if (alg == null)
                    throw new DsAlgorithmException();
                byte[] ebor = ocsp.getBasicOCSPResponse();
                alg.update(ebor);
                dg = alg.getDigest();

                if (new Pointer(dg).CompareTo(pDg))
                    return ocsp.clone();
            }
        }
        return null;
    }


    /**
     * Checks the CRLs listed in a CrlValidatedID sequence, in order. Unlike validateStatusByCrl, a
     * stale list is not refreshed and there is no cache shortcut: the CRL-sign bit and signature
     * are checked for every list.
     */
    int validateStatusLongByCrl(byte[] pCrlListIDs, Certificate cert, Certificate caCert, long tm, int depth, CertificateValidationPolicy policy, byte[] crlValues) throws CertificateException, DsDataCorruptedException, DsAlgorithmException {
        CertRevocationList crl;
        boolean notRevoked = true, scannedCrl = false, scannedDelta = false;
        long crlExpectedUpdate = 0, crlSeq = 0, crlBaseSeq = 0;
        int crlIx = 0;
        for (Ddec.DerSearchRec sr = Ddec.DerFindFirstElement(pCrlListIDs, "S"); sr != null; sr = Ddec.DerFindNextElement(sr)) {
            byte[] iDn = cert.getIssuerDN();
            // When revocation values are supplied, the list is searched there by issuer DN and
            // hash; otherwise the cache resolves the reference.
            if (crlValues != null)
                crl = findCrlByRef(iDn, sr.der, crlValues);
            else
                crl = cache.getCrlByRef(iDn, sr.der.Copy(sr.size));

            if (crl == null) return -9;

            if (!crl.isValidAtTime(tm))
                return -3;

            int crlFilterStatus = policy.filterCrl(crl, depth);
            if (crlFilterStatus != 0) return crlFilterStatus;

            long nm = crl.getCrlNumber();
            if (nm < crlSeq) return -7;
            crlSeq = nm;

            // A full list may appear at any position and resets the base number and expected
            // update, but the first entry must not be a delta.
            if (!crl.isDelta()) {
                crlBaseSeq = crlSeq;
                scannedCrl = true;
                crlExpectedUpdate = crl.nextUpdate();
            } else {
                if (crlIx == 0) return -7;
                if (crlBaseSeq < crl.getBaseCrlNumber())
                    return -7;
                scannedDelta = true;
                long nxu = crl.nextUpdate();
                if (nxu < crlExpectedUpdate)
                    crlExpectedUpdate = nxu;
            }

            if (!crl.isSignedBy(caCert))
                return -7;

            if ((caCert.getKu() & kuCRLSIGN) == 0)
                return -6;

            int cvsSg = verifyCrlSignature(crl, caCert);
            if (cvsSg != 0) return cvsSg;

            // Uses the same revocation merge as validateStatusByCrl: a revocation clears
            // notRevoked, and a later valid entry with a positive reason restores it.
            Two<Boolean, Integer> o = crl.isCertificateValidAt(cert, tm);
            int reason = o.second;
            boolean rk = !o.first;
            if (rk) notRevoked = false;
            if (!rk && reason > 0) notRevoked = true;

            crlIx++;
        }
        if (!notRevoked)
            return -1;

        // At least one full list is required, whatever the policy allows.
        if (!scannedCrl)
            return -7;

        // A missing delta is tolerated when the policy allows bypass or the certificate names no
        // freshest URI at index 0.
        if (!scannedDelta && !policy.allowBypassCrl(cert, depth)) {
            String deltaName = cert.getFreshestCRLDistributionPointUri(0);
            if (deltaName != null && !deltaName.isEmpty())
                return -7;
        }
        cache.setCertStatus(cert, 1, crlExpectedUpdate);
        return 0;
    }

    /**
     * Resolves the OCSP reference of this entry and validates that response like
     * validateStatusByOcsp, except that freshness is judged against tm.
     */
    int validateStatusLongByOcsp(byte[] pOcspListIDs, Certificate cert, Certificate caCert, long tm, int depth, CertificateValidationPolicy policy, byte[] crlValues) throws DsDataCorruptedException, DsInvalidOperationException, DsAlgorithmException, CertificateException {
        byte[] pResponsesID;
        OcspResponse pResp;
        try {
            pResponsesID = Ddec.DerGetElementBuf(pOcspListIDs, "Ss");
        } catch (DdecException e) {
            throw new DsDataCorruptedException();
        }

        // A reference without a hash is accepted only if the policy allows unhashed responses;
        // otherwise the result is -6.
        try {
            Ddec.DerGetElementNull(pResponsesID, "Ssx");
        } catch (DdecException e) {
            if (!policy.allowUnhashedOcsp()) return -6;
        }

        if (crlValues != null)
            pResp = findOcspByRef(pResponsesID, crlValues);
        else
            pResp = cache.getOcspByRef(pResponsesID);

        if (pResp == null)
            return -14;

        // The response found is re-parsed from its basic response bytes before its signature is
        // checked.
        byte[] eresp = pResp.getBasicOCSPResponse();
        OcspResponse resp = new OcspResponse(eresp, true);

        int filterStatus = policy.filterOcsp(resp, depth);
        if (filterStatus != 0) return filterStatus;

        Certificate ocspCert = resp.verifySignature(algs, cache.getCertificateFinder(), null);
        if (ocspCert == null) {
            if (resp.getVerificationStatus() == 2)
                return -15;
            else return -16;
        }
        long respTm = resp.getResponseTime();
        // Only a response older than tm is limited by the tolerance; one produced after tm passes.
        // Example: a response 120 s before tm with a tolerance of 100 gives -17.
        if (respTm < tm) {
            int delta = (int) ((tm - respTm) / 1000);
            if (delta > policy.getOcspTimeTolerance())
                return -17;
        }

        if (!ocspCert.isEkuPresent("1.3.6.1.5.5.7.3.9"))
            return -15;

        if (!ocspCert.isValidAtTime(tm))
            return -15;

        if (ocspCert.hasCriticalExtensionExcept(policy.getSupportedExtension()))
            return -15;

        if (acceptPolicy(ocspCert, policy) != 0)
            return -15;

        int ovcStatus = cache.getCertStatus(ocspCert);
        if (ovcStatus == 3)
            return -15;
        if (ovcStatus != 2) {
            if (!caCert.isSignerOf(ocspCert))
                return -6;
            if (ovcStatus != 1) {
                if (verifyCertSignature(ocspCert, caCert)!=0)
                    return -15;
                cache.setCertStatus(ocspCert, 1, 0);
            }
        }

        // No request was sent, so the status is looked up by certificate and algorithm factory.
        int ocspStatus = (Integer) resp.getCerificateStatus(cert, null, algs).first;
        if (ocspStatus == 0)
            return 0;

        if (ocspStatus == 1)
            return -1;

        return -16;
    }


    /**
     * Long-signature counterpart of validateCrt, with the same local and CA checks. The signer
     * comes from certVals and the revocation evidence from the crlRefs entry that belongs to this
     * certificate.
     */
    int validateCrtLong(Certificate cert, int vcStatus, long tm, int depth, CertificateValidationPolicy policy, LongContext context) throws CertificateException, DsDataCorruptedException, DsAlgorithmException, DsInvalidOperationException, DsDataNotFoundException {
        if (depth > MAX_RECURSIVE_DEPTH) return -4;

        int certVs = policy.filterCert(cert, depth);
        if (certVs != 0) return certVs;

        if (!cert.isValidAtTime(tm))
            return -2;

        if (cert.hasCriticalExtensionExcept(policy.getSupportedExtension()))
            return -6;

        certVs = acceptPolicy(cert, policy);
        if (certVs != 0) return certVs;

        // The end certificate uses crlRefs entry 0, and an issuer at position i of certRefs uses
        // entry i+1; for example, the second certRefs entry maps to entry 2. This runs before the
        // cached status is read, so even a cached good issuer must be referenced or the result is
        // -10.
        int crlRefIndex = 0;
        if (context.certRefs != null && depth > 0) {
            int certRefIndex = findCertRefIndex(cert, context.certRefs);
            if (certRefIndex < 0)
                return -10;
            crlRefIndex = certRefIndex + 1;
        }

        if (vcStatus == 2)
            return 0;

        if (vcStatus == 3)
            return -1;

        if (cert.isSelfSigned())
            return -8;


        Certificate caCert;
        int caCc = 0;
        // When certVals is given, the signer must be found in it, with no fallback to the cache;
        // only its status is taken from the cache.
        if (context.certVals != null) {
            caCert = findSignerOf(cert, context.certVals);
            if (caCert != null)
                caCc = cache.getCertStatus(caCert);
        } else {
            Two<Certificate, Integer> o = cache.getSignerOf(cert);
            caCert = o.first;
            caCc = o.second;
        }

        if (caCert == null)
            return -8;

        try {
            int caCvs = validateCrtLong(caCert, caCc, tm, depth + 1, policy, context);
            if (caCvs != 0)
                return caCvs;
        } catch (Exception ex) {
            return -4;
        }

        if (!caCert.isCA()) return -6;

        if ((caCert.getKu() & kuCERTSIGN) == 0) return -6;

        if (depth > caCert.getMaxPathLength()) return -6;

        // Unlike validateCrt, the issuer's critical extensions are checked again at this level.
        if (caCert.hasCriticalExtensionExcept(policy.getSupportedExtension()))
            return -6;

        if (vcStatus != 1) {
            int cvsSg = verifyCertSignature(cert, caCert);
            if (cvsSg != 0) return cvsSg;
        }

        // Advances to the crlRefs entry chosen above. Running off the end means the references do
        // not cover this certificate, which is reported as corrupted data.
        Ddec.DerSearchRec sr = Ddec.DerFindFirstElement(context.crlRefs, "S");
        for (int crlIx = 0; sr != null && crlIx != crlRefIndex; crlIx++, sr = Ddec.DerFindNextElement(sr))
            ;
        if (sr == null)
            throw new DsDataCorruptedException();

        boolean ocsp;
        try {
            // The presence of an OCSP list element in the entry selects the OCSP path; otherwise
            // the entry is read as a CRL list. A failure to extract the chosen list throws
            // DsDataNotFoundException.
            Ddec.DerGetElementNull(sr.der, "Soe0E1SSs");
            ocsp = true;
        } catch (DdecException e) {
            ocsp = false;
        }

        if (ocsp) {
            try {
                return validateStatusLongByOcsp(Ddec.DerGetElementBuf(sr.der, "Soe0E1Ss"), cert, caCert, tm, depth, policy, context.crlVals);
            } catch (DdecException e) {
                throw new DsDataNotFoundException();
            }
        } else {
            try {
                return validateStatusLongByCrl(Ddec.DerGetElementBuf(sr.der, "SE0Ss"), cert, caCert, tm, depth, policy, context.crlVals);
            } catch (DdecException ex) {
                throw new DsDataNotFoundException();
            }
        }
    }

    /**
     * Decodes an OtherHash at the template path into a digest OID and digest bytes. A bare octet
     * string is returned with the fixed OID below; otherwise both are read from the
     * algorithm-and-value form. Any decode failure becomes DsDataCorruptedException.
     */
    static Two<String, byte[]> decodeOtherHash(Pointer der, String tplx) throws DsDataCorruptedException {
        byte[] derOtherHash;
        try {
            derOtherHash = Ddec.DerGetElementBuf(der, tplx);
        } catch (DdecException e) {
            throw new DsDataCorruptedException();
        }

        byte[] pDigest;
        String oidDigest64;
        try {
            pDigest = Ddec.DerGetElementBuf(derOtherHash, "Q");
            oidDigest64 = "1.3.14.3.2.26";
        } catch (DdecException e) {
            try {
                oidDigest64 = Ddec.DerGetElementOid(derOtherHash, "SSD");
                pDigest = Ddec.DerGetElementBuf(derOtherHash, "SsQ");
            } catch (DdecException e1) {
                throw new DsDataCorruptedException();
            }
        }

        return new Two<>(oidDigest64, pDigest);
    }

}
