package ua.minevan.DsLib;

import java.util.ArrayList;

import ua.minevan.DsLib.PrivateKeys.PrivateKey;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DdecException;
import ua.minevan.DsLib.Utils.DerEncoder;
import ua.minevan.DsLib.Utils.Pointer;

/**
Signer info.
*/
public class SignerInfo
{
    /**
    Generates new signer info.
     * 
     * @param certificateData {@link byte[]} with certificate DER data.
     * @see ({@link Certificate})
     * @param privateKey {@link PrivateKey} which shold be used to generate signatures
     * @throws CertificateException if certificate generation fails
    */
   public SignerInfo(byte[] certificateData, PrivateKey privateKey) throws CertificateException
    {
        // With a private key present, the digest and signature OIDs and parameters come from the
        // key, not from these fields. The version stays 1, because the identifier is built from
        // issuer and serial.
        this.cert = null; 
        this.privateKey = privateKey;
        this.signaturePresent = false;
        this.digestOid = null;
        this.digestParam = null;
        this.signatureOid = null;
        this.signatureParam = null;
        this.version = 1; 

        // This is an initial flag value. It is not checked anywhere in this class.
        this.verificationStatus = 1; 
        this.cert = new Certificate(certificateData);
    }

    /**
    Generates new signer info.
    
    @param signerInfo {@link byte[]} with DER encoded signer info data.
    @throws DsDataCorruptedException if parsing fails
    */
    public SignerInfo(byte[] signerInfo) throws DsDataCorruptedException
    {
        // This parsed form has no private key, so the algorithm getters fall back to the parsed
        // OIDs and parameters, and ensureSigned never re-signs because signaturePresent is true.
        this.cert = null; this.privateKey = null;
        this.signaturePresent = true;
        this.digestOid = null;
        this.signatureOid = null;
        this.version = 1; 
        this.verificationStatus = 1;
        try {
        this.sid = Ddec.DerGetElementBuf(signerInfo, "Six");
        } catch (DdecException e)
        {
        	throw new DsDataCorruptedException();
        }
        // Subject key identifier [0] is stored as OCTET STRING
        if(this.sid[0] == (byte) -128)
        {
            this.sid[0] = 4;
            this.version = 3;
        }
        this.digestOid = newDerOid(signerInfo, "SixSD");
        // The digest and signature algorithm OIDs are required. Their parameters may be absent and
        // are then left null.
        if(this.digestOid == null) throw new DsDataCorruptedException();
        this.digestParam = newDerData(signerInfo, "SixSdx");
        try {
        this.encodedSignedAttrs = Ddec.DerGetElementBuf(signerInfo, "Sixse0"); 
        // The element is stored under the implicit [0] tag, so the first byte is rewritten to the
        // universal SET tag (49). The digest must cover the attributes encoded as a SET, and
        // getSignedAttributes returns this buffer unchanged because it is not null.
        this.encodedSignedAttrs[0] = 49; // SET
        Ddec.DerSearchRec pSearch = Ddec.DerFindFirstElement(this.encodedSignedAttrs, "U");
        while(pSearch!=null)
            {
                // Each attribute is copied out of the shared buffer, so the list does not alias
                // encodedSignedAttrs.
                this.signedAttrs.add(pSearch.der.Copy(pSearch.size));
                pSearch = Ddec.DerFindNextElement(pSearch);
            }
        }catch (DdecException e) {}
        this.signatureOid = newDerOid(signerInfo, "Sixsoe0SD");
        if(this.signatureOid == null) throw new DsDataCorruptedException(); 
        this.signatureParam = newDerData(signerInfo, "Sixsoe0Sdx");
        try {
        this.signature = Ddec.DerGetElementBuf(signerInfo, "Sixsoe0sQ");
        } catch (DdecException e)
        {
        	throw new DsDataCorruptedException();
        }
        // Unsigned attributes are optional. The loop simply ends when none are found.
        for (Ddec.DerSearchRec pSearch=Ddec.DerFindFirstElement(signerInfo, "Sixsoe0sqE1"); pSearch!=null; pSearch = Ddec.DerFindNextElement(pSearch))
            this.unsignedAttrs.add(pSearch.der.Copy(pSearch.size));
    }

    /**
    Adds signed attribute info about signer.
    Can be used only before signing.
     * 
     * @param oid {@link String} Attribute oid. 
     * @param data {@link byte[]} Attribute data encoded in DER format.
     * @param size  {@link Integer}  Attribute data size. 
     * @throws DsInvalidOperationException
     * @throws DsInvalidParamException 
    */
    public final void addSignedAttribute(String oid, byte[] data, int size) throws DsInvalidOperationException, DsInvalidParamException
    {
     byte contentTypeOid[] = new byte[]{0x06, 0x09, 0x2A,(byte) 0x86,0x48,(byte) 0x86,(byte) 0xF7, 0x0D,0x01,0x09,0x03}; // PKCS9_CONTENT_TYPE
     byte messageDigestOid[] = new byte[]{0x06, 0x09, 0x2A,(byte) 0x86,0x48,(byte) 0x86,(byte) 0xF7, 0x0D,0x01,0x09,0x04}; // PKCS9_MESSAGE_DIGEST

        // Do nothing if signature is present
        if(this.signaturePresent)
            throw new DsInvalidOperationException();

        // Encode oid
        byte encoded_oid[] = Ddec.DerEncodeOid(oid);
        if(encoded_oid == null)
            throw new DsInvalidParamException();

        // Only content type and message digest replace an existing entry. Any other OID is
        // appended, even if it is a duplicate.
        int insertAt = -1; // Position where we should put encoded attribute
        // If new attribute oid is content type or message digest
        // and it is already present
        // replace old content type or message digest
       if(new Pointer(encoded_oid).CompareTo(contentTypeOid) ||
            new Pointer(encoded_oid).CompareTo(messageDigestOid))
        {
            for(int i=0; i<this.signedAttrs.size();i++)
            {
               byte[] el = this.signedAttrs.get(i);
                byte oid_dec[] = null;
                try {
                oid_dec = Ddec.DerGetElementBuf(el, "Sd");
                } catch (DdecException e) {};
                if(new Pointer(encoded_oid).CompareTo(oid_dec))
                     {
                        insertAt = i;
                        break;
                     }
            }
        }

        // Encode new attribute value
        DerEncoder encoder = new DerEncoder();
        encoder.SeqBegin(); // Attributes
        encoder.addObject(encoded_oid, encoded_oid.length);
        encoder.SetBegin();
        encoder.addObject(data,size);
        encoder.SetEnd();
        encoder.SeqEnd();

        // The new attribute goes at the old attribute's position, so the order of the other
        // attributes is kept.
        if (insertAt<0) signedAttrs.add(encoder.getEncoded());
        else signedAttrs.set(insertAt, encoder.getEncoded());
        encodedSignedAttrs = null; // Rebuild cached encoding on next use
    }

    /**
	Adds unsigned attribute info about signer.
	*
	@param oid, data, size  Attribute oid and attribute data encoded in DER format.
	*/
	public final void addUnsignedAttribute(String oid, byte[] data, int size)
	{
	    DerEncoder encoder = new DerEncoder();
        encoder.SeqBegin(); //Attributes
        encoder.addOid(oid);
        encoder.SetBegin();
        encoder.addObject(data, size);
        encoder.SetEnd();
        encoder.SeqEnd();
        this.unsignedAttrs.add(encoder.getEncoded());
    }
/**
	Adds, sets or deletes unsigned attribute info about signer.
	*
	@param oid  Attribute oid.
	@param data, size  Attribute value in DER format.
	If Data is null, then attribute will be deleted (if it is present.
	*/
 public final void setUnsignedAttribute(String oid, byte[] data, int size) throws DsInvalidParamException
 {
 byte[] encoded_oid = Ddec.DerEncodeOid(oid);
        if(encoded_oid == null)
            throw new DsInvalidParamException();

        // Find attribute with the same oid
        int attrIndex = -1;
        for(int i=0; i<this.unsignedAttrs.size(); i++)
            {
                byte[] attrOid = null;
                try {
                 attrOid = Ddec.DerGetElementBuf(this.unsignedAttrs.get(i), "Sd");
                 } catch (DdecException e) {};
                if(new Pointer(encoded_oid).CompareTo(attrOid))
                    {
                        attrIndex = i;
                        break;
                    }
            }

        // Delete old attribute
        if(attrIndex >=0) unsignedAttrs.remove(attrIndex);

        // Add new
        if(data!=null)
            this.addUnsignedAttribute(oid, data, size);
}
    /**
    Get current certificate.
     * 
     * @return {@link Certificate} associated with signer. 
    */
    public final Certificate getCertificate()
    {
        return this.cert;
    }

    /**
    Check if signed attribute with given oid is present.
     * 
     * @param oid {@link String} Attributes oid.
     * @return true if attribute is present and false otherwise.
     * @throws DsInvalidParamException if oid is invalid
    */
    public final boolean isSignedAttributePresent(String oid) throws DsInvalidParamException
    {
        try
        {
            this.getSignedAttribute(oid);
            return true;
        }
        catch(DsDataNotFoundException e)
        {
            return false;
        }
    }

    /**
    Get signed attribute
     * 
     * @param oid {@link String} Attribute oid.

     * @return  {@link byte[]} Encoded attribute data.
     * @throws DsDataNotFoundException if attribute was not found
     * @throws DsInvalidParamException if oid is invalid
    */
    public final byte[] getSignedAttribute(String oid) throws DsDataNotFoundException, DsInvalidParamException
    {
        return this.getEncodedAttribute(this.signedAttrs, oid);
    }

    /**
    Check if unsigned attribute with given oid is present.
     * 
     * @param oid {@link String} Attributes oid.
     * @return true if attribute is present and false otherwise.
     * @throws DsInvalidParamException if oid is invalid
    */
    public final boolean isUnsignedAttributePresent(String oid) throws DsInvalidParamException
    {
        try
        {
            this.getUnsignedAttribute(oid);
            return true;
        }
        catch(DsDataNotFoundException e)
        {
            return false;
        }
    }

    /**
    Get unsigned attribute
     * 
     * @param oid {@link String} Attribute oid.
     * @return  {@link byte[]} Encoded attribute data.
     * @throws DsDataNotFoundException if attribute was not found
     * @throws DsInvalidParamException if oid is invalid
    */
    public final byte[] getUnsignedAttribute(String oid) throws DsDataNotFoundException, DsInvalidParamException
    {
        return this.getEncodedAttribute(this.unsignedAttrs, oid);
    }

    /**
    Performs signature on signer info data.
     * @throws DsException if signature failed
    */
    public final void ensureSigned() throws DsException
    {
	if(!signaturePresent)
	{
   		// Only the DER SET of signed attributes is signed, not the content. If no signed
   		// attributes were added, getSignedAttributes throws DsDataNotFoundException and nothing is
   		// signed.
   		byte[] signedAttributes = getSignedAttributes();
		privateKey.signatureUpdate(signedAttributes);
		this.signature = privateKey.signatureGet();
		// After this, addSignedAttribute refuses changes, so the signed bytes cannot drift from
		// the signature.
		signaturePresent = true;
	}
    }

    /**
    Encode signer info using DER
     * 
     * @return  {@link byte[]} Encoded signer info.
     * @throws DsException if signature failed
    */
    public final byte[] getEncoded() throws DsException
    {
        // Signing comes first, so the signature octets below are never null for a key-backed
        // signer.
        ensureSigned(); // Sign signer info if needed
        DerEncoder der = new DerEncoder();
        der.SeqBegin(); // 0 SignerInfo
            {
            der.addInteger(getVersion());

            // Add SignerIdentifier field
            byte[] signerId = this.getSignerIdentifier();
            // An identifier that starts with SEQUENCE (48) is issuer and serial and is written as
            // is. Otherwise it is an OCTET STRING: its two header bytes are dropped and the value
            // is re-tagged as implicit [0]. Dropping two bytes assumes a short-form length, so
            // values under 128 bytes.
            if(signerId[0] == 48) 
			{
                der.addObject(signerId);
            }
			else
			{
                byte[] v = new byte[signerId.length-2];
                System.arraycopy(signerId, 2, v, 0, v.length);
                der.addSpecific((byte) -128, v);
            }

            der.SeqBegin(); // 1 DigestAlgorithm
                {
                der.addOid(this.getDigestOid());
                der.addDerParams(this.getDigestParams());
                }
                der.SeqEnd();
           			
			// Add optional signed attributes
            byte[] signed_attrs = this.hasSignedAttributes() ? this.getSignedAttributes() : null;
            if(signed_attrs != null)
                {
                // Signed attributes are re-tagged as implicit [0] inside SignerInfo. A signer
                // with no signed attributes omits this field.
                der.addObjectImplicit((byte) -96, signed_attrs);
                }

			// SignatureAlgorithm
			der.SeqBegin(); 	
				der.addOid(this.getSignatureOid());
				der.addDerParams(this.getSignatureParams());
			der.SeqEnd();
            der.addOctets(this.signature);	

			// Unsigned attributes
			if(!unsignedAttrs.isEmpty())
            {
				// The unsigned attributes are wrapped in implicit [1] and written in the order
				// they were added. The [1] element is left out when the list is empty.
				der.SpecificBegin((byte) -95);
				for(byte[] attr: unsignedAttrs)
					der.addObject(attr);
                der.SpecificEnd();
            }

            }
            der.SeqEnd(); // 0 SignerInfo

        return der.getEncoded();
    }

    /**
	 * Get owner certificate verification status flags.
	 * @return flags  {@link Integer}
	 */
	public final int getVerificationStatus()
	{
		return verificationStatus;
	}

    /**
	Check if signature is present.
	@return  true  if signature is present and false otherwise.
	*/
    public final boolean hasSignature()
    {
    	return this.signaturePresent;
	}

    /**
    Returns signer info version.
    */
    public final int getVersion()
    {
        return version;
    }

    /**
	Check if signer had signed attributes.
	@return  true  if signer has signed attributes and false otherwise.
	*/
	public final boolean hasSignedAttributes()
	{
		return !signedAttrs.isEmpty();
	}

    /**
    Set certificate data.
     * 
     * @param data {@link byte[]} Certificate data encoded in DER.
     * @throws CertificateException if data is invalid
     * @see Certificate
    */
    public final void setCertificateData(byte[] data) throws CertificateException
    {
        cert = new Certificate(data);
    }

    /**
    Returns digest algorithm oid.
     * @return  {@link String} Digest algorithm oid.
    */
    public final String getDigestOid()
    {
        // Check if priv key version
        if(privateKey != null) return privateKey.getDigestOid();
        else return digestOid;
    }
   
    /**
    Returns digest algorithm params.
     * @return  {@link byte[]} Digest algorithm params encoded by DER rules.
 */
    public final byte[] getDigestParams()
    {
        // Check if priv key version
        if(this.privateKey != null) return privateKey.getDigestParams();
        else return this.digestParam;
    }

    /**
    Returns signature algorithm oid
     * @return  {@link String} Signature algorithm oid.
    */
    public final String getSignatureOid()
    {
        // Check if priv key version
        if(privateKey != null) return privateKey.getSignatureOid();
        else return signatureOid;
    }
    /**
    Returns signature algorithm params.
     * @return  {@link byte[]} Signature algorithm params encoded by DER rules.
    */
    public final byte[] getSignatureParams()
    {
        // Check if priv key version
        if(privateKey != null) return privateKey.getSignatureParams();
        else return signatureParam;
    }
    /**
    Returns signature.
     * 
     * @return {@link byte[]} Signature encoded by DER rules.
    */
    public final byte[] getSignature() throws DsInvalidOperationException
    {
   	if(!signaturePresent)
		throw new DsInvalidOperationException();
		
   	return signature;
	}

	/**
	Returns signed attributes.
	@return  {@link byte[]} Signed attributes encoded by DER rules.
	*/
	public final byte[] getSignedAttributes() throws DsDataNotFoundException
	{
		if(signedAttrs.isEmpty())
			throw new DsDataNotFoundException();
	
		// The encoding is cached on first use. addSignedAttribute clears the cache, so attributes
		// added after this call but before signing are included in the signed bytes.
		if(encodedSignedAttrs == null) // Lazy attributes encoding
		{
			// Encode optional signed adds
			DerEncoder encoder = new DerEncoder();
			encoder.SetBegin(); // SignedAttributes
			for(byte[] attr: signedAttrs)
				encoder.addObject(attr);
			encoder.SetEnd(); // SignedAttributes
			encodedSignedAttrs = encoder.getEncoded();
		}
		return encodedSignedAttrs;
    }

    /**
    Returns signer identifier.
     * 
     * @return  {@link byte} Signer identifier encoded by DER rules.
        @throws CertificateException if certificate has invalid data  
        @throws DsInvalidOperationException if no certificate provided     
    */
    public final byte[] getSignerIdentifier() throws DsInvalidOperationException, CertificateException
    {
        // The identifier is built from the certificate on first use. A parsed identifier (sid
        // already set) is kept even if setCertificateData is called later.
        if(this.sid == null) // Lazy encoding of signer identifier
        {
        if(this.cert == null)
                throw new DsInvalidOperationException();

        // Create signer identifier
        DerEncoder der = new DerEncoder();
        der.SeqBegin(); // SignerIdentifier
        der.addObject(this.cert.getIssuerDN());
        der.addObject(this.cert.getSerial());
        der.SeqEnd(); // SignerIdentifier
        this.sid = der.getEncoded();
        }

        return sid;
    }

    // Reads DER oid at given path. Returns null if it is missing.
    String newDerOid(byte[] der, String path)
    {
        try {
            return Ddec.DerGetElementOid(der, path);
        } catch (DdecException e) {
            return null;
        }
    }

    // Reads DER data at given path. Returns null if it is missing.
    byte[] newDerData(byte[] der, String path)
    {
        try {
            return Ddec.DerGetElementBuf(der, path);
        } catch (DdecException e) {
            return null;
        }
    }

    /**
     * Find specific kind of attribute
     * 
     * @param list  List of DER-encoded attributes.
     * @param oid  {@link String} oid of attribute to find.
     * @return {@link byte[]} The found Encoded attribute.
     * @throws DsInvalidParamException if oid is invalid
     * @throws DsDataNotFoundException if attribute was not found
     */
    byte[] getEncodedAttribute(ArrayList<byte[]> list, String oid) throws DsInvalidParamException, DsDataNotFoundException
    {
        byte[] encoded_oid = Ddec.DerEncodeOid(oid);
        if(encoded_oid == null)
            throw new DsInvalidParamException();

        for(byte[] s:list)
        {
        	byte[] oid_dec=null;
            try {
                oid_dec = Ddec.DerGetElementBuf(s, "Sd");
                } catch (DdecException e) { continue; }
            // The first entry with a matching OID is used. If its values cannot be read, the
            // search continues with later entries.
            if(new Pointer(encoded_oid).CompareTo(oid_dec))
            {
                try {
                	// The result is the content of the attribute's value SET, not the whole
                	// attribute.
                	return Ddec.DerGetElementBuf(s, "SdUx");
	    			} catch (DdecException e) { }
            }
	    }
        throw new DsDataNotFoundException();
    }

    public int verificationStatus;
    int version;
	boolean signaturePresent;
    String digestOid;

    public PrivateKey privateKey = null;
	
	byte[] sid, digestParam, signature, encodedSignedAttrs;

    String signatureOid;

    byte[] signatureParam;
    // Certificate 
    Certificate cert = null;
    
    // Attributes
    ArrayList<byte[]> signedAttrs = new ArrayList<byte[]>(), unsignedAttrs = new ArrayList<byte[]>();
}
