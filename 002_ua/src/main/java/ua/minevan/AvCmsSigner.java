/*
 * Builds a CMS (PKCS#7) SignedData blob for one or more signers over content that is streamed in
 * through update. The state field enforces the call order: addSigner any number of times (state
 * 1), then update (state 2, which creates the digests on first use), then getEncoded (state 3,
 * which fixes the digest values and can be called again). Signers that need the same digest
 * algorithm and parameters share one MessageDigest, and digestIndexes maps each signer to its
 * shared slot. Each signature covers the DER-encoded authenticated attributes, which carry the
 * content digest, rather than the content itself.
 */
package ua.minevan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import sun.security.pkcs.ContentInfo;
import sun.security.pkcs.PKCS7;
import sun.security.pkcs.PKCS9Attribute;
import sun.security.pkcs.PKCS9Attributes;
import sun.security.pkcs.SignerInfo;
import sun.security.util.DerValue;
import sun.security.x509.AlgorithmId;
import sun.security.x509.X500Name;


public class AvCmsSigner {
	/**
	 * When true, each signer's authenticated attributes also get a signing-time attribute holding
	 * the clock time at getEncoded.
	 */
	public boolean attachTime = false;

	/**
	 * When true, update keeps a copy of every byte it digests and getEncoded embeds it as an octet
	 * string; otherwise the content is left out (detached signature).
	 */
	public boolean attachData = false;
	
	public boolean attachCerts = true;

	/**
	 * 0 = nothing added, 1 = signers being added, 2 = digesting content, 3 = digests finished;
	 * addSigner, update and getEncoded each reject states past their own.
	 */
	private int state = 0;
	private X509Certificate[] certificates = null;	
	private PrivateKey[] privateKeys = null;	
	
	/**
	 * Parallel to certificates: digestIndexes[i] is the slot in digestAlgIds/digests/digestValues
	 * used by signer i. Example: signers with RSA, DSTU4145 and RSA keys give digestAlgIds [SHA1,
	 * GOST34311] and digestIndexes [0, 1, 0].
	 */
	private int[] digestIndexes = null;
	private AlgorithmId[] digestAlgIds = null;
	private MessageDigest[] digests = null;
	private byte[][] digestValues = null;

	private byte[] signedContent = null;
	
	/**
	 * Appends a signer by copying both arrays into ones that are one slot longer, keeping
	 * certificates[i] and privateKeys[i] paired. The certificate must be an X509Certificate or the
	 * cast throws ClassCastException.
	 */
	public void addSigner(Certificate cert, PrivateKey privateKey)
	throws NoSuchAlgorithmException
	{
		if (state > 1)
			throw new IllegalStateException();
			
		state = 1;
		
		int count = 0;
		if (certificates != null)
		{
			count = certificates.length;
		}
		
		X509Certificate[] newCerts = new X509Certificate[count + 1];
		PrivateKey[] newPrivateKeys = new PrivateKey[count + 1];
		if (count > 0)
		{
			System.arraycopy(certificates, 0, newCerts, 0, count);
			System.arraycopy(privateKeys, 0, newPrivateKeys, 0, count);
		}
		
		newCerts[count] = (X509Certificate)cert;
		newPrivateKeys[count] = privateKey;
		
		certificates = newCerts;
		privateKeys = newPrivateKeys;
	}

	/**
	 * Chooses the digest from the key algorithm name: a case-insensitive "DSTU4145" gives
	 * GOST34311 and any other name gives SHA1. getEncoded then builds the signature name from
	 * both, e.g. "SHA1withRSA".
	 */
	protected String getDigestAlgByEnc(String encAlgName)
	{
		if (encAlgName.equalsIgnoreCase("DSTU4145"))
		{
			return "GOST34311";
		}
		else
		{
			return "SHA1";
		}
	}
	
	/**
	 * Hook for subclasses to return unsigned attributes for the signer at that index; null means
	 * the SignerInfo has none.
	 */
	protected PKCS9Attributes getUnauthenticatedAttributes( int signerIndex )
	{
		return null;
	}

	private void prepareDigests()
	throws NoSuchAlgorithmException
	{
		digestIndexes = new int[certificates.length];
		for (int i = 0; i < certificates.length; i++)
		{
			AlgorithmId digestAlgId = null;
			// dstuKey rebuilds a DSTU key from its encoding so that getAlgorithm reports
			// "DSTU4145" and the GOST digest is chosen.
			PublicKey publicKey = AvCmsVerifier.dstuKey(certificates[i].getPublicKey());
			String algName = publicKey.getAlgorithm();
			String digestAlgName = getDigestAlgByEnc(algName);
			
			if (digestAlgName.equals( "GOST34311" ))
			{
				try
				{
					// The GOST digest identifier carries the key's DSTU parameters, so two DSTU
					// keys with different parameters end up with separate digest slots.
					AlgorithmParameters algorithmParameters = 
						AlgorithmParameters.getInstance("GOST34311");
					algorithmParameters.init(
							AvCmsVerifier.extractDstuParams(publicKey));
					digestAlgId = AlgorithmId.get(algorithmParameters);
				}
				catch(Exception ex)
				{
					// If the parameters can't be read or applied, the identifier is built without
					// parameters.
					digestAlgId = AlgorithmId.get(digestAlgName);
				}
			}
			else
			{
				digestAlgId = AlgorithmId.get(digestAlgName);
			}
			
			int digestsCount = 0;
			if (digestAlgIds != null)
				digestsCount = digestAlgIds.length; 

			boolean found = false;
			for (int j = 0; j < digestsCount; j++)
			{
				if (digestAlgIds[j].equals(digestAlgId))
				{
					digestIndexes[i] = j;
					
					found = true;
					break;
				}
			}
			
			if (!found)
			{
				digestIndexes[i] = digestsCount;
				
				AlgorithmId[] newDigestAlgIds = new AlgorithmId[digestsCount + 1];
				if (digestsCount > 0)
				{
					System.arraycopy(digestAlgIds, 0, newDigestAlgIds, 0, digestsCount);
				}
				newDigestAlgIds[digestsCount] = digestAlgId;
				digestAlgIds = newDigestAlgIds;

				// A new digest is created only for an algorithm identifier not seen before; later
				// signers with an equal identifier reuse it.
				MessageDigest digest = MessageDigest.getInstance(digestAlgName);
				
				if (digestAlgName.equalsIgnoreCase("GOST34311"))
				{
					// For GOST34311, the key's parameter bytes are passed to the fresh digest
					// before any content is fed.
					byte[] dstuParams = 
						AvCmsVerifier.extractDstuParams(publicKey);
					if (dstuParams != null)
					{
						digest.update(dstuParams, -1, dstuParams.length);
					}
				}
				
				MessageDigest[] newDigests = new MessageDigest[digestsCount + 1];
				if (digestsCount > 0)
				{
					System.arraycopy(digests, 0, newDigests, 0, digestsCount);
				}
				newDigests[digestsCount] = digest;

				digests = newDigests;
			}
		}
	}

	/**
	 * The first call builds the digests from the signers added so far, which blocks further
	 * addSigner calls. Calling this before any addSigner (state 0) or after getEncoded (state 3)
	 * throws IllegalStateException.
	 */
	public void update(byte[] data, int offset, int length)
	throws NoSuchAlgorithmException
	{
		if (state == 1)
		{
			prepareDigests();
			state = 2;
		}
			
		if (state != 2)
			throw new IllegalStateException();
		
		for (int i = 0; i < digests.length; i++)
			digests[i].update(data, offset, length);

		if (attachData)
		{
			// Each call copies the whole buffer kept so far into a new array that is longer by
			// length bytes.
			if (signedContent == null)
			{
				signedContent = Arrays.copyOfRange(data, offset, offset + length);
			}
			else
			{
				byte[] newContent = new byte[signedContent.length + length];
				System.arraycopy(signedContent, 0, newContent, 0, signedContent.length);
				System.arraycopy(data, offset, newContent, signedContent.length, length);
				signedContent = newContent;
			}
		}
	}
	
	public void update(byte[] data)
	throws NoSuchAlgorithmException
	{
		update(data, 0, data.length);
	}
	
	/**
	 * The first call finishes every digest; later calls reuse those values and sign again, so a
	 * signing-time attribute and the signatures can differ from call to call. Calling it before
	 * any update throws IllegalStateException.
	 */
	public final byte[] getEncoded()
	throws NoSuchAlgorithmException, SignatureException, IOException, InvalidKeyException
	{
		if (state == 2)
		{
			digestValues = new byte[digests.length][];
			for (int i = 0; i < digests.length; i++)
			{
				digestValues[i] = digests[i].digest();
			}
			state = 3;
		}
			
		if (state != 3)
			throw new IllegalStateException();

		SignerInfo[] signerInfos = new SignerInfo[certificates.length];
		
		for (int i = 0; i < certificates.length; i++)
		{
			PKCS9Attribute[] pkcs9Attributes;
			
			if (attachTime)
			{
				pkcs9Attributes = new PKCS9Attribute[] {
					 new PKCS9Attribute(PKCS9Attribute.CONTENT_TYPE_OID, ContentInfo.DATA_OID),
					 new PKCS9Attribute(PKCS9Attribute.SIGNING_TIME_OID, new Date()),
					 new PKCS9Attribute(PKCS9Attribute.MESSAGE_DIGEST_OID, digestValues[digestIndexes[i]])
				};
			}
			else
			{
				pkcs9Attributes = new PKCS9Attribute[] {
					 new PKCS9Attribute(PKCS9Attribute.CONTENT_TYPE_OID, ContentInfo.DATA_OID),
					 new PKCS9Attribute(PKCS9Attribute.MESSAGE_DIGEST_OID, digestValues[digestIndexes[i]])
				};
			}
			
			PKCS9Attributes authenticatedAttributes = new PKCS9Attributes(pkcs9Attributes);
			
			// Name is digest algorithm plus "with" plus key algorithm, e.g.
			// "GOST34311withDSTU4145" for a DSTU key.
			Signature signature = 
				Signature.getInstance(
					digests[digestIndexes[i]].getAlgorithm() 
					+ "with" 
					+ privateKeys[i].getAlgorithm());
			
			byte[] authAttrb = authenticatedAttributes.getDerEncoding();
			signature.initSign(privateKeys[i], null);
			signature.update(authAttrb, 0, authAttrb.length);
			
			byte[] signatureBytes = signature.sign();
			
			PKCS9Attributes unauthenticatedAttributes = getUnauthenticatedAttributes(i);			
			
			signerInfos[i] = new SignerInfo(
				new X500Name(certificates[i].getIssuerDN().getName()),
				certificates[i].getSerialNumber(),
				digestAlgIds[digestIndexes[i]],
				authenticatedAttributes,
				AlgorithmId.get(signature.getAlgorithm()),
				signatureBytes,
				unauthenticatedAttributes);
		}
		
		// A null content produces a detached SignedData whose ContentInfo holds only the data
		// type.
		DerValue content = null;
		if (attachData)
		{
			content = new DerValue(DerValue.tag_OctetString, signedContent);
		}

		ContentInfo contentInfo = new ContentInfo(ContentInfo.DATA_OID, content);
		
		// Passing null leaves the certificates field out of the encoding.
		X509Certificate[] tempCertificates = null;
		if(attachCerts)
		{
			tempCertificates = certificates;
		}
		
		PKCS7 pkcs7 = new PKCS7(digestAlgIds, 
			contentInfo,
			tempCertificates,
			signerInfos);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
    
		pkcs7.encodeSignedData(bos);
		
		bos.flush();
		bos.close();
		
		return bos.toByteArray();
	}
	
}
