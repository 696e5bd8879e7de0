/*
 * Wraps AvCmsSigner and AvCmsVerifier. Signing registers each certificate with its key, always
 * attaches certificates and signing time, then feeds the data and returns the encoding.
 * Verification returns the certificate of each signer the verifier reports.
 */
package ua.minevan;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.Certificate;

import sun.security.pkcs.ParsingException;
import sun.security.pkcs.SignerInfo;

public class AvSignCMS {
    /**
     * chain and skeys pair by index. A shorter skeys array throws ArrayIndexOutOfBoundsException,
     * and extra keys are ignored. All signers are added before update, so they sign the same data.
     */
    public byte[] SignData(byte[] data,
                           Certificate[] chain, //certs array
                              PrivateKey[] skeys,
                              boolean attachData) 
        throws java.io.IOException, InvalidKeyException, NoSuchAlgorithmException,
        SignatureException	
    {
        AvCmsSigner signer = new AvCmsSigner();
        //attach certs and time
        signer.attachCerts = true;
        signer.attachTime = true;
        signer.attachData = attachData;

        for (int i = 0; i < chain.length; i++) {
            signer.addSigner(chain[i], skeys[i]);
        }
        signer.update(data);
        return signer.getEncoded();
    }

    public Certificate[] VerifyData(byte[] data,
                              byte[] sign,
                              Certificate[] addcerts)
            throws ParsingException, NoSuchAlgorithmException, IOException {
        AvCmsVerifier v = new AvCmsVerifier(data);
        v.setAdditionalCertificates(addcerts);
        // With a null sign, only the constructor data reaches the verifier. A null verify result
        // is passed on as null.
        if (sign != null) v.update(sign);
        SignerInfo[] siArr = v.verify();
        if (siArr == null) return null;
        Certificate[] cr = new Certificate[siArr.length];
        for (int i=0; i<siArr.length; i++) {
            cr[i] = v.getCertificate(siArr[i]);
        }
        return cr;
    }
}
