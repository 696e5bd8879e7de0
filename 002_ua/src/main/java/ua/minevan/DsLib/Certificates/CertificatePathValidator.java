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

/**
 * Checks certificate validation path with help of {@link CertificateValidatorCache}
 * @see CertificateValidatorCache
 * @see CertificateFinder
 */

public class CertificatePathValidator {
    /**
     * Defines <code>KeyUsage::keyCertSign</code> value
     */
    static final byte kuCERTSIGN = 0x04;
    /**
     * Defines <code>KeyUsage::cRLSign</code> value
     */
    static final byte kuCRLSIGN = 0x02;

    /**
     * Defines maximum CA certificate path, it also used to prevent possible
     * recursive dead loop in certificate validation process.
     */
    static final int MAX_RECURSIVE_DEPTH = 10;

    class LongContext {
        public byte[] certRefs;
        public byte[] crlRefs;  //SEQUENCE OF CompleteRefs
        public byte[] certVals; //SEQUENCE OF Certificates
        public byte[] crlVals;
    }

    CertificateValidatorCache cache;
    CryptoAlgorithmFactory algs;
    boolean preferOCSP;


    /**
     * Creates <code>CertificatePathValidator</code> instance
     *
     * @param algs        implementation of <code>CryptoAlgorithmFactory</code>, defines set of algorithms
     *                    required to do different cryptograpic job.
     * @param cache       implementation of <code>CertificateValidatorCache</code>, validator takes all required
     *                    OCSP responses, CA Certificates and CRL from this object.
     */

    public CertificatePathValidator(CryptoAlgorithmFactory algs, CertificateValidatorCache cache) {
        this.algs = algs;
        this.cache = cache;
        this.preferOCSP = false;
    }

    /**
     * Creates <code>CertificatePathValidator</code> instance
     *
     * @param algs        implementation of <code>CryptoAlgorithmFactory</code>, defines set of algorithms
     *                    required to do different cryptograpic job.
     * @param cache       implementation of <code>CertificateValidatorCache</code>, validator takes all required
     *                    OCSP responses, CA Certificates and CRL from this object.
     * @param preferOCSP  prefer OCSP to CRL for certificate status when the certificate names
     *                    an OCSP responder and the cache supports OCSP
     */

    public CertificatePathValidator(CryptoAlgorithmFactory algs,
                                    CertificateValidatorCache cache, boolean preferOCSP) {
        this.algs = algs;
        this.cache = cache;
        this.preferOCSP = preferOCSP && cache.isOcspSupport();
    }

    /**
     * Checks all aspects of certificate validity: validity period, revocation status,
     * key usage, extended key usage and supported policy
     *
     * @param cert Certificate to be validated
     * @param time the time of interest of certificate validity
     * @param pol  policy settings required to validate the certificate.
     * @return returns error code of operation
     * @throws CertificateException
     * @throws DsDataCorruptedException
     * @throws DsInvalidOperationException
     * @throws DsAlgorithmException
     */
    public final int validate(Certificate cert, long time, CertificateValidationPolicy pol)
            throws CertificateException, DsDataCorruptedException, DsInvalidOperationException, DsAlgorithmException {
        return validate(cert, null, time, pol, null);
    }

    /**
     * Checks all aspects of certificate validity: validity period, revocation status,
     * key usage, extended key usage and supported policy
     *
     * @param cert  Certificate to be validated
     * @param usage determines what usage is required: "any" skips the check,
     *              a value starting with 'e' requires an encipherment or key agreement
     *              key usage, any other value is checked against the signing key usages
     *              and the extended key usage of the certificate
     * @param time  the time of interest of certificate validity
     * @param pol   policy settings required to validate the certificate.
     * @return returns error code of operation
     * @throws CertificateException
     * @throws DsDataCorruptedException
     * @throws DsInvalidOperationException
     * @throws DsAlgorithmException
     */
    public final int validate(Certificate cert, String usage, long time, CertificateValidationPolicy pol)
            throws CertificateException, DsDataCorruptedException, DsInvalidOperationException, DsAlgorithmException {
        return validate(cert, usage, time, pol, null);
    }

    /**
     * Checks all aspects of certificate validity: validity period, revocation status,
     * key usage, extended key usage and supported policy
     *
     * @param cert   Certificate to be validated
     * @param usage  determines what usage is required: "any" skips the check,
     *               a value starting with 'e' requires an encipherment or key agreement
     *               key usage, any other value is checked against the signing key usages
     *               and the extended key usage of the certificate
     * @param time   the time of interest of certificate validity
     * @param pol    policy settings required to validate the certificate.
     * @param finder instance of certificate finder
     * @return returns error code of operation
     * @throws CertificateException
     * @throws DsDataCorruptedException
     * @throws DsInvalidOperationException
     * @throws DsAlgorithmException
     */
    public final int validate(Certificate cert, String usage, long time, CertificateValidationPolicy pol, CertificateFinder finder)
            throws CertificateException, DsDataCorruptedException, DsInvalidOperationException, DsAlgorithmException {
        // A time of 0 means "now"; any other value is taken as milliseconds since the epoch, as
        // System.currentTimeMillis gives.
        if (time == 0) {
            time = System.currentTimeMillis();
        }
        int ret = validateUsage(cert, usage);
        if (ret != 0) {
            return ret;
        }
        // The cached status steers validateCrt: 2 accepts at once, 3 rejects as revoked, 1 skips
        // only the signature check, and other values check everything.
        int state = cache.getCertStatus(cert);
        return (pol != null)
                ? validateCrt(cert, state, time, 0, pol, finder)
                : validateCrt(cert, state, time, 0, new CertificateValidationPolicy(), finder);
    }

    /**
     * Validates against the evidence passed in (complete certificate and revocation references
     * plus, optionally, the certificate and CRL/OCSP values) instead of fetching live CRL or OCSP
     * data; null certVals or crlVals makes lookups fall back to the cache.
     */
    public final int validateLong(Certificate cert, String usage, long time, CertificateValidationPolicy pol,
                                  byte[] certRefs, byte[] crlRefs, byte[] certVals, byte[] crlVals)
            throws DsDataCorruptedException, DsDataNotFoundException, DsInvalidOperationException,
            DsAlgorithmException, CertificateException {
        LongContext lctx = new LongContext();
        lctx.certRefs = certRefs;
        lctx.crlRefs = crlRefs;
        lctx.certVals = certVals;
        lctx.crlVals = crlVals;
        if (time == 0) {
            time = System.currentTimeMillis();
        }
        int ret = validateUsage(cert, usage);
        if (ret != 0) {
            return ret;
        }
        int state = cache.getCertStatus(cert);
        return (pol != null)
                ? validateCrtLong(cert, state, time, 0, pol, lctx)
                : validateCrtLong(cert, state, time, 0, new CertificateValidationPolicy(), lctx);
    }

    /**
     * Returns -18 when no verifier can be built for the signature algorithm, -4 when the signature
     * does not match, 0 on success.
     */
    int verifyCertSignature(Certificate cert, Certificate issuer) throws CertificateException {
        MessageVerifierAlg alg = algs.getVerifierAlg(null, null,
                cert.getSignatureAlgOid(), cert.getSignatureAlgParams(), issuer);
        if (alg == null) {
            return -18;
        }
        Two<Pointer, Integer> signedData = cert.getSignedDataPtr();
        alg.update(signedData.first.Copy(signedData.second));
        Two<Pointer, Integer> signature = cert.getSignaturePtr();
        if (!alg.verify(signature.first.Copy(signature.second))) {
            return -4;
        }
        return 0;
    }

    int verifyCrlSignature(CertRevocationList crl, Certificate issuer) throws CertificateException {
        MessageVerifierAlg alg = algs.getVerifierAlg(null, null,
                crl.getSignatureAlgOid(), crl.getSignatureAlgParams(), issuer);
        if (alg == null) {
            return -18;
        }
        Two<Pointer, Integer> signedData = crl.getSignedDataPtr();
        alg.update(signedData.first.Copy(signedData.second));
        Two<Pointer, Integer> signature = crl.getSignaturePtr();
        if (!alg.verify(signature.first.Copy(signature.second))) {
            return -4;
        }
        return 0;
    }

    /**
     * Scans the certificate policies and qualified statements extensions. Every OID in a critical
     * one must be in the acceptable list, and when an obliged list is set at least one OID from
     * either extension must match it; otherwise -6.
     */
    int acceptPolicy(Certificate cert, CertificateValidationPolicy pol) {
        String oidsList[] = {
                "2.5.29.32",
                "1.3.6.1.5.5.7.1.3"};
        // With no obliged policy the obligation is met at once, so only criticality can fail the
        // check.
        boolean foundPolicy = pol.getObligePolicy() == null;
        for (int i = 0; i < oidsList.length; i++) {
            Two<byte[], Boolean> ext = cert.getExtension(oidsList[i]);
            byte[] value = ext.first;
            boolean critical = ext.second;
            if (value == null) {
                continue;
            }
            Ddec.DerSearchRec sr;
            for (sr = Ddec.DerFindFirstElement(value, "S"); sr != null; sr = Ddec.DerFindNextElement(sr)) {
                byte[] oid;
                try {
                    // Takes the first OID of each SEQUENCE element; an element that cannot be
                    // parsed fails the whole check.
                    oid = Ddec.DerGetElementBuf(sr.der, "Sd");
                } catch (DdecException e) {
                    return -6;
                }
                if (pol.getObligePolicy() != null) {
                    if (Ddec.DerIsOidInCsvList(oid, pol.getObligePolicy())) {
                        foundPolicy = true;
                    }
                }
                if (critical) {
                    if (!Ddec.DerIsOidInCsvList(oid, pol.getAcceptablePolicy())) {
                        return -6;
                    }
                }
            }
        }
        return foundPolicy ? 0 : -6;
    }


    /**
     * Recursively validates cert, then its issuer chain up to a trusted (state 2) certificate. The
     * issuer is checked before the certificate's own signature and status, so any chain failure is
     * returned first.
     */
    int validateCrt(Certificate cert, int state, long time, int depth,
                    CertificateValidationPolicy pol, CertificateFinder finder)
            throws CertificateException, DsDataCorruptedException, DsInvalidOperationException, DsAlgorithmException {
        int ret;
        //----------------- Recursion depth limit
        if (depth > MAX_RECURSIVE_DEPTH) {
            return -4;
        }
        //----------------- Apply policy filter and check validity date
        ret = pol.filterCert(cert, depth);
        if (ret != 0) {
            return ret;
        }
        if (!cert.isValidAtTime(time)) {
            return -2;
        }
        if (cert.hasCriticalExtensionExcept(pol.getSupportedExtension())) {
            return -6;
        }
        ret = acceptPolicy(cert, pol);
        if (ret != 0) {
            return ret;
        }
        //---------------- If cert status is already known we don't need to check anything else.
        if (state == 2) {
            return 0;
        }
        if (state == 3) {
            return -1;
        }
        //-------------- Self-signed certificates are NEVER trusted.
        if (cert.isSelfSigned()) {
            return -8;
        }
        //------------- Find signing certificate and their state
        Two<Certificate, Integer> cs = cache.getSignerOf(cert);
        Certificate issuCert = cs.first;
        int issuState = cs.second;
        // issuState is reset because a certificate fetched through the finder has no cached status
        // yet.
        if (issuCert == null && finder != null) {
            //Try to find and reload issuer from all known locations
            issuState = 0;
            issuCert = findSignerOf(cert, finder);
        }
        if (issuCert == null) {
            return -8;
        }
        //-------------- Validate issuer status with recursive validateCrt
        try {
            ret = validateCrt(issuCert, issuState, time, depth + 1, pol, finder);
            if (ret != 0) {
                return ret;
            }
        } catch (Exception e) {
            return -4;
        }
        //------------ Check certification authority capabilities
        if (!issuCert.isCA()) {
            return -6;
        }
        if ((issuCert.getKu() & kuCERTSIGN) == 0) {
            return -6;
        }
        //---------- validate if path length constraint is not exceed
        if (depth > issuCert.getMaxPathLength()) {
            return -6;
        }
        //------------ Unless the cert status is already known to be issuer-verified, check the signature
        if (state != 1) {
            //---------- Verify certificate signature
            ret = verifyCertSignature(cert, issuCert);
            if (ret != 0) {
                return ret;
            }
        }
        //--------- Validate cert status by CRL or OCSP response
        if (preferOCSP) {
            String uri = cert.getOCSPResponder(0);
            if (uri != null && !uri.isEmpty()) {
                ret = validateStatusByOcsp(cert, issuCert, time, depth, pol);
                return ret;
            }
        }
        ret = validateStatusByCrl(cert, issuCert, time, depth, pol);
        return ret;
    }

    int validateUsage(Certificate cert, String usage) {
        int ret = 0;
        byte ku = cert.getKu();
        // "any" returns before the key usage is examined at all.
        if (usage != null && usage.equals("any")) {
            return ret;
        }
        if (usage != null && usage.indexOf('e') == 0) {
            //keyEncipherment, dataEncipherment or keyAgreement
            if ((ku & 0x38) == 0) {
                ret = -12;
            }
        } else {
            //digitalSignature or nonRepudiation
            if ((ku & 0xc0) == 0 && ku != 0) {
                if (usage != null) {
                    ret = -12;
                }
            }
            if (!cert.isEkuAllowed(usage)) {
                ret = -12;
            }
        }
        return ret;
    }

    /**
     * The state parameter carries the chain depth from the caller and is passed to the policy
     * filters as such. Base CRLs from the distribution points are processed first, then delta CRLs
     * from the freshest CRL points.
     */
    int validateStatusByCrl(Certificate cert, Certificate issuer, long time, int state, CertificateValidationPolicy pol)
            throws DsDataCorruptedException, CertificateException {
        boolean valid = true;
        boolean some_crl_checked = false;
        long expTime = 0;
        long prevSn = 0;
        long baseCrlSn = 0;
        boolean baseCrlFound = false;
        int indx = 0;
        int type = 0;
        String uri = cert.getCRLDistributionPointUri(indx);
        while (uri != null && !uri.isEmpty()) {
            Two<CertRevocationList, Integer> crlAndState = cache.getCrl(uri);
            CertRevocationList crl = crlAndState.first;
            type = crlAndState.second;
            // Entries of type 7 are skipped, and are not counted as checked.
            if (type != 7) {
                //If CRL is not found it is impossible to build unambiguous answer for client...
                if (crl == null) {
                    return -9;
                }
                if (!crl.isValidAtTime(time)) {
                    //Force the cache to reload the CRL and check it again
                    cache.setCrlStatus(uri, 8, 0);
                    Two<CertRevocationList, Integer> data = cache.getCrl(uri);
                    crl = data.first;
                    type = data.second;
                    if (crl == null) {
                        return -9;
                    }
                    if (!crl.isValidAtTime(time)) {
                        return -3;
                    }
                }
                int st = pol.filterCrl(crl, state);
                if (st != 0) {
                    return st;
                }
                long sn = crl.getCrlNumber();
                // CRL numbers must not decrease across the base and delta sequence, e.g. numbers 5
                // then 4 fail with -7.
                if (sn < prevSn) {
                    return -7;
                }
                prevSn = sn;

                if (!baseCrlFound) {
                    if (crl.isDelta()) {
                        return -7;
                    }
                    baseCrlSn = prevSn;
                    expTime = crl.nextUpdate();
                } else {
                    if (!crl.isDelta()) {
                        return -7;
                    }
                    // A delta must be based on a CRL number no newer than the last base, e.g. base
                    // 10 with a delta built on base 12 fails.
                    if (baseCrlSn < crl.getBaseCrlNumber()) {
                        return -7;
                    }
                    long exp = crl.nextUpdate();
                    // The earliest nextUpdate among the CRLs used becomes the cache expiry for the
                    // certificate status.
                    expTime = exp < expTime ? exp : expTime;
                }
                if (!crl.isSignedBy(issuer)) {
                    return -7;
                }
                //--- check signature if not stored into cache
                if (type != 2 && type != 1) {
                    if ((issuer.getKu() & kuCRLSIGN) == 0) {
                        return -6;
                    }
                    st = verifyCrlSignature(crl, issuer);
                    if (st != 0) {
                        return st;
                    }
                    cache.setCrlStatus(uri, 1, crl.nextUpdate());
                }
                Two<Boolean, Integer> isValid = crl.isCertificateValidAt(cert, time);
                if (!(isValid.first)) {
                    valid = false;
                }
                // A not-revoked answer for a listed serial (removed from hold) undoes the revocation
                // mark, so a later CRL can clear an earlier one.
                if (isValid.first && isValid.second > 0) {
                    valid = true;
                }

                some_crl_checked = true;
            }

            indx++;
            // Once in the delta phase only freshest CRL points are read; the loop stops at the
            // first null or empty URI.
            if (baseCrlFound) {
                uri = cert.getFreshestCRLDistributionPointUri(indx);
                continue;
            }
            uri = cert.getCRLDistributionPointUri(indx);
            if (uri == null || uri.isEmpty()) {
                //base CRLs are done, continue with delta CRLs
                baseCrlFound = true;
                indx = 0;
                uri = cert.getFreshestCRLDistributionPointUri(indx);
            }
        }


        if (!valid) {
            return -1;
        }
        // No CRL at all is an error unless the policy lets this certificate skip revocation
        // checking.
        if (!some_crl_checked && !pol.allowBypassCrl(cert, state)) {
            return -7;
        }
        //************* SUCCESS all is OK
        cache.setCertStatus(cert, 1, expTime);
        return 0;
    }

    int validateStatusByOcsp(Certificate cert, Certificate signer, long time, int state, CertificateValidationPolicy pol)
            throws CertificateException, DsAlgorithmException, DsDataCorruptedException, DsInvalidOperationException {
        String respUrl = cert.getOCSPResponder(0);
        OcspRequest request;
        request = new OcspRequest(pol.getOcspDigsetOid(cert),
                algs, cert, signer);
        byte[] reqBuf = request.getEncoded();
        byte[] respBuf = cache.getOcsp(respUrl, reqBuf);
        if (respBuf == null) {
            //************* no OCSP response is found, we can't make decision
            return -14;
        }
        OcspResponse resp = new OcspResponse(respBuf);
        if (resp.getResponseStatus() != 0) {
            return -14;
        }
        int ret;
        long now = System.currentTimeMillis();
        ret = pol.filterOcsp(resp, state);
        if (ret != 0) {
            return ret;
        }
        Certificate respCert = resp.verifySignature(algs, cache.getCertificateFinder(), null);
        if (respCert == null) {
            if (resp.getVerificationStatus() == 2) {
                return -15;
            } else {
                return -16;
            }
        }
        long otime = resp.getResponseTime();
        // Absolute clock difference in whole seconds between the response time and the local
        // clock, not the requested time; beyond the policy tolerance gives -17.
        if ((otime > now ? (int) ((otime - now) / 1000) : (int) ((now - otime) / 1000)) > pol.getOcspTimeTolerance()) {
            return -17;
        }
        // The responder certificate must carry the OCSP signing extended key usage.
        if (!respCert.isEkuPresent("1.3.6.1.5.5.7.3.9")) {
            return -15;
        }
        if (!respCert.isValidAtTime(time)) {
            return -15;
        }
        if (respCert.hasCriticalExtensionExcept(pol.getSupportedExtension())) {
            return -15;
        }
        if (acceptPolicy(respCert, pol) != 0) {
            return -15;
        }
        int respCertState = cache.getCertStatus(respCert);
        if (respCertState == 3) {
            return -15;
        }
        // A responder not already trusted must be issued by the same CA as the certificate; its
        // signature is verified once and then cached as state 1 with no expiry.
        if (respCertState != 2) {
            if (!signer.isSignerOf(respCert)) {
                return -6;
            }
            if (respCertState != 1) {
                if (verifyCertSignature(respCert, signer) != 0) {
                    return -15;
                }
                cache.setCertStatus(respCert, 1, 0);
            }
        }
        Two<Integer, Integer> certStat;
        certStat = resp.getCerificateStatus(request);
        int err = certStat.first;
        // Certificate status 0 is good, 1 is revoked, anything else is reported as -16.
        if (err == 0) {
            return 0;
        }
        if (err == 1) {
            return -1;
        }
        return -16;
    }

    Certificate findSignerOf(Certificate cert, CertificateFinder finder) throws CertificateException {
        byte[] issuCertDer;
        // The authority key identifier, when present, is the only key used for the lookup; the
        // issuer name is used only without it.
        if (cert.getAuthorityKeyIdentifier() != null) {
            issuCertDer = finder.findCertificate(1, cert.getAuthorityKeyIdentifier());
        } else {
            issuCertDer = finder.findCertificate(2, cert.getIssuerDN());
        }
        if (issuCertDer == null) {
            return null;
        }
        return new Certificate(issuCertDer);
    }

    //search signer in array of ANY type (could be certificatliost, fullrevlist etc...)
    Certificate findSignerOf(Certificate cert, byte[] certs) throws CertificateException {
        Ddec.DerSearchRec sr;
        byte[] keyid = cert.getAuthorityKeyIdentifier();
        byte[] name = cert.getIssuerDN();
        // Matches by subject key identifier when the certificate has an authority key identifier,
        // otherwise by subject name; the first match in order wins.
        for (sr = Ddec.DerFindFirstElement(certs, "S"); sr != null; sr = Ddec.DerFindNextElement(sr)) {
            Certificate c = new Certificate(sr.der.Copy(sr.size));
            if (keyid != null) {
                if (new Pointer(keyid).CompareTo(c.getSubjectKeyIdentifier())) {
                    return c.clone();
                }
            } else {
                if (new Pointer(name).CompareTo(c.getSubjectDN())) {
                    return c.clone();
                }
            }
        }
        return null;
    }

    int findCertRefIndex(Certificate cert, byte[] certRefs) throws DsAlgorithmException, DsDataCorruptedException {
        Ddec.DerSearchRec sr;
        int index = 0;
        byte[] hash = null;
        Two<String, byte[]> hashAndAlg;
        String hashAlg = "";
        // The digest is recomputed only when the algorithm changes between references, so a list
        // using one algorithm hashes the certificate once.
        for (sr = Ddec.DerFindFirstElement(certRefs, "S"); sr != null; sr = Ddec.DerFindNextElement(sr)) {
            hashAndAlg = decodeOtherHash(sr.der, "Sx");
            if (!hashAndAlg.first.equals(hashAlg)) {
                MessageDigestAlg dg = algs.getDigestAlg(hashAndAlg.first, null, null);
                if (dg == null) {
                    throw new DsAlgorithmException();
                }
                dg.update(cert.getEncoded());
                hash = dg.getDigest();
                hashAlg = hashAndAlg.first;
            }
            if (new Pointer(hash).CompareTo(hashAndAlg.second)) {
                return index;
            }
            index++;
        }
        // -1 means the certificate is not among the references.
        return -1;
    }

    CertRevocationList findCrlByRef(byte[] issuerName, Pointer refPtr, byte[] crlVals)
            throws CertificateException, DsAlgorithmException, DsDataCorruptedException {
        CertRevocationList crl;
        Ddec.DerSearchRec sr;
        Two<String, byte[]> hash = decodeOtherHash(refPtr, "Sx");
        // Only CRLs from the same issuer name are hashed; the first one whose digest equals the
        // reference is returned.
        for (sr = Ddec.DerFindFirstElement(crlVals, "SE0S"); sr != null; sr = Ddec.DerFindNextElement(sr)) {
            crl = new CertRevocationList(sr.der.Copy(sr.size));
            if (new Pointer(issuerName).CompareTo(crl.getIssuerDN())) {
                MessageDigestAlg dg = algs.getDigestAlg(hash.first, null, null);
                if (dg == null) {
                    throw new DsAlgorithmException();
                }
                dg.update(crl.getEncoded());
                byte[] h = dg.getDigest();
                if (new Pointer(h).CompareTo(hash.second)) {
                    return crl.clone();
                }
            }
        }
        return null;
    }

    OcspResponse findOcspByRef(byte[] ocspRef, byte[] ocspResponses)
            throws DsAlgorithmException, DsDataCorruptedException, DsInvalidOperationException {
        String digestAlg = null;
        byte[] hash = null;
        boolean digest = false;
        try {
            // Probes whether the reference carries a hash; if not, the first response with a
            // matching identifier is accepted without a digest check.
            Ddec.DerGetElementNull(ocspRef, "Ssx");
            Two<String, byte[]> dga = decodeOtherHash(new Pointer(ocspRef), "Ssx");
            digestAlg = dga.first;
            hash = dga.second;
            digest = true;
        } catch (DdecException e) {
            //reference carries no hash
        }
        Ddec.DerSearchRec sr;
        OcspResponse ocsp;
        for (sr = Ddec.DerFindFirstElement(ocspResponses, "Soe0E1S"); sr != null; sr = Ddec.DerFindNextElement(sr)) {
            ocsp = new OcspResponse(sr.der.Copy(sr.size), true);
            Pointer oid;
            try {
                // Re-read for every response although ocspRef does not change; a malformed
                // reference fails as corrupted data.
                oid = (Pointer) Ddec.DerGetElementPtr(ocspRef, "Ss").first;
            } catch (DdecException e) {
                throw new DsDataCorruptedException();
            }
            if (oid.CompareTo(ocsp.getOcspIdentifier())) {
                if (!digest) {
                    return ocsp.clone();
                }
                MessageDigestAlg dg = algs.getDigestAlg(digestAlg, null, null);
                if (dg == null) {
                    throw new DsAlgorithmException();
                }
                dg.update(ocsp.getBasicOCSPResponse());
                byte[] h = dg.getDigest();
                if (new Pointer(h).CompareTo(hash)) {
                    return ocsp.clone();
                }
            }
        }
        return null;
    }

    int validateStatusLongByCrl(byte[] crlRefs, Certificate cert, Certificate issuer, long time, int state,
                                CertificateValidationPolicy pol, byte[] crlVals)
            throws CertificateException, DsDataCorruptedException, DsAlgorithmException {
        boolean valid = true;
        boolean baseCrlFound = false;
        boolean deltaCrlFound = false;
        long expTime = 0;
        long prevSn = 0;
        long baseCrlSn = 0;
        int indx = 0;
        Ddec.DerSearchRec sr;
        for (sr = Ddec.DerFindFirstElement(crlRefs, "S"); sr != null; sr = Ddec.DerFindNextElement(sr)) {
            CertRevocationList crl;
            byte[] name = cert.getIssuerDN();
            if (crlVals != null) {//match by reference in cert CRL attached together
                crl = findCrlByRef(name, sr.der, crlVals);
            } else {//match by reference to local CRL-store
                crl = cache.getCrlByRef(name, sr.der.Copy(sr.size));
            }
            if (crl == null) {
                return -9;
            }
            if (!crl.isValidAtTime(time)) {
                return -3;
            }
            int st = pol.filterCrl(crl, state);
            if (st != 0) {
                return st;
            }
            long sn = crl.getCrlNumber();
            if (sn < prevSn) {
                return -7;
            }
            prevSn = sn;
            // A base CRL may appear anywhere, but a delta at position 0 or before any base is
            // rejected with -7.
            if (!crl.isDelta()) {
                baseCrlFound = true;
                baseCrlSn = prevSn;
                expTime = crl.nextUpdate();
            } else {
                if (indx == 0) {
                    return -7;
                }
                if (baseCrlSn < crl.getBaseCrlNumber()) {
                    return -7;
                }
                deltaCrlFound = true;
                long exp = crl.nextUpdate();
                expTime = exp < expTime ? exp : expTime;
            }
            if (!crl.isSignedBy(issuer)) {
                return -7;
            }
            // Unlike the online path, every referenced CRL's signature is verified here, as no
            // cache type marks it as already checked.
            if ((issuer.getKu() & kuCRLSIGN) == 0) {
                return -6;
            }
            st = verifyCrlSignature(crl, issuer);
            if (st != 0) {
                return st;
            }
            Two<Boolean, Integer> isValid = crl.isCertificateValidAt(cert, time);
            if (!(isValid.first)) {
                valid = false;
            }
            if (isValid.first && isValid.second > 0) {
                valid = true;
            }

            indx++;
        }
        if (!valid) {
            return -1;
        }
        if (!baseCrlFound) {
            return -7;
        }
        // Base CRLs alone suffice only when a delta was present, the policy allows bypass, or the
        // certificate names no freshest CRL point.
        if (deltaCrlFound || pol.allowBypassCrl(cert, state)) {
            cache.setCertStatus(cert, 1, expTime);
            return 0;
        }
        if (cert.getFreshestCRLDistributionPointUri(0) == null ||
                cert.getFreshestCRLDistributionPointUri(0).isEmpty()) {
            cache.setCertStatus(cert, 1, expTime);
            return 0;
        }
        return -7;
    }

    int validateStatusLongByOcsp(byte[] ocspRef,
                                 Certificate cert, Certificate signer, long time, int state,
                                 CertificateValidationPolicy pol, byte[] ocspValues)
            throws DsDataCorruptedException, DsInvalidOperationException, DsAlgorithmException, CertificateException {
        byte[] oid;
        try {
            oid = Ddec.DerGetElementBuf(ocspRef, "Ss");
        } catch (DdecException e) {
            throw new DsDataCorruptedException();
        }
        // A reference without a hash is rejected with -6 unless the policy allows unhashed OCSP
        // references.
        try {
            Ddec.DerGetElementNull(oid, "Ssx");
        } catch (DdecException e) {
            if (!pol.allowUnhashedOcsp()) {
                return -6;
            }
        }
        OcspResponse resp;
        if (ocspValues != null) {
            resp = findOcspByRef(oid, ocspValues);
        } else {
            resp = cache.getOcspByRef(oid);
        }
        if (resp == null) {
            return -14;
        }
        byte[] basicResp = resp.getBasicOCSPResponse();
        OcspResponse ocsp = new OcspResponse(basicResp, true);
        int ret;
        ret = pol.filterOcsp(ocsp, state);
        if (ret != 0) {
            return ret;
        }
        Certificate respCert = ocsp.verifySignature(algs, cache.getCertificateFinder(), null);
        if (respCert == null) {
            if (ocsp.getVerificationStatus() == 2) {
                return -15;
            } else {
                return -16;
            }
        }
        long otime = ocsp.getResponseTime();
        // Only a response older than the requested time is limited by the tolerance; a newer
        // response always passes this check.
        if (otime < time) {
            if ((int) ((time - otime) / 1000) > pol.getOcspTimeTolerance()) {
                return -17;
            }
        }
        if (!respCert.isEkuPresent("1.3.6.1.5.5.7.3.9")) {
            return -15;
        }
        if (!respCert.isValidAtTime(time)) {
            return -15;
        }
        if (respCert.hasCriticalExtensionExcept(pol.getSupportedExtension())) {
            return -15;
        }
        if (acceptPolicy(respCert, pol) != 0) {
            return -15;
        }
        int respCertState = cache.getCertStatus(respCert);
        if (respCertState == 3) {
            return -15;
        }
        if (respCertState != 2) {
            if (!signer.isSignerOf(respCert)) {
                return -6;
            }
            if (respCertState != 1) {
                if (verifyCertSignature(respCert, signer) != 0) {
                    return -15;
                }
                cache.setCertStatus(respCert, 1, 0);
            }
        }
        Two<Integer, Integer> certStat;
        certStat = ocsp.getCerificateStatus(cert, null, algs);
        int err = certStat.first;
        if (err == 0) {
            return 0;
        }
        if (err == 1) {
            return -1;
        }
        return -16;
    }

    int validateCrtLong(Certificate cert, int state, long time, int depth,
                        CertificateValidationPolicy pol, LongContext lctx)
            throws CertificateException, DsDataCorruptedException, DsAlgorithmException, DsInvalidOperationException, DsDataNotFoundException {
        int ret;
        //Limit recursion depth to prevent an endless loop over the chain
        if (depth > MAX_RECURSIVE_DEPTH) {
            return -4;
        }
        //----------------- Apply policy filter and check validity date
        ret = pol.filterCert(cert, depth);
        if (ret != 0) {
            return ret;
        }
        if (!cert.isValidAtTime(time)) {
            return -2;
        }
        if (cert.hasCriticalExtensionExcept(pol.getSupportedExtension())) {
            return -6;
        }
        ret = acceptPolicy(cert, pol);
        if (ret != 0) {
            return ret;
        }
        //find reference to CRL or OCSP in certRefs to give it cert
        int crlRefIndex = 0;
        // The end-entity (depth 0) is not listed in certRefs and uses revocation reference 0;
        // every issuer must appear in certRefs, otherwise -10 is returned before any status
        // shortcut is taken.
        if (lctx.certRefs != null && depth > 0) {
            int ind = findCertRefIndex(cert, lctx.certRefs);
            if (ind < 0) {
                return -10;
            }
            // Shifted by one because reference 0 of crlRefs belongs to the end-entity, e.g.
            // certRefs index 2 selects crlRefs element 3.
            crlRefIndex = ind + 1;
        }
        //---------------- If cert status is already known we don't need to check anything else.
        if (state == 2) {
            return 0;
        }
        if (state == 3) {
            return -1;
        }
        //-------------- Self-signed certificates are NEVER trusted.
        if (cert.isSelfSigned()) {
            return -8;
        }
        //------------- Find signing certificate and their state
        int issuState = 0;
        Certificate issuCert = null;
        // When certificate values are supplied the issuer must be among them; the cache is
        // consulted only without them.
        if (lctx.certVals != null) {//we have signer issuer list
            issuCert = findSignerOf(cert, lctx.certVals);
            if (issuCert != null) {
                issuState = cache.getCertStatus(issuCert);
            }
        } else {
            Two<Certificate, Integer> cs = cache.getSignerOf(cert);
            issuCert = cs.first;
            issuState = cs.second;
        }
        if (issuCert == null) {
            return -8;
        }
        //-------------- Validate issuer status with recursive validateCrtLong
        try {
            ret = validateCrtLong(issuCert, issuState, time, depth + 1, pol, lctx);
            if (ret != 0) {
                return ret;
            }
        } catch (Exception e) {
            return -4;
        }

        //------------ Check certification authority capabilities
        if (!issuCert.isCA()) {
            return -6;
        }
        if ((issuCert.getKu() & kuCERTSIGN) == 0) {
            return -6;
        }
        //---------- validate if path length constraint is not exceed
        if (depth > issuCert.getMaxPathLength()) {
            return -6;
        }
        //---------- validate if issuer has unknown extensions
        if (issuCert.hasCriticalExtensionExcept(pol.getSupportedExtension())) {
            return -6;
        }
        //------------ Unless the cert status is already known to be issuer-verified, check the signature
        if (state != 1) {
            //---------- Verify certificate signature
            ret = verifyCertSignature(cert, issuCert);
            if (ret != 0) {
                return ret;
            }
        }
        //now check cert status with revinfo pointed by crlRefIndex
        Ddec.DerSearchRec sr;
        int ind = 0;
        // Empty loop body: it only advances sr to the crlRefs element whose position equals
        // crlRefIndex, so the end-entity uses element 0 and the issuer found at certRefs index i
        // uses element i + 1.
        for (sr = Ddec.DerFindFirstElement(lctx.crlRefs, "S");
             (sr != null) && (ind != crlRefIndex);
             sr = Ddec.DerFindNextElement(sr), ind++) {
        }
        // Running off the end means crlRefs has fewer entries than certRefs needs, which is
        // treated as corrupted evidence rather than a missing certificate.
        if (sr == null) {
            throw new DsDataCorruptedException();
        }
        try { //Try to find OCSP reference
            // A probe for the OCSP branch of the reference; if that path is absent the
            // DdecException sends control to the CRL branch below, so the order of the two tries
            // decides which kind of evidence wins.
            Ddec.DerGetElementNull(sr.der, "Soe0E1SSs");
            try {
                byte[] oid = Ddec.DerGetElementBuf(sr.der, "Soe0E1Ss");
                return validateStatusLongByOcsp(
                        oid, cert, issuCert, time, depth, pol, lctx.crlVals);
            } catch (DdecException e) {
                throw new DsDataNotFoundException();
            }
        } catch (DdecException e) {
            try { //try to find CRL reference
                byte[] crlRefs = Ddec.DerGetElementBuf(sr.der, "SE0Ss");
                return validateStatusLongByCrl(crlRefs, cert, issuCert,
                        time, depth, pol, lctx.crlVals);
            } catch (DdecException ee) {
                throw new DsDataNotFoundException();
            }
        }
    }

    //Decodes OtherHash i.e. digest with alg
    //OtherHash ::= CHOICE { sha1Hash OtherHashValue, otherHash OtherHashAlgAndValue }
    //OtherHashAlgAndValue ::=  SEQUENCE {  hashAlgorithm AlgorithmIdentifier,  hashValue OtherHashValue }
    static Two<String, byte[]> decodeOtherHash(Pointer e, String path) throws DsDataCorruptedException {
        byte[] h = null;
        byte[] oth = null;
        String hash_alg = null;
        try {
            oth = Ddec.DerGetElementBuf(e, path);
        } catch (DdecException ex) {
            throw new DsDataCorruptedException();
        }
        try {
            // A bare OCTET STRING is the SHA-1 form of OtherHash; otherwise the algorithm OID and
            // value are read from the SEQUENCE form.
            h = Ddec.DerGetElementBuf(oth, "Q");
            hash_alg = "1.3.14.3.2.26";
        } catch (DdecException ex) {
            try {
                String st = Ddec.DerGetElementOid(oth, "SSD");
                hash_alg = st;
                h = Ddec.DerGetElementBuf(oth, "SsQ");
            } catch (DdecException exc) {
                throw new DsDataCorruptedException();
            }
        }
        return new Two<String, byte[]>(hash_alg, h);
    }


}
