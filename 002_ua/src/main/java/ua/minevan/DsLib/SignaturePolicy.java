package ua.minevan.DsLib;

import java.io.IOException;

import ua.minevan.DsLib.Algorithms.CryptoAlgorithmFactory;
import ua.minevan.DsLib.Algorithms.MessageDigestAlg;
import ua.minevan.DsLib.Transport.UriTransport;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DdecException;
import ua.minevan.DsLib.Utils.DerEncoder;

/**
 * Signature policy information. 
 * Needed for signature policing.
 */
public class SignaturePolicy
{
	/**
	 * Create new signature policy.
	 * 
	 * @param policyId {@link String} Policy OID.
	 * @param uri {@link String} URI to resource that holds policy document.
	 */    
	public SignaturePolicy(String policyId, String uri)
	{
		this.policyId = policyId;
		this.uri = uri;
		// This is the default hash algorithm OID. The hash itself stays null until calcPolicyHash
		// runs, so getEncoded before then writes null octets.
		this.hashOid = "1.2.804.2.1.1.1.1.2.1";
	}

	/**
     * Create new signature policy.
     * 
     * @param policyId {@link String} Policy OID.
     * @param uri {@link String} Uri to resource that holds policy document.
     * @param organization {@link String} Name of policy provider.
     * @param explicitText {@link String} Brief description of policy. 
     */    
	public SignaturePolicy(String policyId, String uri, String organization, String explicitText)
	{
		this.policyId = policyId;
		this.uri = uri;
		this.organization = organization;
		this.explicitText = explicitText;
		this.hashOid = "1.2.804.2.1.1.1.1.2.1";
	}
	
	/**
     * Create new signature policy.
     * 
     * @param data {@link byte[]} Encoded signature policy in DER format.
	 * @throws DsDataCorruptedException if data is corrupted.
     */    
	public SignaturePolicy(byte[] data) throws DsDataCorruptedException
	{
		// This rejects input that is too short or has trailing bytes after the outer DER element.
		if(data.length <= 2 || Ddec.DerGetTotalSize(data) != data.length)
			throw new DsDataCorruptedException();

		try {
			policyId = Ddec.DerGetElementOid(data, "SD");
		} catch (DdecException e) {
			throw new DsDataCorruptedException();
		}
		try {
			// The hash algorithm OID is mandatory. Its parameters and the hash value below are
			// optional and stay null when missing.
			hashOid = Ddec.DerGetElementOid(data, "SdSSD");
		} catch (DdecException e) {
			throw new DsDataCorruptedException();
		}
		try {
			hashParams = Ddec.DerGetElementBuf(data, "SdSSdx");
		} catch (DdecException e) {
		}
		try {
			hash = Ddec.DerGetElementBuf(data, "SdSsQ");
		} catch (DdecException e) {
		}

		// Each policy qualifier is inspected in turn. A qualifier with an unreadable OID or value
		// is skipped, and if a type repeats, the last one wins.
		Ddec.DerSearchRec pSearch = Ddec.DerFindFirstElement(data, "SdsS");
		while (pSearch != null)
		{
			try {
				String qualifierType = Ddec.DerGetElementOid(pSearch.der, "SD");
				// This is the URI qualifier type, matching the one getEncoded writes for uri.
				if (qualifierType.equals("1.2.840.113549.1.9.16.5.1"))
				{
					try {
						uri = Ddec.DerGetElementStr(pSearch.der, "SdC");
					} catch (DdecException e) {
					}
				}
				// This is the user-notice qualifier. Its organization and explicit text are each
				// optional.
				if (qualifierType.equals("1.2.840.113549.1.9.16.5.2"))
				{
					try {
						organization =  Ddec.DerGetElementStr(pSearch.der, "SdSSC");
					} catch (DdecException e) {
					}

			
					try {
						explicitText = Ddec.DerGetElementStr(pSearch.der, "SdSsC");
					} catch (DdecException e) {
						try {
							explicitText = Ddec.DerGetElementStr(pSearch.der, "SdSC");
						} catch (DdecException e2) {
						}
					}
				}
			} catch (DdecException e1) {
			}
			pSearch = Ddec.DerFindNextElement(pSearch);
		}
	}

	/**
	 * @return {@link String} with policy OID.
	 */
	public final String getOid()
	{
		return policyId;
	}

	/**
	 * @return {@link String} with URI to signature policy document.
	 */
	public final String getUri()
	{
		return uri;
	}

	/**
	 * @return {@link String} with signature policy description.
	 */
	public final String getExplicitText()
	{
		return explicitText;
	}

	/**
	 * @return {@link String} with signature policy provider organization of information system.
	 */
	public final String getOrganization()
	{
		return organization;
	}

	/**
   	 * Calculate signature policy hash.
	 *
	 * @param factory {@link CryptoAlgorithmFactory} Factory to use for hash calculation.
	 * @param hashOid {@link String} Hash algorithm oid.
	 * @param hashParams {@link byte[]} Hash algorithm params in DER format.
	 * @param provider {@link UriTransport} Transport implementation to use for policy fetching.
	 * @throws DsAlgorithmException  if some crypto function fails.
	 */
	final public void calcPolicyHash(CryptoAlgorithmFactory factory, String hashOid, byte[] hashParams, UriTransport provider) throws DsAlgorithmException, IOException
	{
		byte[] data;

		// The whole policy document is fetched from uri. A null uri is passed through to the
		// transport unchecked.
		data = provider.get(uri, null, null);

		// The algorithm fields are set before the digest lookup. If the lookup fails, they no
		// longer match the stored hash.
		this.hashOid = hashOid;
		this.hashParams = null;
		if(hashParams != null) this.hashParams = hashParams;
    
		MessageDigestAlg hash = factory.getDigestAlg(hashOid, hashParams, null);
		if(hash == null)
			throw new DsAlgorithmException();
		
		hash.update(data);
		this.hash =  hash.getDigest();
	}

	/**
	 * @return {@link byte[]} with signature policy encoded by DER rules.
	 */
	final public byte[] getEncoded()
	{
		DerEncoder encoder = new DerEncoder();
		encoder.SeqBegin();
		encoder.addOid(policyId);
		{
			encoder.SeqBegin();
			{
				encoder.SeqBegin();
				encoder.addOid(hashOid); // Hash algorithm
				if(hashParams != null)
					encoder.addObject(hashParams); // 	hashAlgorithm
				encoder.SeqEnd();
				encoder.addOctets(hash);
			}
			encoder.SeqEnd();

			// The qualifier SEQUENCE is written even when it has no entries.
			encoder.SeqBegin();
			    	
				if(uri != null)	    	
			{
				encoder.SeqBegin();
				encoder.addOid("1.2.840.113549.1.9.16.5.1");
				encoder.addSpecific((byte) 22, uri); // IA5String
				encoder.SeqEnd();
			}

			if(organization != null || explicitText != null)
			{
				encoder.SeqBegin();
				encoder.addOid("1.2.840.113549.1.9.16.5.2");

				encoder.SeqBegin(); // Qualifier
				{
					if(organization != null)
					{
						encoder.SeqBegin(); // noticeref

						encoder.addSpecific((byte) 12, organization); // UTF8String
						{
							// The notice numbers are always written as the single value 1.
							encoder.SeqBegin(); // noticenumbers
							encoder.addInteger(1);
							encoder.SeqEnd(); // noticenumbers
						}
						encoder.SeqEnd(); // noticeref
					}

					if(explicitText != null)
						encoder.addSpecific((byte) 12, explicitText); // UTF8String
				}
				encoder.SeqEnd();
				encoder.SeqEnd();
			}
		}
		encoder.SeqEnd();

		encoder.SeqEnd();
		return encoder.getEncoded();
	}

	String policyId = null; // Signature  policy oid
	String uri = null;
	String explicitText = null;
	String organization = null;
	byte hash[] = null;  // Policy hash
	String hashOid = null; // Policy hash algorithm oid
	byte hashParams[] = null; // Policy hash algorithm params in DER format
}
