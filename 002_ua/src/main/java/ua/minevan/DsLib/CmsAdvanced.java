/*
 * Extends a CMS SignedData container with CAdES features for signing, time-stamping and long-term
 * validation. On signing, the beforeSigning and afterSigning hooks add a signing-certificate
 * attribute, an optional policy and signing time, and, if a time-stamp server is set, a signature
 * time-stamp token. On verification, afterVerificationSuccess requires a signing-certificate
 * attribute, and the validate methods check each signer's certificate at the token's generation
 * time, caching that time in the signer's timestampTm. convertToCAdEStp validates through a
 * CollectReferencePolicy that records every path certificate, CRL and OCSP response, then writes
 * their references or values into the token and signer attributes.
 */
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

/**
 * Keeps advAlgs for every later digest, time-stamp and path-validation step, so both constructors
 * must receive it.
 */
public class CmsAdvanced extends CmsSigned{
	/**
	 * Creates an empty container to sign; detached is passed unchanged to CmsSigned.
	 */
	public CmsAdvanced(boolean detached, CryptoAlgorithmFactory advAlgs){
		super(detached);
		this.advAlgs = advAlgs;
	}

	/**
	 * Parses existing encoded SignedData and throws if the bytes are corrupt or a certificate in
	 * them cannot be read.
	 */
	public CmsAdvanced(byte[] sd, CryptoAlgorithmFactory advAlgs)
		throws DsDataCorruptedException, CertificateException {
		super(sd);
		this.advAlgs = advAlgs;
	}

	// verify
	public void verifyBegin(CertificateFinder certStore)
		throws
			DsDataCorruptedException,
			DsDataNotFoundException,
			DsInvalidParamException,
			DsInvalidOperationException,
			DsAlgorithmException,
			CertificateException {

		// Uses the algorithm factory given at construction, so callers only supply where
		// certificates are looked up.
		super.verifyBegin(advAlgs, certStore);
	}

	// sign
	public SignerInfo addSigner(byte[] encodingCertificate, PrivateKey privateKey)
		throws CertificateException {

		SignerInfo signer = super.addSigner(encodingCertificate, privateKey);
		// Embeds the signer's certificate in the container's certificate set, so
		// CertstoreCms(this) can later find it during path validation.
		this.addCertificate(encodingCertificate);
		return signer;
	}

	public void setSignaturePolicy(byte[] encodedSgPolicy){
		this.encodedSgPolicy = encodedSgPolicy;
	}

	/**
	 * Encodes the policy OID and URI once here; beforeSigning then attaches the stored bytes to
	 * each signer it prepares.
	 */
	public void setSignaturePolicyUri(String policyOid, String policyUri){
		SignaturePolicy policy = new SignaturePolicy(policyOid, policyUri);
		setSignaturePolicy(policy.getEncoded());
	}

	/**
	 * Returns the raw signature-policy-identifier attribute value for one signer, or null when
	 * that signer has none; throws DsDataNotFoundException when signerNo selects no signer.
	 */
	public byte[] getSignaturePolicy(int signerNo)
		throws DsDataNotFoundException, DsInvalidParamException{

		SignerInfo signer = getSigner(signerNo);
		if (signer == null){
			throw new DsDataNotFoundException();
		}

		if (signer.isSignedAttributePresent("1.2.840.113549.1.9.16.2.15")){
			return signer.getSignedAttribute("1.2.840.113549.1.9.16.2.15");
		}
		return null;
	}

	/**
	 * Only signers prepared after this call are affected, since beforeSigning reads the flag when
	 * each signer is signed.
	 */
	public void mustAttachSigningTime(boolean val){
		attachSigningTime = val;
	}

	public void setSignatureTimeStampServer(UriTransport timestampTransport, String timestampUri){
		this.timestampTransport = timestampTransport;
		// A null URI keeps any URI set earlier, so the transport can be swapped without repeating
		// the address.
		if (timestampUri != null){
			this.timestampUri = timestampUri;
	    }
	}

	/**
	 * Adds a signature time-stamp token to each signer that lacks one and leaves existing tokens
	 * untouched; every missing token costs one network request.
	 */
	public void ensureTimeStamped() throws DsException, IOException{
		ensureSigned();
		for(int i = 0; i < getSignerCount(); i++){
			SignerInfo signer = getSigner(i);
			if (! signer.isUnsignedAttributePresent("1.2.840.113549.1.9.16.2.14")){
				addSignatureTimeStamp(signer);
			}
		}
	}

	public long getStampingTime(int signerNo) throws DsDataNotFoundException, DsInvalidOperationException{

		SignerInfo signer = getSigner(signerNo);
        if (signer == null){
           throw new DsDataNotFoundException();
        }

        // timestampTm stays 0 until validateTimeStamp or validateSignerCAdES_C succeeds for this
        // signer, so the time is available only after a successful validation.
        long tm = signers.get(signerNo).timestampTm;
        if (tm == 0){
           throw new DsInvalidOperationException();
        }
        return tm;
	}

	/**
	 * Returns success, generation time and a status code for one signer's token. The token is
	 * checked first, then the TSA certificate is path-validated for the time-stamping usage with
	 * time argument 0. The time is cached only when both checks pass.
	 */
	public Three<Boolean, Long, Integer> validateTimeStamp(int signerNo,
		CertificateValidatorCache prefetchedData,
		CertificateValidationPolicy policy) throws DsException{

		// get stamp signing cert + time
		Three<Certificate, Long, Integer> stampInformation = verifyTimeStamp(signerNo, prefetchedData);
		Certificate timeStampSigner = stampInformation.first;
		if (timeStampSigner == null){
			return new Three<Boolean, Long, Integer>(
				false, stampInformation.second, stampInformation.third);
		}

		// check cert
		CertificatePathValidator pathValidator = new CertificatePathValidator(advAlgs, prefetchedData);
		// Uses the given policy, which lets convertToCAdEStp pass its collecting policy and record
		// the TSA path.
		int certVerificationStatus = pathValidator.validate(timeStampSigner, "1.3.6.1.5.5.7.3.8", 0, policy);
		if (certVerificationStatus != 0){
			return new Three<Boolean, Long, Integer>(
				false, stampInformation.second, stampInformation.third);
		}
		// Caching here makes later calls to validateSignerAtStampingTime and getStampingTime use
		// this time without re-validating the token.
		signers.get(signerNo).timestampTm = stampInformation.second;
		return new Three<Boolean, Long, Integer>(
			true, stampInformation.second, stampInformation.third);
	}

	/**
	 * Chooses the validation time in order: the cached stamp time, then a freshly validated token,
	 * then the current clock. With no token and timeStampMandatory true, it throws instead of
	 * falling back.
	 */
	public Two<Boolean, Integer> validateSignerAtStampingTime(int signerNo,
		boolean timeStampMandatory,
		String expectedUsage,
		CertificateValidatorCache prefetchedData,
		CertificateValidationPolicy policy) throws DsException{

		// get signer information
		SignerInfo signer = getSigner(signerNo);
		if (signer == null){
			throw new DsDataNotFoundException();
		}

		// A nonzero cached time skips the token check entirely, so it relies on an earlier
		// successful validateTimeStamp.
		long theTime = signers.get(signerNo).timestampTm;
		if (theTime == 0){
			// get time
			if (signer.isUnsignedAttributePresent("1.2.840.113549.1.9.16.2.14")){
				Three<Boolean, Long, Integer> stampInformation = validateTimeStamp(signerNo, prefetchedData, policy);
				theTime = stampInformation.second;
				Integer err = stampInformation.third;
				if (! stampInformation.first){
					// TimeStamp failure
					return new Two<Boolean, Integer>(false, err);
				}
			}
			else{
				if (timeStampMandatory){
					throw new DsDataNotFoundException();
				}
				else{
					// Without a token the certificate is judged at the current moment, so a
					// certificate that has since expired fails here.
					theTime = System.currentTimeMillis();
				}
			}
		}

		// check cert
		CertificatePathValidator pathValidator = new CertificatePathValidator(advAlgs, prefetchedData);
		// Lets path building also use the certificates embedded in this container.
		CertstoreCms store = new CertstoreCms(this);
       	int certVerificationStatus =
       		pathValidator.validate(signer.getCertificate(), expectedUsage, theTime, policy, store);

		return new  Two<Boolean, Integer>((certVerificationStatus == 0), certVerificationStatus);
	}

	/**
	 * Stops at the first signer that fails and returns its result. Otherwise it returns true with
	 * the last signer's status. An empty container throws rather than reporting success.
	 */
	public Two<Boolean, Integer> validateAllAtStampingTime(boolean timeStampMandatory,
		String expectedUsage,
		CertificateValidatorCache prefetchedData,
		CertificateValidationPolicy policy) throws DsException{

		if (getSignerCount() < 1){
			throw new DsDataNotFoundException();
		}

		int certVerificationStatus = 0;
		for(int i = 0; i < getSignerCount(); i ++){
			Two<Boolean, Integer> signerStatus = validateSignerAtStampingTime(i,
				timeStampMandatory, expectedUsage, prefetchedData, policy);

			if (! signerStatus.first){
				return signerStatus;
			}
			// Only the final signer's status survives a fully successful loop.
			certVerificationStatus = signerStatus.second;
		}
		return new Two<Boolean, Integer>(true, certVerificationStatus);
	}

	/**
	 * Validates one signer in CAdES-C form. It requires a certificate and a token, checks the
	 * token, and validates the TSA certificate with embedded references if the token carries them,
	 * or with a plain path check if not. It then validates the signer's certificate at the stamp
	 * time against the signer's own embedded references.
	 */
	public Two<Boolean, Integer> validateSignerCAdES_C(int signerNo,
		String expectedUsage,
		CertificateValidatorCache prefetchedData,
		CertificateValidationPolicy policy) throws DsException{

		SignerInfo signer = getSigner(signerNo);
		if (signer == null){
			throw new DsDataNotFoundException();
		}

		if (signer.getCertificate() == null){
			throw new DsInvalidOperationException();
		}

		if (! signer.isUnsignedAttributePresent("1.2.840.113549.1.9.16.2.14")){
			throw new DsDataNotFoundException();
		}

		// get stamp signing cert + time
		Three<Certificate, Long, Integer> stampInformation = verifyTimeStamp(signerNo, prefetchedData);
		Certificate timeStampSigner = stampInformation.first;
		long theTime = stampInformation.second;
		int err = stampInformation.third;
		if (timeStampSigner == null){
			return new Two<Boolean, Integer>(false, err);
		}

		// get ts signer
		byte[] tsToken = signer.getUnsignedAttribute("1.2.840.113549.1.9.16.2.14");
		// Parses the token as its own container to read the TSA signer's unsigned attributes;
		// signer 0 is the only one read.
		CmsAdvanced tsCms = new CmsAdvanced(tsToken, advAlgs);
		SignerInfo tsSigner = tsCms.getSigner(0);

		// check tsa cert
		boolean tsSignerOk;
		// The complete-certificate-references attribute on the token signer exists after
		// convertToCAdEStp ran with convertingTsu set.
		if (tsSigner.isUnsignedAttributePresent("1.2.840.113549.1.9.16.2.21")){
			long tm = 0;
			// The TSA chain is checked at time argument 0 unless tsuValidationSelftimed asks for
			// it to be checked at its own stamp time.
			if (tsuValidationSelftimed){
				tm = theTime;
			}
			int tsCertVerStatus = this.validateCertCAdEStp(timeStampSigner, prefetchedData,
				tsSigner, "1.3.6.1.5.5.7.3.8", tm, policy);

			tsSignerOk = tsCertVerStatus == 0;
			err = tsCertVerStatus;
		}
		else{
			// The fallback path for tokens without embedded references mirrors validateTimeStamp.
			CertificatePathValidator pathValidator = new CertificatePathValidator(advAlgs, prefetchedData);
			int tsCertVerStatus = pathValidator.validate(timeStampSigner, "1.3.6.1.5.5.7.3.8", 0, policy);
			tsSignerOk = tsCertVerStatus == 0;
			err = tsCertVerStatus;
		}

		if (! tsSignerOk){
			return new Two<Boolean, Integer>(false, err);
		}

		// get time + check cert
		signers.get(signerNo).timestampTm = theTime;
		int certVerificationStatus = validateCertCAdEStp(signer.getCertificate(),
			prefetchedData, signer, expectedUsage, theTime, policy);

		return new  Two<Boolean, Integer>((certVerificationStatus == 0), certVerificationStatus);
	}

	/**
	 * Same loop and result rules as validateAllAtStampingTime, using the CAdES-C check per signer.
	 */
	public Two<Boolean, Integer> validateAllCAdES_C(String expectedUsage,
		CertificateValidatorCache prefetchedData,
		CertificateValidationPolicy policy)
			throws DsException{

		if (getSignerCount() < 1){
			throw new DsDataNotFoundException();
		}

		int certVerificationStatus = 0;
		for(int i = 0; i < getSignerCount(); i ++){
			Two<Boolean, Integer> signerStatus = validateSignerCAdES_C(i, expectedUsage, prefetchedData, policy);
			if (! signerStatus.first){
				return signerStatus;
			}
			certVerificationStatus = signerStatus.second;
		}
		return new Two<Boolean, Integer>(true, certVerificationStatus);
	}

	// ---- CAdES-C ----------------------------

	public void convertToCAdES_C(CertificateValidatorCache prefetchedData,
		CertificateValidationPolicy policy) throws DsException, IOException{

		// Writes only references (C form).
		convertToCAdEStp(prefetchedData, policy, false);
	}

	public void convertToCAdES_X(CertificateValidatorCache prefetchedData,
		CertificateValidationPolicy policy) throws DsException, IOException{

		// Writes references plus full certificate and revocation values (X form).
		convertToCAdEStp(prefetchedData, policy, true);
	}

	/**
	 * While null, signing adds no time-stamp, and addSignatureTimeStamp throws.
	 */
	protected UriTransport timestampTransport = null;
	protected String timestampUri;

	/**
	 * Stored encoded value of the signature policy, attached verbatim as a signed attribute when
	 * set.
	 */
	byte[] encodedSgPolicy;
	boolean attachSigningTime = false;

	/**
	 * Passed to the time-stamp request to ask that the TSA certificate be included in the token.
	 */
	protected boolean wantTspCert = true;
	/**
	 * When true, the signing-certificate attribute also carries the issuer name and serial number.
	 */
	protected boolean addESSsgCertDNSN = true;
	/**
	 * When true, conversion also rewrites the token with the TSA validation data.
	 */
	protected boolean convertingTsu = true;
	/**
	 * Read only by validateSignerCAdES_C to choose the time used for the TSA certificate check.
	 */
	protected boolean tsuValidationSelftimed = false;
	/**
	 * Given only to the validator that convertToCAdEStp builds.
	 */
	protected boolean preferOcspCAdES = false;

	CryptoAlgorithmFactory advAlgs;

	/**
	 * Runs before the signature is computed, so these attributes are covered by the signature; the
	 * signing-certificate attribute is always added.
	 */
	@Override
	protected void beforeSigning(CmsSignerInfo cmsSignerInfo)
        throws
	        DsInvalidParamException,
	        DsInvalidOperationException,
	        DsAlgorithmException,
	        CertificateException{

		SignerInfo signer = cmsSignerInfo.info;

		// Signing-Certificate-v2 or Signing-Certificate attribute
		addSigningCertificateId(signer);

		if (encodedSgPolicy != null){
			signer.addSignedAttribute("1.2.840.113549.1.9.16.2.15", encodedSgPolicy, encodedSgPolicy.length);
		}

		// The time is taken from the local clock at this moment.
		if (attachSigningTime){
			DerEncoder attrValue = new DerEncoder();
			attrValue.addTime(System.currentTimeMillis());
			signer.addSignedAttribute("1.2.840.113549.1.9.5", attrValue.getEncoded(), attrValue.getSize());
		}
	}


	/**
	 * Runs after the signature value exists, because the time-stamp imprint is computed over that
	 * value.
	 */
	@Override
	protected void afterSigning(CmsSignerInfo cmsSignerInfo)
        throws
               DsInvalidOperationException,
               DsTspException,
               DsDataCorruptedException, DsAlgorithmException, IOException{

		SignerInfo signer = cmsSignerInfo.info;

		if (timestampTransport != null){
			addSignatureTimeStamp(signer);
		}
	}

	/**
	 * Returns 6 when neither signing-certificate version is present, so such a signer fails even
	 * if its signature checked out. Otherwise the parent's result stands.
	 */
	@Override
	protected int afterVerificationSuccess(CmsSignerInfo cmsSignerInfo) throws DsInvalidParamException{

		SignerInfo signer = cmsSignerInfo.info;

		boolean signingCertPresent = signer.isSignedAttributePresent("1.2.840.113549.1.9.16.2.47") ||
			 			signer.isSignedAttributePresent("1.2.840.113549.1.9.16.2.12");

		if (! signingCertPresent){
				return 6;
		}

		return super.afterVerificationSuccess(cmsSignerInfo);
	}

	/**
	 * Requests a token over the signature value using the signer's own digest algorithm, posts it
	 * to timestampUri and attaches the token as an unsigned attribute. Returns the token's
	 * generation time.
	 */
	protected long addSignatureTimeStamp(SignerInfo signer)
        throws
               DsInvalidOperationException,
               DsAlgorithmException,
               DsDataCorruptedException,
               DsTspException, IOException{

		if (timestampTransport == null){
			throw new DsInvalidOperationException();
		}
		// create req
		TimeStampRequest tspReq = new TimeStampRequest(
			signer.getDigestOid(),
			signer.getDigestParams(),
			advAlgs
		);

		// Asks the TSA to include its certificate if wantTspCert is set.
		tspReq.reqCertificate(wantTspCert);

		// The imprint is over the signer's signature bytes, not over the signed content.
		tspReq.update(signer.getSignature());
		byte[] encodedReq = tspReq.getEncoded();

		// send
		byte[] encodedRsp = timestampTransport.post(
			timestampUri,
			encodedReq,
			"application/timestamp-query",
			null
		);

		// parse rsp
		TimeStampResponse tspRsp = new TimeStampResponse(encodedRsp);

		// A nonzero PKI status is passed on as the exception code.
		int status = tspRsp.getStatus();
		if (status != 0){
			throw new DsTspException(status);
		}
		// Rejects a response whose contents do not match the request just sent, and reports code
		// 2.
		if (! tspRsp.compareWithRequest(encodedReq)){
				throw new DsTspException(2);
		}

		long tstTime = tspRsp.getGenerationTime();
		byte[] encodedCms = tspRsp.getCms();

		// Uses add rather than set; ensureTimeStamped only calls this for signers without a token.
		signer.addUnsignedAttribute("1.2.840.113549.1.9.16.2.14", encodedCms, encodedCms.length);
		return tstTime;

	}

	/**
	 * Returns the TSA certificate, generation time and a status code. Success gives (clone, time,
	 * 5). An imprint mismatch gives (null, 0, 5). A failed token signature gives (null, 0, that
	 * signer's status). A missing time-stamping usage gives (null, 0, -12).
	 */
	protected Three<Certificate, Long, Integer> verifyTimeStamp(int signerNo, CertificateValidatorCache prefetchedData)
		throws DsException{

		Three<Certificate, Long, Integer> verificationResult = new Three<Certificate, Long, Integer>(
                 null, 0L, 5);

		SignerInfo signer = getSigner(signerNo);
		if (signer == null){
			throw new DsDataNotFoundException();
		}

		if (! signer.isUnsignedAttributePresent("1.2.840.113549.1.9.16.2.14")){
			throw new DsDataNotFoundException();
		}

		// check imprint
		byte[] tsToken = signer.getUnsignedAttribute("1.2.840.113549.1.9.16.2.14");
		TimeStampResponse tspRsp = new TimeStampResponse(tsToken);
		// Recomputes the imprint over this signer's signature value and compares it with the one
		// stored in the token.
		tspRsp.compareWithDocBegin(null, advAlgs);
		tspRsp.compareWithDocUpdate(signer.getSignature());

		if (! tspRsp.compareWithDocFinal()){
			return verificationResult;
		}

		// get cms sign
		CmsSigned timeStampCms = new CmsSigned(tspRsp.getCms());
		// Token certificates are looked up through the prefetched data's finder.
		timeStampCms.verifyBegin(advAlgs, prefetchedData.getCertificateFinder());
		if (! timeStampCms.verifyAll()){
			// Only the token's first signer is consulted for both the status and the certificate.
			int timeStampVerificationStatus = timeStampCms.getSigner(0).getVerificationStatus();
			return new Three<Certificate, Long, Integer>(null, 0L, timeStampVerificationStatus);
		}

		Certificate timeStampSigner = timeStampCms.getSigner(0).getCertificate();
		// Requires the time-stamping extended key usage on the TSA certificate.
		if (! timeStampSigner.isEkuPresent("1.3.6.1.5.5.7.3.8")){
			return new Three<Certificate, Long, Integer>(null, 0L, -12);
		}

		long stampTime = tspRsp.getGenerationTime();
		return new Three<Certificate, Long, Integer>(
            timeStampSigner.clone(), stampTime, 5);
	}

	/**
	 * Builds a signing-certificate attribute: three nested sequences around one certificate ID
	 * holding the hash of the signer's certificate and, optionally, its issuer and serial. Version
	 * 1 is used for SHA-1 and version 2 for any other digest, with an explicit hash algorithm in
	 * version 2.
	 */
	void addSigningCertificateId(SignerInfo signer)
		throws
		     DsAlgorithmException,
		     CertificateException,
		     DsInvalidParamException,
		     DsInvalidOperationException{

		String digestAlgOid = signer.getDigestOid();
		// anything other than SHA-1 uses Signing-Certificate-v2
		boolean useV2 = ! digestAlgOid.equals("1.3.14.3.2.26");
		// The certificate is hashed with the signer's own digest algorithm, so the hash algorithm
		// and the attribute version always agree.
		byte[] encoded = signer.getCertificate().getEncoded();
		MessageDigestAlg digestAlg =
			advAlgs.getDigestAlg(digestAlgOid, null, null);

		if (digestAlg == null){
			throw new DsAlgorithmException();
		}
		digestAlg.update(encoded);
		byte[] digest = digestAlg.getDigest();

		DerEncoder attrValue = new DerEncoder();
		attrValue.SeqBegin();
		attrValue.SeqBegin();
		attrValue.SeqBegin();
		// The hash algorithm identifier appears only in version 2.
		if (useV2){
			attrValue.SeqBegin();
			attrValue.addOid(signer.privateKey.getDigestOid());
			if (signer.getDigestParams() != null){
				attrValue.addDerParams(signer.privateKey.getDigestParams());
			}
			attrValue.SeqEnd();
		}
		attrValue.addOctets(digest);
		// issuerSerial is a sequence of GeneralNames, holding a directory name, and the serial
		// number.
		if (addESSsgCertDNSN){
			// issuerSerial
			attrValue.SeqBegin();
			attrValue.SeqBegin();
			// The 0xa4 tag marks the directoryName choice of GeneralName.
			attrValue.SpecificBegin((byte) 0xa4);
			attrValue.addObject(signer.getCertificate().getIssuerDN());
			attrValue.SpecificEnd();
			attrValue.SeqEnd();
			attrValue.addObject(signer.getCertificate().getSerial());
			attrValue.SeqEnd();
		}
		attrValue.SeqEnd();
		attrValue.SeqEnd();
		attrValue.SeqEnd();

		// The attribute OID follows the version chosen by useV2.
		String attrOid = "1.2.840.113549.1.9.16.2.12";
		if (useV2){
			attrOid = "1.2.840.113549.1.9.16.2.47";
		}

		signer.addSignedAttribute(attrOid, attrValue.getEncoded(), attrValue.getSize());
	}

	/**
	 * The body shared by both conversions: X adds full values to the references. Every signer must
	 * already have a certificate and a token. A failing token or signer path throws
	 * DsDataCorruptedException, and signers updated before the failure keep their new attributes.
	 */
	void convertToCAdEStp(CertificateValidatorCache prefetchedData,
		CertificateValidationPolicy policy,
		boolean X) throws DsException, IOException{

		// check sign
		ensureSigned();
		// Preconditions are all checked before any attribute is changed.
		for(int i = 0; i < getSignerCount(); i ++){
			SignerInfo signer = getSigner(i);
			if (signer.getCertificate() == null){
				throw new DsInvalidOperationException();
			}
			if (! signer.isUnsignedAttributePresent("1.2.840.113549.1.9.16.2.14")){
				throw new DsInvalidOperationException();
			}
		}

		// prepare
		CertificatePathValidator pathValidator = new CertificatePathValidator(
			advAlgs, prefetchedData, preferOcspCAdES);

		// One collecting policy is reused for each validation. Its recorded path resets when a new
		// path starts at depth 0, so each set of references is read right after the validation
		// that produced it.
		CollectReferencePolicy collectingPolicy =
			new CollectReferencePolicy(policy, advAlgs);

		for(int i = 0; i < getSignerCount(); i ++){
			SignerInfo signer = getSigner(i);

			// Validates the token under the collecting policy, so it records the TSA path before
			// the signer's path replaces it.
			Three<Boolean, Long, Integer> stampStatus =
				validateTimeStamp(i, prefetchedData, collectingPolicy);

			boolean tspOk = stampStatus.first;
			long stampTime = stampStatus.second;

			if (! tspOk){
				throw new DsDataCorruptedException();
			}

			// attach validation data collected for the time-stamp token
			if (convertingTsu){
				// The token's own signer gets the C or X attributes for the TSA chain just
				// recorded.
				byte[] tsCms = signer.getUnsignedAttribute("1.2.840.113549.1.9.16.2.14");
				CmsSigned tsuCms = new CmsSigned(tsCms);
				SignerInfo tsuSigner = tsuCms.getSigner(0);
				// Replaces the token's certificate set with the single certificate recorded at
				// depth 0.
				tsuCms.removeCertificates();
				tsuCms.addCertificate(collectingPolicy.certs[0].getEncoded());
				// set rather than add, so running the conversion again replaces earlier
				// references.
				byte[] optionalValues = collectingPolicy.getEncodedCertsC(tsuSigner.getDigestOid());
				tsuSigner.setUnsignedAttribute("1.2.840.113549.1.9.16.2.21", optionalValues, optionalValues.length);

				optionalValues = collectingPolicy.getEncodedCrlsC(tsuSigner.getDigestOid());
				tsuSigner.setUnsignedAttribute("1.2.840.113549.1.9.16.2.22", optionalValues, optionalValues.length);
				if (X){
					optionalValues = collectingPolicy.getEncodedCertsX();
					tsuSigner.setUnsignedAttribute("1.2.840.113549.1.9.16.2.23", optionalValues, optionalValues.length);
					optionalValues = collectingPolicy.getEncodedCrlsX();
					tsuSigner.setUnsignedAttribute("1.2.840.113549.1.9.16.2.24", optionalValues, optionalValues.length);
				}

				// Re-encodes the token and stores it over the old one; the token signer's
				// signature covers only its signed attributes, so these unsigned additions leave
				// it valid.
				byte[] encoded = tsuCms.getEncoded();
				signer.setUnsignedAttribute("1.2.840.113549.1.9.16.2.14", encoded, encoded.length);
			}

			// verify
			CertstoreCms localCertCms = new CertstoreCms(this);
			// Validates for any usage at the stamp time, while the policy records the signer's
			// path.
			int verStatus = pathValidator.validate(signer.getCertificate(),
					"any", stampTime, collectingPolicy, localCertCms);

			boolean verificationOk = (verStatus == 0);
			if (! verificationOk){
				throw new DsDataCorruptedException();
			}

			// update signer
			byte[] optionalValues = collectingPolicy.getEncodedCertsC(signer.getDigestOid());
			signer.setUnsignedAttribute("1.2.840.113549.1.9.16.2.21", optionalValues, optionalValues.length);

			optionalValues = collectingPolicy.getEncodedCrlsC(signer.getDigestOid());
			signer.setUnsignedAttribute("1.2.840.113549.1.9.16.2.22", optionalValues, optionalValues.length);
			if (X){
				optionalValues = collectingPolicy.getEncodedCertsX();
				signer.setUnsignedAttribute("1.2.840.113549.1.9.16.2.23", optionalValues, optionalValues.length);
				optionalValues = collectingPolicy.getEncodedCrlsX();
				signer.setUnsignedAttribute("1.2.840.113549.1.9.16.2.24", optionalValues, optionalValues.length);
			}
		}
		// update sd
		removeCertificates();
		// Leaves exactly one certificate per signer in the container; intermediate certificates
		// are then reachable only through the references or the X values.
		for(int i = 0; i < getSignerCount(); i ++){
			SignerInfo signer = getSigner(i);
			addCertificate(signer.getCertificate().getEncoded());
		}
	}

	/**
	 * Long-term validation that feeds the signer's complete references, and the full values when
	 * present, to the path validator.
	 */
	int validateCertCAdEStp(
		Certificate certificate,
		CertificateValidatorCache prefetchedData,
		SignerInfo signer,
		String expectedUsage,
		long theTime,
		CertificateValidationPolicy policy)
			throws
            	DsDataCorruptedException,
		DsDataNotFoundException,
		DsInvalidOperationException,
		CertificateException,
		DsAlgorithmException,
		DsInvalidParamException{

		// Both reference attributes are read unconditionally.
		byte[] cert_ceertValues = signer.getUnsignedAttribute("1.2.840.113549.1.9.16.2.21");
		byte[] cert_revValues = signer.getUnsignedAttribute("1.2.840.113549.1.9.16.2.22");

		byte[] cert_CertValues = null;
		byte[] cert_RevValues = null;
		// The values attributes are read only when certificate values exist, and revocation values
		// are assumed to accompany them.
		if (signer.isUnsignedAttributePresent("1.2.840.113549.1.9.16.2.23")){
			cert_CertValues = signer.getUnsignedAttribute("1.2.840.113549.1.9.16.2.23");
			cert_RevValues = signer.getUnsignedAttribute("1.2.840.113549.1.9.16.2.24");
		}

		// verify
		CertificatePathValidator pathValidator = new CertificatePathValidator(
			advAlgs, prefetchedData);

		return pathValidator.validateLong(certificate,
			expectedUsage,
			theTime,
			policy,
			cert_ceertValues,
			cert_revValues,
			cert_CertValues,
			cert_RevValues);
	}

	/**
	 * A policy wrapper that records the certificate, up to 4 CRLs and one OCSP response at each
	 * path depth while delegating every decision to the base policy. The get methods turn the
	 * recording into encoded reference or value attributes.
	 */
	static class CollectReferencePolicy extends CertificateValidationPolicy{

		/**
		 * Depths 12 and deeper are not recorded, and a fifth or later CRL at a depth is dropped.
		 */
		final byte MAX_PATH_DEPTH = 12;
		final byte MAX_CRLS = 4;

		/**
		 * Index is path depth; depth 0 is the certificate being validated.
		 */
		public Certificate certs[] = new Certificate[MAX_PATH_DEPTH];
		public CertRevocationList crls[][] = new CertRevocationList[MAX_PATH_DEPTH][];
		public OcspResponse ocsps[] = new OcspResponse[MAX_PATH_DEPTH];

		/**
		 * Allocates the 4 CRL slots for each of the 12 depths up front, so filterCrl never meets a
		 * null row.
		 */
		public CollectReferencePolicy(CertificateValidationPolicy basePolicy, CryptoAlgorithmFactory advAlgs){
			bp = basePolicy;
			algs = advAlgs;
			for(int i = 0; i < crls.length; i++){
				crls[i] = new CertRevocationList[MAX_CRLS];
			}
		}

		// delegated to the base policy
		public String getAcceptablePolicy(){
			return bp.getAcceptablePolicy();
		}

		public String getSupportedExtension(){
			return bp.getSupportedExtension();
		}

		public String getOcspDigsetOid(Certificate cert)
			throws CertificateException{

			return bp.getOcspDigsetOid(cert);
		}

		public int getOcspTimeTolerance(){
			return bp.getOcspTimeTolerance();
		}

		// collect references, then delegate
		public int filterCert(Certificate cert, int depth){
			// Depth 0 marks the start of a new path, so anything recorded from an earlier path is
			// discarded.
			if (depth == 0){
				reset();
			}
			// Only recording is limited by depth; the base policy still sees every certificate.
			if (depth < MAX_PATH_DEPTH){
				certs[depth] = cert.clone();
			}
			// The base policy's result is returned unchanged.
			return bp.filterCert(cert, depth);
		}

		public int filterCrl(CertRevocationList crl, int depth){

			// Fills the first free slot at this depth.
			if (depth < MAX_PATH_DEPTH){
				for(int i = 0; i < MAX_CRLS; i++){
					if (crls[depth][i] == null){
						crls[depth][i] = crl.clone();
						break;
					}
				}
			}
			return bp.filterCrl(crl, depth);
		}

		/**
		 * A later response at the same depth overwrites the earlier one.
		 */
		public int filterOcsp(OcspResponse ocsp, int depth){
			if (depth < MAX_PATH_DEPTH){
				ocsps[depth] = (ocsp).clone();
			}
			return bp.filterOcsp(ocsp, depth);
		}

		/**
		 * Encodes a hash reference for each recorded certificate from depth 1 up to the first
		 * empty depth. The depth-0 certificate is left out. Example: certificates at depths 0, 1
		 * and 2 give two entries.
		 */
		public byte[] getEncodedCertsC(String digestOid) throws DsAlgorithmException{

			MessageDigestAlg dig = algs.getDigestAlg(digestOid, null, null);
			if (dig == null){
				throw new DsAlgorithmException();
			}

			DerEncoder enc = new DerEncoder();
			enc.SeqBegin();

			// Stops at the first gap, so deeper certificates after an empty depth are left out.
			for(int depth = 1; depth < MAX_PATH_DEPTH; depth++){
				if (certs[depth] == null){
					break;
				}
				byte[] encodedCert = certs[depth].getEncoded();

				enc.SeqBegin();
				dig.update(encodedCert);
				encodeOtherHash(enc, dig);
				enc.SeqEnd();
			}

			enc.SeqEnd();
			return enc.getEncoded();
		}

		public byte[] getEncodedCrlsC(String digestOid)
			throws
			DsAlgorithmException, DsDataCorruptedException, DsInvalidOperationException{

			// Encodes one entry per depth from depth 0 up to the first depth with neither a CRL
			// nor an OCSP response. Each entry holds a [0] list of CRL hashes and/or a [1] list of
			// OCSP identifier and hash pairs.
			MessageDigestAlg dig = algs.getDigestAlg(digestOid, null, null);
			if (dig == null){
				throw new DsAlgorithmException();
			}

			DerEncoder enc = new DerEncoder();
			enc.SeqBegin();

			// Example: CRLs at depth 0, an OCSP response at depth 1 and nothing at depth 2 give
			// two entries.
			for(int depth = 0; depth < MAX_PATH_DEPTH; depth++){

				// Only the first slot is checked, since filterCrl fills slots in order.
				if (crls[depth][0] == null && ocsps[depth] == null){
					break;
				}
				enc.SeqBegin();

				// crls
					if (crls[depth][0] != null){
						// The [0] tag wraps the CRL list and [1] wraps the OCSP list; both may
						// appear in one entry.
						enc.SpecificBegin((byte) 0xa0);
						enc.SeqBegin();
							enc.SeqBegin();
							for(int i = 0; i < MAX_CRLS; i++){
								if (crls[depth][i] == null){
									break;
								}

								// encodedCrl -----
								byte[] encodedCrl = crls[depth][i].getEncoded();
								enc.SeqBegin();
								dig.update(encodedCrl);
								encodeOtherHash(enc, dig);
								enc.SeqEnd();
							}
							enc.SeqEnd();
						enc.SeqEnd();
						enc.SpecificEnd();
					}

				// ocsps
					if (ocsps[depth] != null){
						// Each OCSP reference pairs the response identifier with a hash of the
						// basic response.
						enc.SpecificBegin((byte) 0xa1);
						enc.SeqBegin();
							enc.SeqBegin();
								enc.SeqBegin();
								enc.addObject(ocsps[depth].getOcspIdentifier());
								// digest
								dig.update(ocsps[depth].getBasicOCSPResponse());
								encodeOtherHash(enc, dig);
								enc.SeqEnd();
							enc.SeqEnd();
						enc.SeqEnd();
						enc.SpecificEnd();
					}
				enc.SeqEnd();
			}
			enc.SeqEnd();
			return enc.getEncoded();
		}

		/**
		 * Full certificates from depth 1 up to the first empty depth, matching the range of
		 * getEncodedCertsC.
		 */
		public byte[] getEncodedCertsX(){
			DerEncoder enc = new DerEncoder();
			enc.SeqBegin();

			// Each DER certificate is inserted as-is.
			for(int depth = 1; depth < MAX_PATH_DEPTH; depth++){
				if (certs[depth] == null){
					break;
				}

				// encodedCert -----
				byte[] encodedCert = certs[depth].getEncoded();
				enc.addObject(encodedCert);
			}
			enc.SeqEnd();
			return enc.getEncoded();
		}

		/**
		 * Encodes a [0] list of all recorded CRLs and a [1] list of all OCSP responses, each
		 * omitted when empty.
		 */
		public byte[] getEncodedCrlsX()
			throws DsInvalidOperationException{

			DerEncoder enc = new DerEncoder();
			enc.SeqBegin();
				// crls
				boolean needCrls = false;
				// Scans every depth, without stopping at an empty one, to decide whether the [0]
				// part is needed.
				for(int depth = 0; depth < MAX_PATH_DEPTH; depth++){
					if (crls[depth][0] != null){
						needCrls = true;
						break;
					}
				}
				if (needCrls){
					enc.SpecificBegin((byte) 0xa0);
					enc.SeqBegin();
					// Unlike getEncodedCrlsC, empty depths are skipped rather than ending the
					// scan.
					for(int depth = 0; depth < MAX_PATH_DEPTH; depth++){
						for(int i = 0; i < MAX_CRLS; i++){
							if (crls[depth][i] == null){
								break;
							}

							// encodedCrl -----
							byte[] encodedCrl = crls[depth][i].getEncoded();
							enc.addObject(encodedCrl);
						}
					}
					enc.SeqEnd();
					enc.SpecificEnd();
				}
				// ocsps
				boolean needOcsps = false;
				// The same whole-range check decides whether the [1] part is needed.
				for(int depth = 0; depth < MAX_PATH_DEPTH; depth++){
					if (ocsps[depth] != null){
						needOcsps = true;
						break;
					}
				}
				if (needOcsps){
					enc.SpecificBegin((byte) 0xa1);
					enc.SeqBegin();
					for(int depth = 0; depth < MAX_PATH_DEPTH; depth++){
						if (ocsps[depth] != null){
							byte[] encodedOcsp = ocsps[depth].getBasicOCSPResponse();
							enc.addObject(encodedOcsp);
						}
					}
					enc.SeqEnd();
					enc.SpecificEnd();
				}
			enc.SeqEnd();
			return enc.getEncoded();
		}

		/**
		 * Digest algorithms for the reference hashes.
		 */
		CryptoAlgorithmFactory algs;
		CertificateValidationPolicy bp;

		/**
		 * Clears every slot so a new path cannot mix with the old one.
		 */
		void reset(){
			for(int depth = 0; depth < MAX_PATH_DEPTH; depth++){
				certs[depth] = null;
				ocsps[depth] = null;
				for(int i = 0; i < MAX_CRLS; i++){
					crls[depth][i] = null;
				}
			}
		}

		/**
		 * Writes the digest's current value as a hash reference.
		 */
		void encodeOtherHash(DerEncoder enc, MessageDigestAlg digest) {

			byte[] digestValue = digest.getDigest();
			// SHA-1 gives bare octets; any other digest is wrapped with its algorithm identifier.
			if (digest.getOid().equals("1.3.14.3.2.26")){
				enc.addOctets(digestValue);
			}
			else{
				enc.SeqBegin();
				enc.SeqBegin();
				enc.addOid(digest.getOid());
				enc.addDerParams(digest.getParams());
				enc.SeqEnd();
				enc.addOctets(digestValue);
				enc.SeqEnd();
			}
		}
	}
}
