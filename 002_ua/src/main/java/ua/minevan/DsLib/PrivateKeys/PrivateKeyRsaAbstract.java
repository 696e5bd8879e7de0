/*
 * Supplies default RSA algorithm identifiers for private keys: SHA-1 as the digest,
 * sha1WithRSAEncryption as the combined signature OID and an encoded NULL as its parameters, while
 * getSignatureOid returns rsaEncryption in every case. setDigestAlg changes the digest and
 * combined OIDs together.
 */
package ua.minevan.DsLib.PrivateKeys;

import ua.minevan.DsLib.DsAlgorithmException;
import ua.minevan.DsLib.DsException;

public class PrivateKeyRsaAbstract extends PrivateKey {
    protected String digestOid = "1.3.14.3.2.26";
    protected String digestWithSignOid = "1.2.840.113549.1.1.5";
    /**
     * {5, 0} is the DER encoding of NULL, the parameter value used with these RSA signature OIDs.
     */
    protected byte[] digestWithSignParams = { 5, 0 };

    @Override
    public String getDigestOid(){
        return digestOid;
    }

    @Override
    public String getSignatureOid(){
        return "1.2.840.113549.1.1.1";
    }

    @Override
    public String getHashWithSignOid() {
        return digestWithSignOid;
    }

    @Override
    public byte[] getHashWithSignParams() {
        return digestWithSignParams;
    }

    @Override
    public void setDigestAlg(String digestOid, byte[] digestParams) throws DsException {
        String digestWithSignOid;
        // Maps each SHA-1 or SHA-2 digest OID to its matching RSA PKCS#1 signature OID, so SHA-256
        // gives 1.2.840.113549.1.1.11. Any other OID throws before a field is assigned, which
        // leaves the current algorithms intact.
        if (digestOid.equals("1.3.14.3.2.26"))
            digestWithSignOid = "1.2.840.113549.1.1.5";
        else if(digestOid.equals("2.16.840.1.101.3.4.2.1"))
            digestWithSignOid = "1.2.840.113549.1.1.11";
        else if(digestOid.equals("2.16.840.1.101.3.4.2.2"))
            digestWithSignOid = "1.2.840.113549.1.1.12";
        else if(digestOid.equals("2.16.840.1.101.3.4.2.3"))
            digestWithSignOid = "1.2.840.113549.1.1.13";
        else if(digestOid.equals("2.16.840.1.101.3.4.2.4"))
            digestWithSignOid = "1.2.840.113549.1.1.14";
        else
            throw new DsAlgorithmException();
        this.digestOid = digestOid;
        this.digestWithSignOid = digestWithSignOid;
        this.digestWithSignParams = new byte[]{ 5, 0 };
    }
}
