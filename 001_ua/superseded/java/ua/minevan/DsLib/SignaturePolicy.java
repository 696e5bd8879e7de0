package ua.minevan.DsLib;

import java.io.IOException;

import ua.minevan.DsLib.Algorithms.CryptoAlgorithmFactory;
import ua.minevan.DsLib.Algorithms.MessageDigestAlg;
import ua.minevan.DsLib.Transport.UriTransport;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DdecException;
import ua.minevan.DsLib.Utils.DerEncoder;

/**
 * Signature Policy
 */
public class SignaturePolicy {
	
	String policyId;
	String uri;
	String explicitText;
	String organization;
	byte[] hash;
	String hashOid;
	byte[] hashParams;

	
	/**
	 * Creates new Signature Policy.
	 * 
	 * @param sigPolicyId Signature Policy OID
	 * @param textUri Signature Policy URI
	 */
	public SignaturePolicy(String sigPolicyId, String textUri) {
		this.policyId = sigPolicyId;
		this.uri = textUri;
		// This default hash algorithm OID is only a starting value; calcPolicyHash or the DER
		// constructor replaces it.
		this.hashOid = "1.2.804.2.1.1.1.1.2.1"; // default hash algorithm
	}

	/**
	 * Creates new Signature Policy. 
	 * 
	 * @param sigPolicyId Signature Policy OID
	 * @param textUri Signature Policy text URI
	 * @param utfOrganization Signature Policy issuing organization
	 * @param utfExplicitText Signature Policy explicit text
	 */
	public SignaturePolicy(String sigPolicyId, String textUri, String utfOrganization, String utfExplicitText) {
		this.policyId = sigPolicyId;
		this.uri = textUri;
		this.organization = utfOrganization;
		this.explicitText = utfExplicitText;
		this.hashOid = "1.2.804.2.1.1.1.1.2.1"; // default hash algorithm
	}

	/**
	 * Creates new Signature Policy object based on DER-encoded data.
	 * 
	 * @param derData DER-encoded Signature Policy
	 */
	public SignaturePolicy(byte[] derData) throws DsDataCorruptedException {
		// Rejects input too short to hold content or whose outer TLV length differs from the array
		// length, so trailing or truncated bytes fail early.
		if (derData.length <= 2 || Ddec.DerGetTotalSize(derData) != derData.length) {
			throw new DsDataCorruptedException();
		}

		try {
			policyId = Ddec.DerGetElementOid(derData, "SD");
		} catch (DdecException e) {
			throw new DsDataCorruptedException();
		}
		
		try {
			hashOid = Ddec.DerGetElementOid(derData, "SdSSD");
		} catch (DdecException e) {
			throw new DsDataCorruptedException();
		}

		// Hash parameters and the hash value are optional on read; when absent they stay null.
		try {
			hashParams = Ddec.DerGetElementBuf(derData, "SdSSdx");
		} catch (DdecException e) {  }

		try {
			hash = Ddec.DerGetElementBuf(derData, "SdSsQ");
		} catch (DdecException e) {  }

		// parse qualifiers
		for (Ddec.DerSearchRec sr = Ddec.DerFindFirstElement(derData, "SdsS"); sr != null; sr = Ddec.DerFindNextElement(sr)) {
			// Each qualifier is parsed on its own: an unreadable one is skipped without losing the
			// others, and a later qualifier of the same kind overwrites earlier values.
			try {
				String oid = Ddec.DerGetElementOid(sr.der, "SD");  // qualifier oid
				if (oid.equals("1.2.840.113549.1.9.16.5.1")) {
					// SPuri
					try {
						uri = Ddec.DerGetElementStr(sr.der, "SdC");
					} catch (DdecException e) {  }
				}
				if (oid.equals("1.2.840.113549.1.9.16.5.2")) {
					// SPUserNotice
					try {
						organization = Ddec.DerGetElementStr(sr.der, "SdSSC");
					} catch (DdecException e) {  }
					try {
						explicitText = Ddec.DerGetElementStr(sr.der, "SdSsC");
					} catch (DdecException e) {
						try {
							explicitText = Ddec.DerGetElementStr(sr.der, "SdSC");
						} catch (DdecException e2) {  }
					}
				}
			} catch (DdecException e) {  }
		}
	}

	/**
	 * Returns Signature Policy OID.
	 */
	public final String getOid() {
		return policyId;
	}

	/**
	 * Returns Signature Policy text URI.
	 */
	public final String getUri() {
		return uri;
	}

	/**
	 * Returns Signature Policy explicit text.
	 */
	public final String getExplicitText() {
		return explicitText;
	}

	/**
	 * Returns Signature Policy issuing organization.
	 */
	public final String getOrganization() {
		return organization;
	}

	/**
	 * Calculates hash value of Signature Policy.
	 */
	public final void calcPolicyHash(CryptoAlgorithmFactory algs, String dgAlgOid, byte[] dgAlgParams, UriTransport transport) throws DsAlgorithmException, IOException {
		MessageDigestAlg digestAlg;
		byte[] data;
		
		// The policy text is fetched from the stored uri, so uri must be set before hashing.
		data = transport.get(uri, null, null);
		hashOid = dgAlgOid;
		hashParams = null;
		if (dgAlgParams != null) {
			hashParams = dgAlgParams;
		}
		// hashOid and hashParams are assigned before the digest lookup, so an unknown algorithm
		// still leaves them changed while hash keeps its old value.
		digestAlg = algs.getDigestAlg(dgAlgOid, dgAlgParams, null);
		if (digestAlg == null) {
			throw new DsAlgorithmException();
		}
		digestAlg.update(data);
		hash = digestAlg.getDigest();
	}

	/**
	 * Returns DER-encoded Signature Policy.
	 * 
	 * <pre>
	 * SignaturePolicy ::=  SEQUENCE {
	 * 	sPolicyId SignaturePolicyId,
	 * 	sPolicyHash SignaturePolicyHash,
	 * 	sPolicyQualifiers SignaturePolicyQualifiers OPTIONAL }
	 * </pre>
	 */
	public final byte[] getEncoded() {
		DerEncoder e = new DerEncoder();
		e.SeqBegin();  // SignaturePolicy

		// sPolicyId
		e.addOid(policyId);
		
		// sPolicyHash
		e.SeqBegin();  // SignaturePolicyHash
		e.SeqBegin();  // AlgorithmIdentifier
		e.addOid(hashOid);
		if (hashParams != null) {
			e.addObject(hashParams);
		}
		e.SeqEnd();
		// hash must be set, either parsed or computed by calcPolicyHash, before encoding.
		e.addOctets(hash);
		e.SeqEnd();
		
		// sPolicyQualifiers
		e.SeqBegin();  // SignaturePolicyQualifiers
		
		if (uri != null) {
			// SignaturePolicyUri
			e.SeqBegin();  // PolicyQualifierInfo
			e.addOid("1.2.840.113549.1.9.16.5.1");  // id-qt-uri
			e.addSpecific((byte)22, uri);  // IA5String
			e.SeqEnd();
		}
		
		if (organization != null || explicitText != null) {
			// SignaturePolicyNotice
			e.SeqBegin();  // PolicyQualifierInfo
			e.addOid("1.2.840.113549.1.9.16.5.2");  // id-qt-unotice
			e.SeqBegin();  // SignaturePolicyNotice
			
			if (organization != null) {
				// SignaturePolicyNotice -> NoticeReference
				e.SeqBegin();  // NoticeReference
				e.addSpecific((byte)12, organization);  // UTF8String
				// The notice numbers list always holds the single value 1.
				e.SeqBegin();
				e.addInteger(1);
				e.SeqEnd();
				e.SeqEnd();  // ~NoticeReference
			}
			
			if (explicitText != null) {
				// SignaturePolicyNotice -> explicitText
				e.addSpecific((byte)12, explicitText);  // UTF8String
			}
			
			e.SeqEnd();  // ~SignaturePolicyNotice
			e.SeqEnd();  // ~PolicyQualifierInfo
		}
		
		e.SeqEnd();  // ~SignaturePolicyQualifiers
		e.SeqEnd();  // ~SignaturePolicy

		return e.getEncoded();
	}

}
