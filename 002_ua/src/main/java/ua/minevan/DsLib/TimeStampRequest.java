package ua.minevan.DsLib;

import ua.minevan.DsLib.Algorithms.CryptoAlgorithmFactory;
import ua.minevan.DsLib.Algorithms.MessageDigestAlg;
import ua.minevan.DsLib.Utils.DerEncoder;

/**
Generates CMS TimeStamp request to server.
For TS request and response definition
see RFC 3161.
*/
public class TimeStampRequest
{
    /**
    Decoding of TimeStamp request is not supported.
     * 
     * @param data {@link byte[]} TS request data in DER format.
     * @throws DsInvalidOperationException always.
     */
    public TimeStampRequest(byte data[]) throws DsInvalidOperationException
    {
    	throw new DsInvalidOperationException();
    }

	/**
	Creates new TimeStamp request.
	*
	@param [in] hash_oid  Hash algorithm oid which was used to calc hash.
	@param hash_params		[in]	DER encoded hash algorithm parameters.
	@param hash		[in]	Data hash.
	*/
	public TimeStampRequest(String hash_oid, byte[] hash_params, byte[] hash)
	{
		this.hashOid = hash_oid;
		// The hash parameters stay null when not given, and the AlgorithmIdentifier is then
		// written without parameters.
		if(hash_params != null)
			this.hashParams = hash_params;
		// There is no digest object here, so update throws and the supplied hash is used as is.
		this.hash = hash;
		this.reqCert = false;
		this.digestAlg = null;
	}

    /**
	Creates new TimeStamp request.
	*
	@param [in] hash_oid  Hash algorithm oid that must be used to calc hash.
    @param [in] hash_params  DER encoded hash algorithm params.
	@param [in] provider  Crypto algorithms provider.
    @throws DsAlgorithmException
	*/
	public TimeStampRequest(String hash_oid, byte[] hash_params, CryptoAlgorithmFactory provider) throws DsAlgorithmException
	{
		this.hashOid = hash_oid;
		if(hash_params != null)
			this.hashParams = hash_params;

		this.reqCert = false;

		// The hash is computed from data passed to update. The hash stays null until getEncoded
		// finalizes it.
		this.digestAlg = provider.getDigestAlg(hash_oid, hash_params, null);
	    if(digestAlg == null)
			throw new DsAlgorithmException();
	}

    /**
    Sets TS request policy oid.
    @param policy_oid [in]	Policy oid.
    */
    public final void setPolicy(String policy_oid)
    {
        this.policyOid = policy_oid;
    }

    /**
    Set TS request nonce.
     * 
     * @param nonceVal {@link byte[]} Nonce value.
    */
    public final void setNonce(byte[] nonceVal)
    {
        this.nonce = nonceVal;
    }

    /**
    Set flag that indicates whether server should return
    requested certificate or not.
    @param req_cert True if server should return
    requested certificate or False otherwise.
    */
    public final void reqCertificate(boolean req_cert)
    {
        this.reqCert = req_cert;
    }

    /**
	Updates TS request with data,
	that must be hashed using specified oid.
	Can be called repeatedly.
	*
	@param [in] data_to_hash	Arbitrary amount of data to hash. 
	@throws DsInvalidOperationException if hash algorithm is not set.
	*/
    public final void update(byte[] data_to_hash) throws DsInvalidOperationException
    {
        if(digestAlg == null)
            throw new DsInvalidOperationException();
        digestAlg.update(data_to_hash);
    }

    /**
	Encode complete TS request using DER.
	*
	@return @em byte[] Encoded TS request.
	*/
    public final byte[] getEncoded()
    {
        // The digest is finalized once. Later update calls throw, and repeated encoding reuses the
        // same hash.
        if(digestAlg != null)  // Finalize hash calculation if needed
            {
            hash = digestAlg.getDigest();
            digestAlg = null;
            }

        DerEncoder der = new DerEncoder();

        der.SeqBegin();  // TimeStampReq
            {
            der.addInteger(1);

            der.SeqBegin();	// MessageImprint
                {
                der.SeqBegin();
                    {
                    der.addOid(this.hashOid); // Hash algorithm
                    if(this.hashParams != null)
                        der.addObject(this.hashParams);//	hashAlgorithm
                    }
                    der.SeqEnd();
                der.addOctets(this.hash);
                }
                der.SeqEnd();

            // Any specified policy
            if(policyOid != null && !(policyOid.equals("")))
                der.addOid(policyOid); 

            // Any special nonce
            if(nonce != null)
            der.addBigintMSB(nonce); 

            // Return certificate flag
            if(reqCert) der.addBool(reqCert);
            }
            der.SeqEnd();  // TimeStampReq

        return der.getEncoded();
    }

    String policyOid;

    byte[] nonce;
    String hashOid;
    byte[] hashParams;
    byte[] hash;
    
    MessageDigestAlg digestAlg;

    boolean reqCert;
}
