package ua.minevan.DsLib;

import java.util.ArrayList;

import ua.minevan.DsLib.PrivateKeys.PrivateKey;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DdecException;
import ua.minevan.DsLib.Utils.DerEncoder;
import ua.minevan.DsLib.Utils.Pointer;

/**
 * Signer Information (<code>SignerInfo</code>).
 * 
 * <pre>
 * SignerInfo ::= SEQUENCE {
 *     version Version,
 *     sid SignerIdentifier,
 *     digestAlgorithm DigestAlgorithmIdentifier,
 *     signedAttrs [0] IMPLICIT Attributes OPTIONAL,
 *     signatureAlgorithm SignatureAlgorithmIdentifier,
 *     signature SignatureValue,
 *     unsignedAttrs [1] IMPLICIT UnsignedAttributes OPTIONAL }
 * 
 * SignerIdentifier ::= CHOICE {
 *     issuerAndSerialNumber IssuerAndSerialNumber,
 *     subjectKeyIdentifier [0] SubjectKeyIdentifier }
 * 
 * DigestAlgorithmIdentifier ::= AlgorithmIdentifier
 * 
 * SignatureAlgorithmIdentifier ::= AlgorithmIdentifier
 * 
 * SignatureValue ::= OCTET STRING
 * 
 * Attributes ::= SET SIZE (1..MAX) OF Attribute
 * UnsignedAttributes ::= SET SIZE (1..MAX) OF Attribute
 * Attribute ::= SEQUENCE {
 *     attrType OBJECT IDENTIFIER,
 *     attrValues SET OF AttributeValue }
 * 
 * AttributeValue ::= ANY
 * SubjectKeyIdentifier ::= OCTET STRING
 * </pre>
 */
public class SignerInfo {
	
	public SignerInfo(byte[] certData, PrivateKey privKey) throws CertificateException {
		privateKey = privKey;
		// A signer built from a certificate and key starts unsigned; signing happens lazily in
		// ensureSigned.
		signaturePresent = false;
		digestOid = null;
		digestParam = null;
		signatureOid = null;
		signatureParam = null;
		verificationStatus = 1;
		cert = new Certificate(certData);
	}
	
	public SignerInfo(byte[] derData) throws DsDataCorruptedException {

		privateKey = null;
		signaturePresent = true;
		digestOid = null;
		signatureOid = null;
		verificationStatus = 1;

		// sid (note: signer identifier is sometimes tagged as "[0] IMPLICIT" (not "[0] EXPLICIT"))
		try {
			sid = Ddec.DerGetElementBuf(derData, "Six");
		} catch (DdecException e) {
			throw new DsDataCorruptedException();
		}
		// An IMPLICIT [0] sid is turned into an OCTET STRING tag so getEncoded can tell the two
		// choices apart by first byte.
		if (sid[0] == 128) {
			// SubjectKeyIdentifier
			sid[0] = 4;
		}

		// digestAlgorithm
		digestOid = newDerOid(derData, "SixSD");
		if (digestOid == null) {
			throw new DsDataCorruptedException();
		}
		digestParam = newDerData(derData, "SixSdx");
		
		// signedAttrs
		try {
			// The signed attributes are kept as received and retagged to SET so that
			// getSignedAttributes returns exactly the bytes the signature was computed over.
			encodedSignedAttrs = Ddec.DerGetElementBuf(derData, "Sixse0");
			// retag from [0] to SET
			encodedSignedAttrs[0] = 0x31;
			for (Ddec.DerSearchRec sr = Ddec.DerFindFirstElement(encodedSignedAttrs, "U"); sr != null; sr = Ddec.DerFindNextElement(sr)) {
				signedAttrs.add(sr.der.Copy(sr.size));
			}
		} catch (DdecException e) { }
		
		// signatureAlgorithm
		signatureOid = newDerOid(derData, "Sixsoe0SD");
		if (signatureOid == null) {
			throw new DsDataCorruptedException();
		}
		signatureParam = newDerData(derData, "Sixsoe0Sdx");
		
		// signature
		try {
			signature = Ddec.DerGetElementBuf(derData, "Sixsoe0sQ");
		} catch (DdecException e) {
			throw new DsDataCorruptedException();
		}
		
		// unsignedAttrs
		for (Ddec.DerSearchRec sr = Ddec.DerFindFirstElement(derData, "Sixsoe0sqE1"); sr != null; sr = Ddec.DerFindNextElement(sr)) {
			unsignedAttrs.add(sr.der.Copy(sr.size));
		}
	}
	
	/**
	 * Adds a signed attribute.
	 * Attribute is identified by attrType (OID) -- there can be multiple attributes with the same OID.
	 * An existing contentType or messageDigest attribute is replaced.
	 */
	public final void addSignedAttribute(String oid, byte[] encodedAttr, int encodedAttrSize) throws DsInvalidOperationException, DsInvalidParamException {
		byte[] encOid, pOid, der;
		byte[] contentType = { 0x06, 0x09, 0x2A, (byte)0x86, 0x48, (byte)0x86, (byte)0xF7, 0x0D, 0x01, 0x09, 0x03 };  // id-contentType
		byte[] messageDgst = { 0x06, 0x09, 0x2A, (byte)0x86, 0x48, (byte)0x86, (byte)0xF7, 0x0D, 0x01, 0x09, 0x04 };  // id-messageDigest
		int ix, replaceIx;
		
		// Signed attributes are fixed once a signature exists, since changing them would
		// invalidate it.
		if (signaturePresent) {
			throw new DsInvalidOperationException();
		}
		encOid = Ddec.DerEncodeOid(oid);
		if (encOid == null) {
			throw new DsInvalidParamException();
		}
		replaceIx = -1;
		// contentType and messageDigest may occur once, so an existing one is replaced in place;
		// other OIDs are appended and may repeat.
		if (new Pointer(encOid).CompareTo(contentType) || new Pointer(encOid).CompareTo(messageDgst)) {
			// these attributes may exist in only one instance
			// replace existing attributes of the same type (if any)
			for (ix = 0; ix < signedAttrs.size(); ix++) {
				der = signedAttrs.get(ix);
				try {
					pOid = Ddec.DerGetElementBuf(der, "Sd");
				} catch (DdecException e1) {
					pOid = null;
				}
				if (new Pointer(encOid).CompareTo(pOid)) {
					replaceIx = ix;
					break;
				}
			}
		}
		
		// Attribute ::= SEQUENCE {
		//     attrType OBJECT IDENTIFIER,
		//     attrValues SET OF AttributeValue }
		DerEncoder e = new DerEncoder();
		e.SeqBegin();  // Attribute
		e.addObject(encOid, encOid.length);
		e.SetBegin();  // AttributeValue
		e.addObject(encodedAttr, encodedAttrSize);
		e.SetEnd();  // ~AttributeValue
		e.SeqEnd();  // ~Attribute

		// Note: encodedSignedAttrs is not reset here, so a value already cached by
		// getSignedAttributes stays stale after this change.
		if (replaceIx < 0) {
			// add new attribute to the end of attr list
			signedAttrs.add(e.getEncoded());
		} else {
			// replace existing attribute
			signedAttrs.set(replaceIx, e.getEncoded());
		}
	}

	/**
	 * Adds an unsigned attribute.
	 */
	public final void addUnsignedAttribute(String oid, byte[] encodedAttr, int encodedAttrSize) {
		// Attribute ::= SEQUENCE {
		//     attrType OBJECT IDENTIFIER,
		//     attrValues SET OF AttributeValue }
		DerEncoder e = new DerEncoder();
		e.SeqBegin();  // Attribute
		e.addOid(oid);
		e.SetBegin();  // AttributeValue
		e.addObject(encodedAttr, encodedAttrSize);
		e.SetEnd();  // ~AttributeValue
		e.SeqEnd();  // ~Attribute
		unsignedAttrs.add(e.getEncoded());
	}
	
	/**
	 * Sets single unsigned attribute (replacing the first matching attribute if present).
	 */
	public final void setUnsignedAttribute(String oid, byte[] encodedAttr, int encodedAttrSize) throws DsInvalidParamException {
		byte[] encOid, pOid;
		int ix, replaceIx;
		
		encOid = Ddec.DerEncodeOid(oid);
		if (encOid == null) {
			throw new DsInvalidParamException();
		}
		
		// remove existing matching attribute
		replaceIx = -1;
		for (ix = 0; ix < unsignedAttrs.size(); ix++) {
			try {
				pOid = Ddec.DerGetElementBuf(unsignedAttrs.get(ix), "Sd");
			} catch (DdecException e) {
				pOid = null;
			}
			if (new Pointer(encOid).CompareTo(pOid)) {
				replaceIx = ix;
				break;
			}
		}
		if (replaceIx >= 0) {
			unsignedAttrs.remove(replaceIx);
		}
		
		// add a new attribute
		if (encodedAttr != null) {
			addUnsignedAttribute(oid, encodedAttr, encodedAttrSize);
		}
	}
	
	/**
	 * Returns certificate object associated with Signer Info object.
	 */
	public final Certificate getCertificate() {
		return cert;
	}
	
	/**
	 * Checks if single signed attribute with given OID is present.
	 */
	public final boolean isSignedAttributePresent(String oid) throws DsInvalidParamException {
		try {
			getSignedAttribute(oid);
			return true;
		} catch (DsDataNotFoundException ex) {
			return false;
		}
	}
	
	/**
	 * Returns a signed attribute with given OID as a DER-encoded value.
	 */
	public final byte[] getSignedAttribute(String oid) throws DsDataNotFoundException, DsInvalidParamException {
		return getEncodedAttribute(signedAttrs, oid);
	}

	/**
	 * Checks if single unsigned attribute with given OID is present.
	 */
	public final boolean isUnsignedAttributePresent(String oid) throws DsInvalidParamException {
		try {
			getUnsignedAttribute(oid);
			return true;
		} catch (DsDataNotFoundException ex) {
			return false;
		}
	}

	/**
	 * Returns an unsigned attribute with given OID as a DER-encoded value.
	 */
	public final byte[] getUnsignedAttribute(String oid) throws DsDataNotFoundException, DsInvalidParamException {
		return getEncodedAttribute(unsignedAttrs, oid);
	}
	
	/**
	 * Signs the signer info, if needed.
	 */
	public final void ensureSigned() throws DsException {
		byte[] sga;

		// The signature covers the DER SET of signed attributes; with none present
		// getSignedAttributes throws, so unsigned signing needs at least one signed attribute.
		if (!signaturePresent) {
			sga = getSignedAttributes();
			privateKey.signatureUpdate(sga);
			signature = privateKey.signatureGet();
			signaturePresent = true;
		}
	}
	
	/**
	 * Returns DER-encoded signer info.
	 */
	public final byte[] getEncoded() throws DsException {
		DerEncoder e;
		byte[] id;
		byte[] _id;
		byte[] sga;

		// make sure the signer info is signed
		ensureSigned();

		e = new DerEncoder();
		e.SeqBegin();  // SignerInfo

		// version
		e.addInteger(getVersion());
		
		// sid
		id = getSignerIdentifier();
		if (id[0] == 0x30) {
			// issuerAndSerialNumber (explicit SEQUENCE tag)
			e.addObject(id);
		} else {
			// subjectKeyIdentifier ([0] IMPLICIT tag)
			_id = new byte[id.length - 2];
			System.arraycopy(id, 2, _id, 0, _id.length);
			e.addSpecific((byte)0x80, _id);
		}
		
		// digestAlgorithm
		e.SeqBegin();  // AlgorithmIdentifier
		e.addOid(getDigestOid());
		e.addDerParams(getDigestParams());
		e.SeqEnd();
		
		// signedAttrs [0] IMPLICIT
		sga = hasSignedAttributes() ? getSignedAttributes() : null;
		if (sga != null) {
			// signed attributes are encoded as SET 0x31; retag to [0] IMPLICIT 0xA0
			e.addObjectImplicit((byte)0xA0, sga);
		}
		
		// signatureAlgorithm
		e.SeqBegin();  // AlgorithmIdentifier
		e.addOid(getSignatureOid());
		e.addDerParams(getSignatureParams());
		e.SeqEnd();
		
		// signature
		e.addOctets(signature);

		// unsignedAttrs [1] IMPLICIT
		if (!unsignedAttrs.isEmpty()) {
			e.SpecificBegin((byte)0xA1);
			for (byte[] unsignedAttr : unsignedAttrs) {
				e.addObject(unsignedAttr);
			}
			e.SpecificEnd();
		}
		
		e.SeqEnd();  // ~SignerInfo
		
		return e.getEncoded();
	}
	
	/**
	 * Returns stored signature verification status.
	 */
	public final int getVerificationStatus() {
		return verificationStatus;
	}
	
	/**
	 * Returns true if single signer info object has signature.
	 */
	public final boolean hasSignature() {
		return signaturePresent;
	}
	
	/**
	 * Returns signer info version number (3 for a subject key identifier, otherwise 1).
	 */
	public final int getVersion() {
		if (sid != null && sid[0] == 4) {
			return 3;
		}
		return 1;
	}
	
	/**
	 * Returns true if a set of signed attributes is present in the signer info.
	 */
	public final boolean hasSignedAttributes() {
		return !signedAttrs.isEmpty();
	}
	
	/**
	 * Associates a certificate with single signer info object.
	 */
	public final void setCertificateData(byte[] derData) throws CertificateException {
		this.cert = new Certificate(derData);
	}
	
	/**
	 * Returns digest algorithm OID.
	 */
	public final String getDigestOid() {
		// While a private key is held, algorithm OIDs and parameters come from it rather than from
		// parsed fields.
		if (privateKey != null) {
			return privateKey.getDigestOid();
		}
		return digestOid;
	}

	/**
	 * Returns digest algorithm parameters or null if digest algorithm parameters are absent.
	 */
	public final byte[] getDigestParams() {
		if (privateKey != null) {
			return privateKey.getDigestParams();
		}
		return digestParam;
	}
	
	/**
	 * Returns signature algorithm OID.
	 */
	public final String getSignatureOid() {
		if (privateKey != null) {
			return privateKey.getSignatureOid();
		}
		return signatureOid;
	}

	/**
	 * Returns signature algorithm parameters or null if signature algorithm parameters are absent.
	 */
	public final byte[] getSignatureParams() {
		if (privateKey != null) {
			return privateKey.getSignatureParams();
		}
		return signatureParam;
	}
	
	/**
	 * Returns the signature value.
	 */
	public final byte[] getSignature() throws DsInvalidOperationException {
		if (!signaturePresent) {
			throw new DsInvalidOperationException();
		}
		return signature;
	}
	
	/**
	 * Returns signed attributes encoded into DER-encoded (T-L-V triplet) SET OF.
	 */
	public final byte[] getSignedAttributes() throws DsDataNotFoundException {
		if (signedAttrs.isEmpty()) {
			throw new DsDataNotFoundException();
		}
		// The encoding is cached after the first call so the signed bytes and the emitted bytes
		// match.
		if (encodedSignedAttrs == null) {
			// SignedAttributes ::= SET OF Attribute
			DerEncoder e = new DerEncoder();
			e.SetBegin();  // SignedAttributes
			for (byte[] signedAttr : signedAttrs) {
				e.addObject(signedAttr);
			}
			e.SetEnd();  // ~SignedAttributes
			encodedSignedAttrs = e.getEncoded();
		}
		return encodedSignedAttrs;
	}
	
	/**
	 * Returns DER-encoded SignerIdentifier structure.
	 * SignerIdentifier ::= CHOICE {
	 *   issuerAndSerialNumber IssuerAndSerialNumber,
	 *   subjectKeyIdentifier [0] IMPLICIT SubjectKeyIdentifier }
	 */
	public final byte[] getSignerIdentifier() throws DsInvalidOperationException, CertificateException {
		if (sid == null) {
			if (cert == null) {
				throw new DsInvalidOperationException();
			}
			// issuerAndSerialNumber (SEQUENCE tag)
			DerEncoder ie = new DerEncoder();
			ie.SeqBegin();
			byte[] dn = cert.getIssuerDN();
			ie.addObject(dn);
			byte[] sr = cert.getSerial();
			ie.addObject(sr);
			ie.SeqEnd();
			sid = ie.getEncoded();
		}
		return sid;
	}
	
	public PrivateKey privateKey;
	public int verificationStatus;
	Certificate cert;
	ArrayList<byte[]> signedAttrs = new ArrayList<byte[]>(),
			unsignedAttrs = new ArrayList<byte[]>();
	byte[] sid, signature, encodedSignedAttrs;
	boolean signaturePresent;
	String digestOid;
	byte[] digestParam;
	String signatureOid;
	byte[] signatureParam;

	
	String newDerOid(byte[] der, String tpl) {
		try {
			return Ddec.DerGetElementOid(der, tpl);
		} catch (DdecException e) {
			return null;
		}
	}
	
	byte[] newDerData(byte[] der, String tpl) {
		try {
			return Ddec.DerGetElementBuf(der, tpl);
		} catch (DdecException e) {
			return null;
		}
	}
	
	byte[] getEncodedAttribute(ArrayList<byte[]> attrs, String oid) throws DsInvalidParamException, DsDataNotFoundException {
		byte[] encOid, pOid;
		
		encOid = Ddec.DerEncodeOid(oid);
		if (encOid == null) {
			throw new DsInvalidParamException();
		}
		// Entries whose OID cannot be read are skipped; a match whose value cannot be read also
		// falls through to later entries.
		for (byte[] der : attrs) {
			try {
				pOid = Ddec.DerGetElementBuf(der, "Sd");
			} catch (DdecException e) {
				continue;
			}
			if (new Pointer(encOid).CompareTo(pOid)) {
				try {
					// Returns the first value of the attribute's SET of values.
					return Ddec.DerGetElementBuf(der, "SdUx");
				} catch (DdecException e) { }
			}
		}
		throw new DsDataNotFoundException();
	}
	
} // SignerInfo class
