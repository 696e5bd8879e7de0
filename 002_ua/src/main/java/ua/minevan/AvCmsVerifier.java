/*
 * Parses a CMS (PKCS#7) SignedData blob and checks each signer's signature, taking the content
 * either from the blob or, when the blob is detached, from update calls. The state field orders
 * the work: digests are created on the first update or verify (state 1) and finished on the first
 * verify (state 2), and later verify calls reuse those digest values. For each signer, verify
 * checks the content-type and message-digest attributes against the computed digest, finds the
 * signer's certificate in the blob or in certificates supplied separately, verifies the signature
 * and then checks key usage. lastStatus records how the most recent verify or getCertificateChain
 * call ended.
 */
package ua.minevan;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import sun.security.pkcs.ContentInfo;
import sun.security.pkcs.PKCS7;
import sun.security.pkcs.PKCS9Attribute;
import sun.security.pkcs.PKCS9Attributes;
import sun.security.pkcs.ParsingException;
import sun.security.pkcs.SignerInfo;
import sun.security.util.DerInputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;
import sun.security.x509.AlgorithmId;
import sun.security.x509.KeyUsageExtension;
import sun.security.x509.OIDMap;


public class AvCmsVerifier
{
	protected PKCS7 pkcs7;
	protected boolean skipKeyUsageCheck = false;
	
	/**
	 * Holds one of the STATUS_ values below.
	 */
	public int lastStatus = 0;
	
	private static final int STATUS_OK = 0;
	private static final int STATUS_STARTED = 1;
	private static final int STATUS_BAD_SIGNATURE = 2;
	private static final int STATUS_ERROR = 3;
	private static final int STATUS_KEY_USAGE = 4;
	private static final int STATUS_CHAIN_ERROR = 5;

	/**
	 * 0 = digests not created, 1 = digesting content, 2 = digest values fixed; update throws once
	 * the state has reached 2.
	 */
	private int state = 0;
	private X509Certificate[] additionalCertificates = null; 
	
	private int[] digestIndexes = null;
	private AlgorithmId[] digestAlgIds = null;
	private MessageDigest[] digests = null;
	private byte[][] digestValues;
	
	public AvCmsVerifier(byte[] signature)
				throws ParsingException
	{
		pkcs7=new PKCS7(signature);
	}
	
	public SignerInfo[] getSignerInfos()
	{
		return pkcs7.getSignerInfos();
	}
	
	public ContentInfo getContentInfo()
	{
		return pkcs7.getContentInfo();
	}
	
	/**
	 * Replaces any earlier set with a copy of the array, and null clears it. Every element must be
	 * an X509Certificate, since arraycopy into the typed array throws ArrayStoreException
	 * otherwise.
	 */
	public void setAdditionalCertificates(Certificate[] additionalCertificates)
	{
		this.additionalCertificates = null;
		if (additionalCertificates != null)
		{
			this.additionalCertificates = new X509Certificate[additionalCertificates.length];
			System.arraycopy(additionalCertificates, 0, this.additionalCertificates, 0, additionalCertificates.length);
		}
	}
	
	/**
	 * Looks first among the certificates embedded in the blob, then scans the additional
	 * certificates for one with the same serial number and issuer; returns null if neither
	 * matches.
	 */
	public X509Certificate getCertificate(SignerInfo signerInfo)
	throws IOException
	{
		X509Certificate result =  pkcs7.getCertificate(
				signerInfo.getCertificateSerialNumber(), signerInfo.getIssuerName());
		
		if (result == null && additionalCertificates != null)
		{
			for (int i = 0; i < additionalCertificates.length; i++)
			{
				if (additionalCertificates[i].getSerialNumber().equals(signerInfo.getCertificateSerialNumber()))
				{
					Principal issuer = additionalCertificates[i].getIssuerDN();
					if (signerInfo.getIssuerName().equals(issuer))
					{
						return additionalCertificates[i];
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Merges the embedded and the additional certificates into a temporary PKCS7 so that
	 * SignerInfo can build the chain from both sources. Returns null when there are no
	 * certificates at all, or when chain building fails, in which case lastStatus becomes
	 * STATUS_CHAIN_ERROR.
	 */
	public ArrayList getCertificateChain(SignerInfo signerInfo)
	{
		int len1 = 0;
		int len2 = 0;
		X509Certificate[] signerCertificates = pkcs7.getCertificates();
		if (signerCertificates != null)
			len1 = signerCertificates.length;
		if (additionalCertificates != null)
			len2 = additionalCertificates.length;
		
		if (len1 + len2 == 0)
			return null;
		
		X509Certificate[] certificates = new X509Certificate[len1 + len2];
		if (len1 != 0)
			System.arraycopy(signerCertificates, 0, certificates, 0, len1);
		if (len2 != 0)
			System.arraycopy(additionalCertificates, 0, certificates, len1, len2);

		PKCS7 temppckcs7 = new PKCS7(null, null, certificates, null);
		
		try
		{
			lastStatus = STATUS_OK;
			return signerInfo.getCertificateChain(temppckcs7);
		}
		catch(IOException ex)
		{
			lastStatus = STATUS_CHAIN_ERROR;
			return null;
		}		
	}
	
	/**
	 * JDK 17 names a parsed certificate's key after one of the provider's OID aliases, so a DSTU 4145
	 * key comes back as a generic X509Key; the provider's KeyFactory makes it a DSTU4145 key again.
	 * Other keys are returned as they are.
	 */
	static PublicKey dstuKey(PublicKey key)
	{
		try
		{
			return KeyFactory.getInstance("DSTU4145").generatePublic(new X509EncodedKeySpec(key.getEncoded()));
		}
		catch (Exception ex)
		{
			return key;
		}
	}

	/**
	 * Reads the DER SubjectPublicKeyInfo, takes its AlgorithmIdentifier, parses that identifier's
	 * parameters as a sequence and returns the DER bytes of the second element. Returns null when
	 * that sequence has a single element or when parsing throws IOException.
	 */
	static byte[] extractDstuParams(PublicKey subjectPublicKey)
	{
		try
		{
			DerValue[] seq = 
				new DerInputStream(subjectPublicKey.getEncoded()).getSequence(2);
			
			DerValue[] algorithmIdentifier = 
				new DerInputStream(seq[0].toByteArray()).getSequence(2);
			
			DerValue[] gostR3410_2001Params =
				new DerInputStream(algorithmIdentifier[1].toByteArray()).getSequence(2);
	
	
			if (gostR3410_2001Params.length <= 1)
				return null;
			
			return gostR3410_2001Params[1].toByteArray();
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/**
	 * Gives each signer a digest slot, reusing a slot whose OID and encoded parameters both match,
	 * so signers with the same algorithm and parameters share one MessageDigest.
	 */
	private void prepareDigests()
	throws NoSuchAlgorithmException, IOException
	{
		SignerInfo[] signerInfos = getSignerInfos();
		digestIndexes = new int[signerInfos.length];
		for (int i = 0; i < signerInfos.length; i++)
		{
			AlgorithmId digestAlgId = signerInfos[i].getDigestAlgorithmId();
			
			int digestsCount = 0;
			if (digestAlgIds != null)
				digestsCount = digestAlgIds.length;

			boolean found = false;
			for (int j = 0; j < digestsCount; j++)
			{
				if (digestAlgIds[j].equals(digestAlgId.getOID())
					&& Arrays.equals(digestAlgIds[j].getEncodedParams(), 
							digestAlgId.getEncodedParams()))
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

				MessageDigest digest = MessageDigest.getInstance(digestAlgId.getName());
				// For the digest with this OID, the parameters come from the signer's embedded
				// certificate when it holds a DSTU4145 key, and otherwise from the digest
				// identifier's own encoded parameters.
				if (digestAlgId.getOID().toString().equals("1.2.804.2.1.1.1.1.2.1"))
				{
					Certificate signerCert = signerInfos[i].getCertificate(pkcs7);
					if (signerCert != null)
					{
						PublicKey publicKey = dstuKey(signerCert.getPublicKey());
						if (publicKey.getAlgorithm().equalsIgnoreCase("DSTU4145"))
						{
							byte[] dstuParams = extractDstuParams(publicKey);
							if (dstuParams != null)
							{
								digest.update(dstuParams, -1, dstuParams.length);
							}
						}
					}
					else 
					{
						byte[] rawDstuParams = digestAlgId.getEncodedParams();
						if (rawDstuParams != null)
						{
							digest.update(rawDstuParams, -1, rawDstuParams.length);
						}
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
	 * Feeds detached content; must be called before the first verify. It refuses blobs that embed
	 * content with an IOException, and after verify has fixed the digests it throws
	 * IllegalStateException.
	 */
	public void update(byte[] data, int offset, int length)
	throws NoSuchAlgorithmException, IOException
	{
		if (state == 0)
		{
			if (pkcs7.getContentInfo().getContent() != null)
			{
				throw new IOException("CMS content present");
			}
	
			prepareDigests();
			state = 1;
		}

		if (state != 1)
			throw new IllegalStateException();
		
		for (int i = 0; i < digests.length; i++)
			digests[i].update(data, offset, length);
	}
	
	public void update(byte[] data)
	throws NoSuchAlgorithmException, IOException
	{
		update(data, 0, data.length);
	}

	/**
	 * Takes the part after the last "with", ignoring case, e.g. "SHA1withRSA" gives "RSA"; a name
	 * without "with" is returned whole.
	 */
	protected String getEncAlgName(SignerInfo signerInfo)
	{
		String encAlg = signerInfo.getDigestEncryptionAlgorithmId().getName();
		
		int ind = encAlg.toLowerCase().lastIndexOf("with");
		
		if (ind >= 0)
			encAlg = encAlg.substring(ind + 4);
		
		return encAlg;
	}

	
	/**
	 * Verifies each signer in turn and returns those that passed. Signers that return null or
	 * throw NoSuchAlgorithmException, IOException or SignatureException are left out, and null
	 * comes back when none passed; lastStatus reflects only the last signer tried.
	 */
	public SignerInfo[] verify()
	{
		SignerInfo[] signerInfos = getSignerInfos();
		Vector<SignerInfo> goodSignerInfos = new Vector<SignerInfo>();
		for (int i = 0; i < signerInfos.length; i++)
			try
			{
				SignerInfo signerInfo = verify(signerInfos[i]);
				if (signerInfo != null){
					goodSignerInfos.addElement(signerInfo);
				}
			}
			catch (NoSuchAlgorithmException ex)
			{
			}
			catch (IOException ex)
			{
			}
			catch (SignatureException ex)
			{
			}
		if (goodSignerInfos.size() == 0)
		{
			return null;
		}
		
		SignerInfo[] result = new SignerInfo[goodSignerInfos.size()];
		
		goodSignerInfos.copyInto(result);
		
		return result;
	}
	
	/**
	 * The argument must be the same object as one returned by getSignerInfos, since the lookup
	 * below compares references. It returns null for a content-type or digest mismatch, a missing
	 * certificate or a bad signature, and throws SignatureException for a rejected key usage or an
	 * unsupported critical extension.
	 */
	public SignerInfo verify(SignerInfo signerInfo)
	throws NoSuchAlgorithmException, IOException, SignatureException
	{
		lastStatus = STATUS_STARTED;

		try
		{
			// Registers QcStatementsExtension under that OID so parsed certificates map the
			// extension to this class; a CertificateException from registering is ignored, so
			// repeated calls go on.
			OIDMap.addAttribute(
					QcStatementsExtension.class.getName(),
					"1.3.6.1.5.5.7.1.3",
					QcStatementsExtension.class);
		}
		catch (CertificateException ex)
		{
		}
		
		// With no update calls made, the content embedded in the blob is digested here; a detached
		// blob with no prior update ends in "No data present".
		if (state == 0)
		{
			byte[] data = pkcs7.getContentInfo().getData();
			
			if (data == null || data.length == 0)
			{
				throw new IOException("No data present");
			}
			
			prepareDigests();
			state = 1;
			update(data);
		}
		
		if (state == 1)
		{
			digestValues = new byte[digests.length][];
			for (int i = 0; i < digests.length; i++)
			{
				digestValues[i] = digests[i].digest();
			}
			state = 2;
		}
		
		int signerIndex = -1;
		SignerInfo[] signerInfos = getSignerInfos();
		for (int i = 0; i < signerInfos.length; i++)
		{
			if (signerInfos[i] == signerInfo)
			{
				signerIndex = i;
				break;
			}
		}
		if (signerIndex < 0)
		{
			throw new IllegalArgumentException("Unknown signer");
		}

		byte[] signedAttrib;
		{
			PKCS9Attributes authenticatedAttributes = signerInfo.getAuthenticatedAttributes();
			// Without authenticated attributes, the signature covers the content itself; for
			// detached content that is null, and the raw digest value is signed instead.
			if (authenticatedAttributes == null)
			{
				signedAttrib = getContentInfo().getData();
			}
			else
			{
				
				ObjectIdentifier contentTypeOID = 
					(ObjectIdentifier)authenticatedAttributes.getAttributeValue(PKCS9Attribute.CONTENT_TYPE_OID);
				
				// The content-type attribute must equal the blob's content type, and the
				// message-digest attribute must equal the digest computed for this signer's slot;
				// either mismatch returns null while lastStatus is still STATUS_STARTED.
				if (contentTypeOID == null || !contentTypeOID.equals(pkcs7.getContentInfo().getContentType()))
				{
					return null;
				}
				
				byte[] md = 
					(byte[])authenticatedAttributes.getAttributeValue(PKCS9Attribute.MESSAGE_DIGEST_OID);
				
				if (md == null || !Arrays.equals(md, digestValues[digestIndexes[signerIndex]]))
				{
					return null;
				}
				
				signedAttrib = authenticatedAttributes.getDerEncoding();
			}
		}

		String digAlgName = digestAlgIds[digestIndexes[signerIndex]].getName();
		String encAlgName = getEncAlgName(signerInfo);
		Signature sig;
		if (signedAttrib == null)
		{
			// "NONEwith" signs the precomputed digest value as given, without digesting it again.
			sig = Signature.getInstance("NONEwith" + encAlgName);

			signedAttrib = digestValues[digestIndexes[signerIndex]];
		}
		else
		{
			sig = Signature.getInstance(digAlgName + "with" + encAlgName);
		}

		X509Certificate cert = getCertificate(signerInfo);
		
		lastStatus = STATUS_ERROR;
		
		if (cert == null)
		{
			return null;
		}
		
		try
		{
			sig.initVerify(cert.getPublicKey());
			sig.update(signedAttrib);
		}
		catch(Exception ex)
		{
			lastStatus = STATUS_ERROR;
			
			throw new SignatureException(ex);
		}
		
		if (!sig.verify(signerInfo.getEncryptedDigest()))
		{
			lastStatus = STATUS_BAD_SIGNATURE;
			return null;
		}

		// Runs only when the certificate has a key-usage extension; either digital_signature or
		// non_repudiation is enough to pass.
		if (!skipKeyUsageCheck)
		{
			boolean[] keyUsage = cert.getKeyUsage();
			if (keyUsage != null)
			{
				KeyUsageExtension keyUsageExtension = 
					new KeyUsageExtension(keyUsage);
				
				boolean digitalSignature =
					((Boolean)keyUsageExtension.get("digital_signature")).booleanValue();
				boolean nonRepudiation =
					((Boolean)keyUsageExtension.get("non_repudiation")).booleanValue();
				
				if (!digitalSignature && !nonRepudiation)
				{
					lastStatus = STATUS_KEY_USAGE;
					throw new SignatureException("Key usage restricted");
				}
			}
			
			if (cert.hasUnsupportedCriticalExtension())
			{
				lastStatus = STATUS_KEY_USAGE;
				throw new SignatureException("Certificate has unsupported critical extension(s)");
			}
		}
		
		lastStatus = STATUS_OK;
		return signerInfo;
	}
	
	
}
