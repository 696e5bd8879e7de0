package ua.minevan.DsLib;

import java.io.IOException;

import ua.minevan.DsLib.Algorithms.CryptoAlgorithmFactory;
import ua.minevan.DsLib.Algorithms.MessageDigestAlg;
import ua.minevan.DsLib.Certificates.CertificateFinder;
import ua.minevan.DsLib.Certificates.CertificatePathValidator;
import ua.minevan.DsLib.Certificates.CertificateValidationPolicy;
import ua.minevan.DsLib.Certificates.CertificateValidatorCache;
import ua.minevan.DsLib.Certificates.CertstoreCms;
import ua.minevan.DsLib.PrivateKeys.PrivateKey;
import ua.minevan.DsLib.Transport.UriTransport;
import ua.minevan.DsLib.Utils.DerEncoder;
import ua.minevan.DsLib.Utils.Three;
import ua.minevan.DsLib.Utils.Two;

public class CmsAdvanced extends CmsSigned {
    /**
     * When non-null, afterSigning requests a timestamp token for each signer as it is signed;
     * addSignatureTimeStamp throws DsInvalidOperationException while it is null.
     */
    protected UriTransport timestampTransport;
    /**
     * Target passed to the transport's post; setSignatureTimeStampServer only overwrites it for a
     * non-null uri, so an earlier address survives a call that passes null.
     */
    protected String timestampUri;
    /**
     * Sent in each timestamp request so the authority is asked to include its certificate in the
     * returned token.
     */
    protected boolean wantTspCert;
    /**
     * When true, the signing-certificate attribute also carries the issuer name and serial number
     * of the signer certificate, not just its digest.
     */
    protected boolean addESSsgCertDNSN;
    /**
     * When true, CAdES conversion also writes reference and value attributes into the timestamp
     * token's own signer, not only into this message's signers.
     */
    protected boolean convertingTsu;
    /**
     * When true, the timestamp authority certificate is validated against its references at the
     * token's generation time; otherwise the time argument stays 0.
     */
    protected boolean tsuValidationSelftimed;
    /**
     * Passed only to the path validator built during CAdES conversion.
     */
    protected boolean preferOcspCAdES;
    CryptoAlgorithmFactory advAlgs;

    /**
     * DER signature policy identifier; beforeSigning adds it as the signature-policy signed
     * attribute whenever it is non-null.
     */
    byte[] encodedSgPolicy;
    /**
     * Read by beforeSigning to decide whether a signing-time attribute is added to each new
     * signer.
     */
    boolean attachSigningTime;

    /**
     * Builds a new, unsigned message; timestamping stays off until setSignatureTimeStampServer
     * supplies a transport.
     */
    public CmsAdvanced(boolean attached, CryptoAlgorithmFactory algs) {
        super(attached);
        this.attachSigningTime = false;
        this.timestampTransport = null;
        this.wantTspCert = true;
        this.addESSsgCertDNSN = true;
        this.convertingTsu = true;
        this.tsuValidationSelftimed = false;
        this.preferOcspCAdES = false;
        this.advAlgs = algs;
    }

    /**
     * Parses an existing DER message; attachSigningTime keeps its default false and no signature
     * policy is set, since both only affect new signing.
     */
    public CmsAdvanced(byte[] derData, CryptoAlgorithmFactory algs) throws DsDataCorruptedException, CertificateException {
        super(derData);
        this.timestampTransport = null;
        this.wantTspCert = true;
        this.addESSsgCertDNSN = true;
        this.convertingTsu = true;
        this.tsuValidationSelftimed = false;
        this.preferOcspCAdES = false;
        this.advAlgs = algs;
    }

    public void verifyBegin(CertificateFinder certFinder) throws DsDataCorruptedException, DsDataNotFoundException, DsInvalidParamException, DsInvalidOperationException, DsAlgorithmException, CertificateException {
        // Delegates using the algorithm factory given at construction, so callers need not pass it
        // again.
        super.verifyBegin(advAlgs, certFinder);
    }

    @Override
    public SignerInfo addSigner(byte[] derCert, PrivateKey clonedPrivKey) throws CertificateException {
        // The signer certificate is also put into the message's certificate set so a verifier can
        // find it without an external store.
        SignerInfo si = super.addSigner(derCert, clonedPrivKey);
        addCertificate(derCert);
        return si;
    }

    public void setSignaturePolicy(byte[] derSignaturePolicyId) {
        encodedSgPolicy = derSignaturePolicyId;
    }

    public void setSignaturePolicyUri(String sigPolicyId, String uri) {
        SignaturePolicy sgPolicy = new SignaturePolicy(sigPolicyId, uri);
        setSignaturePolicy(sgPolicy.getEncoded());
    }

    /**
     * Returns the raw signature-policy attribute value, or null when the signer has none; a
     * missing signer index is an error rather than null.
     */
    public byte[] getSignaturePolicy(int signerIx) throws DsDataNotFoundException, DsInvalidParamException {
        SignerInfo si = getSigner(signerIx);
        if (si == null)
            throw new DsDataNotFoundException();
        if (si.isSignedAttributePresent("1.2.840.113549.1.9.16.2.15"))
            return si.getSignedAttribute("1.2.840.113549.1.9.16.2.15");
        return null;
    }

    public void mustAttachSigningTime(boolean wantAttach) {
        attachSigningTime = wantAttach;
    }

    /**
     * Also enables stamping during signing, because afterSigning checks only the transport.
     */
    public void setSignatureTimeStampServer(UriTransport transport, String uri) {
        timestampTransport = transport;
        if (uri != null) {
            timestampUri = uri;
        }
    }

    public void ensureTimeStamped() throws DsException, IOException {
        // Signing first guarantees every signer has a signature value to stamp.
        ensureSigned();

        for (int ix = 0; ix < getSignerCount(); ++ix) {
            SignerInfo si = getSigner(ix);
            // Signers that already carry a signature-timestamp token are skipped, so repeated
            // calls send no new requests.
            if (!si.isUnsignedAttributePresent("1.2.840.113549.1.9.16.2.14")) {
                addSignatureTimeStamp(si);
            }
        }
    }

    public long getStampingTime (int signerIx) throws DsDataNotFoundException, DsInvalidOperationException {
        SignerInfo si = getSigner(signerIx);
        if (si == null)
            throw new DsDataNotFoundException();

        // timestampTm stays 0 until validateTimeStamp or validateSignerCAdES_C succeeds, so 0
        // means no validated stamping time is known.
        long sgtm = signers.get(signerIx).timestampTm;
        if (sgtm == 0)
            throw new DsInvalidOperationException();

        return sgtm;
    }

    /**
     * Returns success, the token's generation time (0 if the token check failed) and a status
     * code; on success the time is cached on the signer for later calls.
     */
    public Three<Boolean, Long, Integer> validateTimeStamp(int signerIx, CertificateValidatorCache certCache,
                                                           CertificateValidationPolicy validationPolicy) throws DsException {
        Three<Certificate, Long, Integer> o = verifyTimeStamp(signerIx, certCache);

        Certificate tsCert = o.first;
        if (tsCert == null)
            return new Three<>(false, o.second, o.third);

        CertificatePathValidator pv = new CertificatePathValidator(this.advAlgs, certCache);
        // The authority certificate must pass path validation for the timestamping key usage with
        // a time argument of 0.
        if (pv.validate(tsCert, "1.3.6.1.5.5.7.3.8", 0, validationPolicy) != 0)
            return new Three<>(false, o.second, o.third);

        signers.get(signerIx).timestampTm = o.second;
        return new Three<>(true, o.second, o.third);
    }

    public Two<Boolean, Integer> validateSignerAtStampingTime(int signerIx, boolean mustTimeStamped, String intendedUsage,
                                                              CertificateValidatorCache certCache,
                                                              CertificateValidationPolicy validationPolicy) throws DsException {
        SignerInfo si = getSigner(signerIx);
        if (si == null)
            throw new DsDataNotFoundException();

        // Picks the validation time: a cached stamping time first, then one read from an attached
        // token, and finally the current clock.
        long vm = signers.get(signerIx).timestampTm;
        if (vm == 0) {
            if (si.isUnsignedAttributePresent("1.2.840.113549.1.9.16.2.14")) {
                Three<Boolean, Long, Integer> o = validateTimeStamp(signerIx, certCache, validationPolicy);
                vm = o.second;
                int status = o.third;

                if (!o.first)
                    return new Two<>(false, status);
            } else {
                // A signer with no token is rejected only when the caller demands timestamping;
                // otherwise it is checked as of now.
                if (mustTimeStamped)
                    throw new DsDataNotFoundException();
                vm = System.currentTimeMillis();
            }
        }

        CertificatePathValidator pv = new CertificatePathValidator(this.advAlgs, certCache);
        // Lets path building use the certificates embedded in this message as well as the cache.
        CertstoreCms myCerts = new CertstoreCms(this);
        int status = pv.validate(si.getCertificate(), intendedUsage, vm, validationPolicy, myCerts);
        return new Two<>(status == 0, status);
    }

    public Two<Boolean, Integer> validateAllAtStampingTime(boolean mustTimeStamped, String intendedUsage, CertificateValidatorCache certCache,
                                                           CertificateValidationPolicy validationPolicy) throws DsException {
        // An empty message is an error, not a vacuous success.
        if (getSignerCount() < 1)
            throw new DsDataNotFoundException();

        int status = 0;
        // Stops at the first signer that fails; on success the status returned is that of the last
        // signer.
        for (int ix = 0; ix < getSignerCount(); ++ix) {
            Two<Boolean, Integer> o = validateSignerAtStampingTime(ix, mustTimeStamped, intendedUsage, certCache, validationPolicy);
            boolean ok = o.first;
            status = o.second;
            if (!ok)
                return new Two<>(false, status);
        }
        return new Two<>(true, status);
    }

    /**
     * CAdES-C check: the token is verified, its authority certificate validated, then the signer
     * certificate is validated at the token's generation time using the references stored in the
     * signer's unsigned attributes.
     */
    public Two<Boolean, Integer> validateSignerCAdES_C(int signerIx, String intendedUsage, CertificateValidatorCache certCache,
                                                       CertificateValidationPolicy validationPolicy) throws DsException {
        SignerInfo si = getSigner(signerIx);

        if (si == null)
            throw new DsDataNotFoundException();

        if (si.getCertificate() == null)
            throw new DsInvalidOperationException();

        if (!si.isUnsignedAttributePresent("1.2.840.113549.1.9.16.2.14"))
            throw new DsDataNotFoundException();


        Three<Certificate, Long, Integer> o = verifyTimeStamp(signerIx, certCache);

        Certificate tsCert = o.first;
        long generationTime = o.second;

        int status = o.third;

        if (tsCert == null) {
            return new Two<>(false, status);
        }

        byte[] ets = si.getUnsignedAttribute("1.2.840.113549.1.9.16.2.14");
        // The token is reparsed as its own signed message so its signer's unsigned attributes can
        // be read.
        CmsAdvanced tsCms = new CmsAdvanced(ets, advAlgs);
        SignerInfo tsSi = tsCms.getSigner(0);
        boolean ok;

        // If the token's signer carries complete-certificate-references, the authority certificate
        // is validated against those references; otherwise a plain path check is done.
        if (tsSi.isUnsignedAttributePresent("1.2.840.113549.1.9.16.2.21")) {
            long tsuVm = 0;
            if (this.tsuValidationSelftimed) {
                tsuVm = generationTime;
            }
            status = validateCertCAdEStp(tsCert, certCache, tsSi, "1.3.6.1.5.5.7.3.8", tsuVm, validationPolicy);
            ok = status == 0;
        }
        else {
            CertificatePathValidator pv = new CertificatePathValidator(this.advAlgs, certCache);
            status = pv.validate(tsCert, "1.3.6.1.5.5.7.3.8", 0, validationPolicy);
            ok = status == 0;
        }

        if (!ok) {
            return new Two<>(false, status);
        }

        // The generation time is cached before the signer check, so it remains stored even when
        // the signer certificate later fails.
        signers.get(signerIx).timestampTm = generationTime;
        status = validateCertCAdEStp(si.getCertificate(), certCache, si, intendedUsage, generationTime, validationPolicy);
        ok = status == 0;

        return new Two<>(ok, status);
    }

    /**
     * Unlike validateAllAtStampingTime, the failing signer's result is returned unchanged.
     */
    public Two<Boolean, Integer> validateAllCAdES_C(String intendedUsage, CertificateValidatorCache certCache,
                                                    CertificateValidationPolicy validationPolicy) throws DsException {
        if (getSignerCount() < 1)
            throw new DsDataNotFoundException();

        int status = 0;
        for (int ix = 0; ix < getSignerCount(); ++ix) {
            Two<Boolean, Integer> o = validateSignerCAdES_C(ix, intendedUsage, certCache, validationPolicy);
            if (!o.first)
                return o;
            status = o.second;
        }
        return new Two<>(true, status);
    }

    public void convertToCAdES_C(CertificateValidatorCache certCache, CertificateValidationPolicy validationPolicy)
            throws DsException, IOException {
        // CAdES-C form: only certificate and revocation references are added, no values.
        convertToCAdEStp(certCache, validationPolicy, false);
    }

    public void convertToCAdES_X(CertificateValidatorCache certCache, CertificateValidationPolicy validationPolicy)
            throws DsException, IOException {
        // CAdES-X form: the certificate and revocation values are added as well as the references.
        convertToCAdEStp(certCache, validationPolicy, true);
    }

    @Override
    protected void beforeSigning(CmsSigned.CmsSignerInfo csi) throws
            DsInvalidParamException, DsInvalidOperationException, DsAlgorithmException, CertificateException {
        SignerInfo si = csi.info;
        // The signing-certificate attribute is added before the optional policy and signing-time
        // attributes, all as signed attributes, so the signature covers them.
        addSigningCertificateId(si);

        if (encodedSgPolicy != null) {
            si.addSignedAttribute("1.2.840.113549.1.9.16.2.15", encodedSgPolicy, encodedSgPolicy.length);
        }
        if (attachSigningTime) {
            DerEncoder e = new DerEncoder();
            // Time is taken from the local clock at signing, not from the timestamp server.
            e.addTime(System.currentTimeMillis());
            si.addSignedAttribute("1.2.840.113549.1.9.5", e.getEncoded(), e.getSize());
        }
    }

    @Override
    protected void afterSigning(CmsSigned.CmsSignerInfo csi) throws DsInvalidOperationException, DsTspException,
            DsDataCorruptedException, DsAlgorithmException, IOException {
        SignerInfo si = csi.info;
        // Stamping happens after the signature exists, because the token's imprint is computed
        // over the signature value.
        if (this.timestampTransport != null) {
            addSignatureTimeStamp(si);
        }
    }

    @Override
    protected int afterVerificationSuccess(CmsSigned.CmsSignerInfo csi) throws DsInvalidParamException {
        // A signature lacking both signing-certificate attributes (v1 and v2) is reported with
        // status 6 without calling the base check.
        if (!csi.info.isSignedAttributePresent("1.2.840.113549.1.9.16.2.47") &&
                !csi.info.isSignedAttributePresent("1.2.840.113549.1.9.16.2.12"))
                    return 6;

        return super.afterVerificationSuccess(csi);
    }

    protected long addSignatureTimeStamp(SignerInfo si) throws DsInvalidOperationException, DsAlgorithmException,
            DsDataCorruptedException, DsTspException, IOException {
        if (timestampTransport == null)
            throw new DsInvalidOperationException();

        // The request imprint uses the signer's own digest algorithm and parameters, fed with the
        // signature value.
        TimeStampRequest tspReq = new TimeStampRequest(si.getDigestOid(), si.getDigestParams(), this.advAlgs);
        tspReq.reqCertificate(wantTspCert);
        byte[] data = si.getSignature();
        tspReq.update(data);

        byte[] req = tspReq.getEncoded();
        // The encoded request is kept so the response can be matched against it afterwards.
        data = timestampTransport.post(timestampUri, req, "application/timestamp-query", null);

        TimeStampResponse tspResp = new TimeStampResponse(data);
        // A non-zero response status is raised as an exception carrying that status.
        if (tspResp.getStatus() != 0)
            throw new DsTspException(tspResp.getStatus());

        // A response that does not match the request sent is rejected with code 2 rather than
        // stored.
        if (!tspResp.compareWithRequest(req))
            throw new DsTspException(2);

        long stampingTime = tspResp.getGenerationTime();
        byte[] tsToken = tspResp.getCms();
        // The token is stored as an unsigned attribute, so adding it does not invalidate the
        // existing signature; the returned time is not used by afterSigning or ensureTimeStamped.
        si.addUnsignedAttribute("1.2.840.113549.1.9.16.2.14", tsToken, tsToken.length);

        return stampingTime;
    }

    /**
     * Three checks in order: the token's imprint must match this signer's signature value, the
     * token's own signature must verify, and its signer certificate must have the timestamping key
     * usage.
     */
    protected Three<Certificate, Long, Integer> verifyTimeStamp(int signerIx, CertificateValidatorCache certCache) throws DsException {
        int status = 5;
        long tsTime = 0;
        SignerInfo si = getSigner(signerIx);

        if (si == null)
            throw new DsDataNotFoundException();

        if (!si.isUnsignedAttributePresent("1.2.840.113549.1.9.16.2.14"))
            throw new DsDataNotFoundException();

        byte[] data = si.getUnsignedAttribute("1.2.840.113549.1.9.16.2.14");
        TimeStampResponse tsp = new TimeStampResponse(data);

        // The imprint is recomputed over the signer's signature value and compared with the value
        // inside the token.
        tsp.compareWithDocBegin(null, this.advAlgs);
        tsp.compareWithDocUpdate(si.getSignature());
        boolean ok = tsp.compareWithDocFinal();
        if (!ok) {
            status = 5;
            return new Three<>(null, tsTime, status);
        }

        CmsSigned cmsTs = new CmsSigned(tsp.getCms());

        // The token is verified as an independent signed message using the cache's certificate
        // finder.
        cmsTs.verifyBegin(this.advAlgs, certCache.getCertificateFinder());

        ok = cmsTs.verifyAll();
        if (!ok) {
            status = cmsTs.getSigner(0).getVerificationStatus();
            return new Three<>(null, tsTime, status);
        }

        Certificate tsCert = cmsTs.getSigner(0).getCertificate();
        // Each failure returns a null certificate with a distinct status, so callers test the
        // certificate, not the status.
        if (!tsCert.isEkuPresent("1.3.6.1.5.5.7.3.8")) {
            status = -12;
            return new Three<>(null, tsTime, status);
        }

        tsTime = tsp.getGenerationTime();
        // A clone is returned, so the caller gets its own copy of the authority certificate.
        return new Three<>(tsCert.clone(), tsTime, status);
    }

    /**
     * Builds the ESS signing-certificate attribute: SHA-1 signers get the v1 attribute, any other
     * digest gets v2 with an explicit hash algorithm identifier. For example, a SHA-256 signer
     * produces attribute 1.2.840.113549.1.9.16.2.47 with the algorithm identifier, a SHA-1 signer
     * produces 2.12 without it.
     */
    void addSigningCertificateId(SignerInfo si)
            throws DsAlgorithmException, CertificateException, DsInvalidParamException, DsInvalidOperationException {
        String dgOid = si.getDigestOid();
        boolean v2 = !dgOid.equals("1.3.14.3.2.26");
        byte[] certb = si.getCertificate().getEncoded();
        MessageDigestAlg digestAlg = this.advAlgs.getDigestAlg(dgOid, null, null);
        if (digestAlg == null)
            throw new DsAlgorithmException();

        // The digest covers the full DER encoding of the signer certificate.
        digestAlg.update(certb);
        byte[] dg = digestAlg.getDigest();

        DerEncoder e = new DerEncoder();
        e.SeqBegin();

        e.SeqBegin();//start certs
        e.SeqBegin();//start essCertID

        if (v2) {
            // The hash algorithm identifier is written only for v2, where it is part of the
            // certificate identifier.
            e.SeqBegin();
            e.addOid(si.privateKey.getDigestOid());
            if (si.getDigestParams() != null) {
                e.addDerParams(si.privateKey.getDigestParams());
            }
            e.SeqEnd();
        }

        e.addOctets(dg);

        if (addESSsgCertDNSN) {
            // IssuerSerial: a sequence of general names holding the issuer name, followed by the
            // serial number.
            e.SeqBegin();
            e.SeqBegin();

            // Context-specific tag [4] marks the directoryName choice of a general name.
            e.SpecificBegin((byte) 0xA4);
            e.addObject(si.getCertificate().getIssuerDN());
            e.SpecificEnd();

            e.SeqEnd();
            e.addObject(si.getCertificate().getSerial());
            e.SeqEnd();
        }

        e.SeqEnd();//end essCertID
        e.SeqEnd();//end certs

        e.SeqEnd();

        String atrOid = "1.2.840.113549.1.9.16.2.12";
        if (v2) {
            atrOid = "1.2.840.113549.1.9.16.2.47";
        }
        si.addSignedAttribute(atrOid, e.getEncoded(), e.getSize());

    }

    /**
     * Shared body of the CAdES-C and CAdES-X conversions; withValues selects whether certificate
     * and revocation values are added next to the references.
     */
    void convertToCAdEStp(CertificateValidatorCache certCache, CertificateValidationPolicy validationPolicy, boolean withValues)
            throws DsException, IOException {
        ensureSigned();

        // All signers are checked before any attribute is changed, so a missing certificate or
        // token aborts before modifying the message.
        for (int ix = 0; ix < getSignerCount(); ++ix) {
            SignerInfo si = getSigner(ix);
            if (si.getCertificate() == null)
                throw new DsInvalidOperationException();

            if (!si.isUnsignedAttributePresent("1.2.840.113549.1.9.16.2.14"))
                throw new DsInvalidOperationException();
        }

        CertificatePathValidator validator = new CertificatePathValidator(this.advAlgs, certCache, preferOcspCAdES);
        CollectReferencePolicy collectPolicy;

        for (int ix = 0; ix < getSignerCount(); ++ix) {
            SignerInfo si = getSigner(ix);

            // A fresh collecting policy per signer records the certificates and revocation data
            // met during validation; it wraps the caller's policy.
            collectPolicy = new CollectReferencePolicy(validationPolicy, this.advAlgs);
            // The timestamp is validated first with the collecting policy, so it already holds the
            // authority chain before the token is rewritten.
            Three<Boolean, Long, Integer> o = validateTimeStamp(ix, certCache,  collectPolicy);
            boolean ok = o.first;
            long vm = o.second;
            if (!ok)
                throw new DsDataCorruptedException();

            if (this.convertingTsu) {
                byte[] ets = si.getUnsignedAttribute("1.2.840.113549.1.9.16.2.14");
                CmsSigned cmsTs = new CmsSigned(ets);
                SignerInfo tsi = cmsTs.getSigner(0);
                cmsTs.removeCertificates();//clear the timestamp authority certificate or not?
                // The token's certificate set is replaced by the first certificate the policy
                // collected.
                cmsTs.addCertificate(collectPolicy.certs[0].getEncoded());
                //add the references stuff
                byte[] refs = collectPolicy.getEncodedCertsC(tsi.getDigestOid());
                tsi.setUnsignedAttribute("1.2.840.113549.1.9.16.2.21", refs, refs.length);
                refs = collectPolicy.getEncodedCrlsC(tsi.getDigestOid());
                tsi.setUnsignedAttribute("1.2.840.113549.1.9.16.2.22", refs, refs.length);

                if (withValues) {
                    refs = collectPolicy.getEncodedCertsX();
                    tsi.setUnsignedAttribute("1.2.840.113549.1.9.16.2.23", refs, refs.length);
                    refs = collectPolicy.getEncodedCrlsX();
                    tsi.setUnsignedAttribute("1.2.840.113549.1.9.16.2.24", refs, refs.length);
                }
                // The modified token is re-encoded and replaces the original attribute value.
                ets = cmsTs.getEncoded();
                si.setUnsignedAttribute("1.2.840.113549.1.9.16.2.14", ets, ets.length);
            }

            //now, do the full validation of the signer certificate
            CertstoreCms myCerts = new CertstoreCms(this);
            // The same collecting policy is reused, so the signer's references below cover what
            // was gathered for both the timestamp and the signer chain, checked at the stamping
            // time.
            ok = validator.validate(si.getCertificate(), "any", vm, collectPolicy, myCerts) == 0;
            if (!ok)
                throw new DsDataCorruptedException();

            //add new unsigned attrs
            byte[] refs = collectPolicy.getEncodedCertsC(si.getDigestOid());
            // Attributes are set, not added, so running the conversion again replaces earlier
            // references.
            si.setUnsignedAttribute("1.2.840.113549.1.9.16.2.21", refs, refs.length);
            refs = collectPolicy.getEncodedCrlsC(si.getDigestOid());
            si.setUnsignedAttribute("1.2.840.113549.1.9.16.2.22", refs, refs.length);

            if (withValues) {
                refs = collectPolicy.getEncodedCertsX();
                si.setUnsignedAttribute("1.2.840.113549.1.9.16.2.23", refs, refs.length);
                refs = collectPolicy.getEncodedCrlsX();
                si.setUnsignedAttribute("1.2.840.113549.1.9.16.2.24", refs, refs.length);
            }
        }

        //finally, remove all certs from the cms and add (sequentially) the signers certs
        removeCertificates();
        for (int ix = 0; ix < getSignerCount(); ++ix) {
            byte[] ecert = getSigner(ix).getCertificate().getEncoded();
            addCertificate(ecert);
        }

    }

    /**
     * Long-term validation of one certificate from the reference attributes stored on the given
     * signer; embedded values are passed only when the certificate-values attribute is present.
     */
    int validateCertCAdEStp(Certificate cert, CertificateValidatorCache certCache, SignerInfo si,
                                   String intendedEku, long tm, CertificateValidationPolicy policy)
            throws DsDataCorruptedException, DsDataNotFoundException, DsInvalidOperationException, CertificateException,
            DsAlgorithmException, DsInvalidParamException {
        byte[] certRefs = si.getUnsignedAttribute("1.2.840.113549.1.9.16.2.21");
        byte[] crlRefs = si.getUnsignedAttribute("1.2.840.113549.1.9.16.2.22");

        byte[] pCerts = null;
        byte[] pCrls = null;
        if (si.isUnsignedAttributePresent("1.2.840.113549.1.9.16.2.23")) {
            byte[] certVals = si.getUnsignedAttribute("1.2.840.113549.1.9.16.2.23");
            // The revocation-values attribute is read together with certificate values whenever
            // certificate values exist.
            byte[] crlVals = si.getUnsignedAttribute("1.2.840.113549.1.9.16.2.24");
            pCerts = certVals;
            pCrls = crlVals;
        }

        CertificatePathValidator pv = new CertificatePathValidator(this.advAlgs, certCache);
        // Values stay null when absent, so the validator works from the references plus the cache.
        return pv.validateLong(cert, intendedEku, tm, policy, certRefs, crlRefs, pCerts, pCrls);
    }

}
