/*
 * Builds the DER encoding of an OCSP request for one certificate in the constructor; getEncoded
 * returns it. The hash named by digestOid is applied twice, once to the certificate's issuer name
 * and once to the issuer certificate's public key, and getDigest resets it between the two. An
 * unknown hash OID throws DsAlgorithmException before anything is encoded.
 */
package ua.minevan.DsLib;

import ua.minevan.DsLib.Algorithms.CryptoAlgorithmFactory;
import ua.minevan.DsLib.Algorithms.MessageDigestAlg;
import ua.minevan.DsLib.Utils.DerEncoder;

/**
 * OCSP request (RFC 6960) for the status of one certificate:
 * CertID = {hashAlgorithm, H(issuer DN), H(issuer public key), serialNumber}.
 */
public class OcspRequest {

    private byte[] encoded;

    public OcspRequest(String digestOid, CryptoAlgorithmFactory algs, Certificate cert, Certificate issuer)
            throws CertificateException, DsAlgorithmException
    {
        MessageDigestAlg digest = algs.getDigestAlg(digestOid, null, null);
        if (digest == null)
            throw new DsAlgorithmException(digestOid);

        DerEncoder e = new DerEncoder();
        e.SeqBegin();                   // OCSPRequest
        e.SeqBegin();                   // tbsRequest
        e.SeqBegin();                   // requestList
        e.SeqBegin();                   // Request
        e.SeqBegin();                   // reqCert CertID
        e.SeqBegin();
        e.addOid(digest.getOid());
        e.addDerParams(digest.getParams());
        e.SeqEnd();
        // The name comes from the checked certificate and the key from the issuer certificate, so
        // the caller must pass the matching issuer.
        digest.update(cert.getIssuerDN());
        e.addOctets(digest.getDigest());    // issuerNameHash
        digest.update(issuer.getPublicKey());
        e.addOctets(digest.getDigest());    // issuerKeyHash
        e.addObject(cert.getSerial());
        e.SeqEnd();
        e.SeqEnd();
        e.SeqEnd();
        e.SeqEnd();
        e.SeqEnd();
        encoded = e.getEncoded();
    }

    public byte[] getEncoded()
    {
        return encoded;
    }
}
