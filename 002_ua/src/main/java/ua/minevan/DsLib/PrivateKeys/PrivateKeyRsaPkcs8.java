/*
 * Wraps an RSA private key, either parsed from PKCS#8 bytes or freshly generated, and offers
 * hashing, signing and session-key decryption through the JCA. Digesting and signing are
 * incremental: repeated update calls feed data, and the matching get call returns the result and
 * clears the initialized flag so the next update starts a new run. The public key info is built
 * once at construction and handed out as copies, while algorithm OIDs and parameters come from the
 * parent class.
 */
package ua.minevan.DsLib.PrivateKeys;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

import ua.minevan.DsLib.Algorithms.CryptoAlgorithmFactory;
import ua.minevan.DsLib.Algorithms.InternationalAlgFactory;
import ua.minevan.DsLib.Algorithms.MessageDigestAlg;
import ua.minevan.DsLib.DsAlgorithmException;
import ua.minevan.DsLib.DsException;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DerEncoder;

public class PrivateKeyRsaPkcs8 extends PrivateKeyRsaAbstract {

    private java.security.PrivateKey privKey;
    private Signature sg;
    /**
     * Holds the DER public key info for the matching public key, either built from the PKCS#8 data
     * or taken from the generated pair.
     */
    private byte[] publicInfo;
    protected static CryptoAlgorithmFactory algs = new InternationalAlgFactory();
    protected MessageDigestAlg digestAlg;
    protected boolean digestInitialized = false;
    protected boolean signatureInitialized = false;
    
    
    /**
     * A non-null encData is parsed as PKCS#8; otherwise a new key pair of keySize bits is
     * generated.
     */
    public PrivateKeyRsaPkcs8(byte[] encData, String nativeData, int keySize, byte[] salt) throws DsException {               
        
        if (encData != null) {
            try {
                PKCS8EncodedKeySpec pkSpec = new PKCS8EncodedKeySpec(encData);
                KeyFactory kf = KeyFactory.getInstance("RSA");
                privKey = kf.generatePrivate(pkSpec);
                publicInfo = rsaP8toPublic(encData);
            } catch (GeneralSecurityException e) {
                throw new DsAlgorithmException("RSA", e);
            }
        } else {
            try {
                KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
                kpg.initialize(keySize);
                KeyPair keyPair = kpg.genKeyPair();
                privKey = keyPair.getPrivate();
                publicInfo = keyPair.getPublic().getEncoded();
            } catch (NoSuchAlgorithmException ex) {
                throw new DsAlgorithmException("RSA-"+Integer.toString(keySize), ex);
            }
        }
    }
    
    /**
     * Builds SEQUENCE { SEQUENCE { signature OID, parameters }, BIT STRING { SEQUENCE { two
     * elements copied from the PKCS#8 buffer } } } and returns its DER bytes.
     */
    private byte[] rsaP8toPublic(byte[] p8) {
        DerEncoder e = new DerEncoder();
        e.SeqBegin();
            e.SeqBegin();
            e.addOid(getSignatureOid());
            e.addObject(getSignatureParams());
            e.SeqEnd();
            e.BitstringBegin();
                e.SeqBegin();
                e.addObject(Ddec.TryGetElementBuf(p8, "SisQSii"));
                e.addObject(Ddec.TryGetElementBuf(p8, "SisQSiii"));
                e.SeqEnd();
            e.BitstringEnd();
        e.SeqEnd();
        return e.getEncoded();
    }

    @Override
    protected void finalize() throws Throwable {
        if (privKey != null)
            cleanup();
        super.finalize();
    }
    
    @Override
    public PrivateKey clone() {
        try {
            // Copies by re-encoding and re-parsing, so the clone gets its own key object and
            // freshly derived public info; a parse failure yields null instead of an exception.
            return new PrivateKeyRsaPkcs8(getEncoded(), null, 0, null);
        } catch (DsException e) {
            return null;
        }
    }
    
    @Override
    public void cleanup() {
        if (privKey != null)
            privKey = null;
    }
    
    @Override
    public byte[] getEncoded() {
        // This requires that cleanup has not run, since cleanup drops privKey.
        return privKey.getEncoded();
    }
    
    @Override
    public byte[] getPublicKeyInfo() {
        // Returns a copy so callers cannot change the stored bytes.
        return publicInfo.clone();
    }
    
    @Override
    public void digestUpdate(byte[] data) {
        // The digest object is created lazily on the first update after construction or after
        // digestGet, so each digestGet closes one hash run.
        if (digestInitialized == false) {
            digestAlg = algs.getDigestAlg(getDigestOid(), getDigestParams(), null);
            digestInitialized = true;
        }
        
        digestAlg.update(data);
    }
    @Override
    public byte[] digestGet() {
        digestInitialized = false;
        return digestAlg.getDigest();
    }
    
    @Override
    public void signatureUpdate(byte[] data) {
        if (signatureInitialized == false) {
            try {
                String signatureAlg = null;
                String digestOid = getDigestOid();

                // Maps the digest OID to a JCA algorithm name; for example,
                // "2.16.840.1.101.3.4.2.1" selects "SHA256withRSA". An OID not listed here leaves
                // the name null and raises IllegalArgumentException.
                if (digestOid.equals("1.3.14.3.2.26")) signatureAlg = "SHA1withRSA";
                if (digestOid.equals("2.16.840.1.101.3.4.2.1")) signatureAlg = "SHA256withRSA";
                if (digestOid.equals("2.16.840.1.101.3.4.2.2")) signatureAlg = "SHA384withRSA";
                if (digestOid.equals("2.16.840.1.101.3.4.2.3")) signatureAlg = "SHA512withRSA";
                if (digestOid.equals("2.16.840.1.101.3.4.2.4")) signatureAlg = "SHA224withRSA";
                if (digestOid.equals("1.2.840.113549.2.5")) signatureAlg = "MD5withRSA";

                if (signatureAlg == null)
                    throw new IllegalArgumentException(new DsAlgorithmException("Unknown RSA digest"));

                sg = Signature.getInstance(signatureAlg);
                sg.initSign(privKey);
                
                signatureInitialized = true;
            } catch (GeneralSecurityException e) {
                // A setup failure leaves signatureInitialized false, so signatureGet returns null
                // and the next update tries setup again.
                return;
            }
        }

        try {
            sg.update(data);
        } catch (SignatureException e) {
            // Clearing the flag makes signatureGet return null, and a later update starts a new
            // signature instead of continuing this one.
            signatureInitialized = false;    
        }
    }

    @Override
    public byte[] signatureGet() {
        if (signatureInitialized == false)
            return null;
        // The flag is reset before signing, so even a failed sign leaves the next update to begin
        // a new signature.
        signatureInitialized = false;

        try {
            return sg.sign();
        } catch (SignatureException e) {
            return null;
        }   
    }

    @Override
    public byte[] decryptSessionKey(String encryptionOid, byte[] encParameters, byte[] keyBuf, String ukm, byte[] eksk, byte[] eeksk) throws DsException {
        // Only the rsaEncryption OID is accepted, and the key buffer is decrypted with PKCS#1 v1.5
        // padding.
        if (encryptionOid.equals("1.2.840.113549.1.1.1") == false)
            throw new DsAlgorithmException(encryptionOid);
        
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
            cipher.init(Cipher.DECRYPT_MODE, privKey);
            return cipher.doFinal(keyBuf);
        } catch (GeneralSecurityException e) {
            throw new DsAlgorithmException("", e);
        }
    }
}
