/*
 * Checks DsLib's OCSP, time-stamp and PKCS#10 requests against BouncyCastle. OCSP and time-stamp
 * requests encoded by DsLib are parsed and answered by BouncyCastle responders signed with the RSA
 * test key, and DsLib's response classes must match those answers to the requests and document.
 * PKCS#10 requests are checked field by field through Ddec paths and by verifying their
 * signatures.
 */
package ua.minevan.DsLib;

import static org.junit.Assert.*;
import static ua.minevan.DsLib.TestKeys.*;

import java.math.BigInteger;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.junit.Test;

import ua.minevan.DsLib.Algorithms.MessageVerifierAlg;
import ua.minevan.DsLib.PrivateKeys.PrivateKey;
import ua.minevan.DsLib.Utils.Ddec;

/** OCSP and time-stamp requests answered by BouncyCastle, PKCS#10 requests checked with their key. */
public class RequestsTest {

    @Test
    public void ocspRequestCertIdIsReadBackFromAResponse() throws Exception {
        // A SHA-1 (1.3.14.3.2.26) CertID for RSA_CERT, which is self-signed and so is also its own
        // issuer.
        OcspRequest request = new OcspRequest("1.3.14.3.2.26", ALGS, RSA_CERT, RSA_CERT);
        byte[] der = request.getEncoded();
        // The serial read out of the encoded request must be the certificate's serial.
        assertArrayEquals(RSA_CERT.getSerial(), Ddec.DerGetElementBuf(der, "SSoe0oe1SSSsqqi"));

        // a responder that knows the certificate, and one that does not
        BasicOCSPRespBuilder basic = new BasicOCSPRespBuilder(new RespID(new X500Name("CN=OCSP")));
        // The response entry is built from BouncyCastle's parse of the request's own CertID, so a
        // match shows DsLib reads back the same hash and serial it wrote.
        basic.addResponse(new OCSPReq(der).getRequestList()[0].getCertID(), CertificateStatus.GOOD);
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(jcaRsaKey());
        byte[] response = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
                basic.build(signer, null, new Date())).getEncoded();
        assertEquals(OcspResponse.OCS_OK, (int) new OcspResponse(response).getCerificateStatus(request).first);
        OcspRequest other = new OcspRequest("1.3.14.3.2.26", ALGS, DSTU_CERT, DSTU_CERT);
        // A request for DSTU_CERT has a CertID absent from the response, which must give
        // OCS_NOTINRESP and not an error.
        assertEquals(OcspResponse.OCS_NOTINRESP, (int) new OcspResponse(response).getCerificateStatus(other).first);
        byte[] refused = new OCSPRespBuilder().build(OCSPRespBuilder.TRY_LATER, null).getEncoded();
        assertArrayEquals(refused, new OcspResponse(refused).getEncoded());     // a status with no body
        // BouncyCastle confirms the CertID's issuer name and key hashes belong to RSA_CERT.
        assertTrue(new OCSPReq(der).getRequestList()[0].getCertID()
                .matchesIssuer(new X509CertificateHolder(RSA_CERT.getEncoded()), new JcaDigestCalculatorProviderBuilder().build()));
    }

    @Test
    public void timeStampResponseMatchesItsRequestAndDocument() throws Exception {
        // The message imprint uses SHA-256 (2.16.840.1.101.3.4.2.1); the null argument stands
        // where no further digest option is given.
        TimeStampRequest request = new TimeStampRequest("2.16.840.1.101.3.4.2.1", null, ALGS);
        request.setNonce(new byte[]{0x12, 0x34});
        // Asks the TSA to put its certificate in the token, which the generator gets from
        // addCertificates below.
        request.reqCertificate(true);
        request.update(CmsTest.TEXT);
        byte[] der = request.getEncoded();

        // The TSA certificate carries key usage 0xC0 and the id-kp-timeStamping extended key
        // usage, which BouncyCastle's token generator requires of a signer.
        Certificate tsaCert = selfSigned(RSA, (byte) 0xC0, "1.3.6.1.5.5.7.3.8");
        TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder()
                .build("SHA256withRSA", jcaRsaKey(), x509(tsaCert)),
                new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(TSPAlgorithms.SHA256)),
                new ASN1ObjectIdentifier("1.2.804.2.1.1.1.2.3.1"));
        tokens.addCertificates(new JcaCertStore(Collections.singletonList(x509(tsaCert))));
        // The generator reads DsLib's encoding of the request; 10 becomes the token's serial
        // number.
        byte[] answer = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED)
                .generate(new org.bouncycastle.tsp.TimeStampRequest(der), BigInteger.TEN, new Date()).getEncoded();

        TimeStampResponse response = new TimeStampResponse(answer);
        assertEquals(0, response.getStatus());
        // compareWithRequest matches imprint and nonce of the response against the request that
        // produced it.
        assertTrue(response.compareWithRequest(der));
        assertEquals("1.2.804.2.1.1.1.2.3.1", response.getPolicy());
        // Pass 0 hashes the stamped document and must match; pass 1 hashes another text and must
        // not. compareWithDocBegin opens each pass, so one response can be compared several times.
        for (int changed = 0; changed < 2; changed++) {
            response.compareWithDocBegin(null, ALGS);
            response.compareWithDocUpdate(changed == 0 ? CmsTest.TEXT : "другий документ".getBytes());
            assertEquals(changed == 0, response.compareWithDocFinal());
        }
        CmsAdvanced token = new CmsAdvanced(response.getCms(), ALGS);
        // The token's content type is id-ct-TSTInfo, not plain data; set before verifyBegin.
        token.setContentType("1.2.840.113549.1.9.16.1.4");
        token.verifyBegin(null);
        token.verifyAll();
        // Signer status 0 is checked here rather than the verifyAll result.
        assertEquals(0, token.getSigner(0).getVerificationStatus());
    }

    @Test
    public void pkcs10RequestVerifiesWithItsOwnKey() throws Exception {
        for (PrivateKey key : new PrivateKey[]{RSA, DSTU}) {
            Pkcs10Request request = new Pkcs10Request(key);
            request.addSubjectName("CN", "Запит");
            // 0x80 sets only the first key-usage bit, digitalSignature.
            request.addExtensionKu((byte) 0x80);
            byte[] der = request.getEncoded();
            Certificate holder = key == RSA ? RSA_CERT : DSTU_CERT;
            // The key info in the request must equal the certificate's, which proves both came
            // from the same private key.
            assertArrayEquals(holder.getPublicKeyInfo(), Ddec.DerGetElementBuf(der, "SSisx"));
            // Verifies by hand: the algorithm comes from the request's signature algorithm field,
            // the signed data is the request info, and the signature is the final element.
            MessageVerifierAlg verifier = ALGS.getVerifierAlg(null, null, Ddec.DerGetElementOid(der, "SsSD"), null, holder);
            verifier.update(Ddec.DerGetElementBuf(der, "Ss"));
            assertTrue(verifier.verify(Ddec.DerGetElementBuf(der, "SssG")));
        }
        // BouncyCastle must also accept the signature of a request with no subject or extensions.
        byte[] rsa = new Pkcs10Request(RSA).getEncoded();
        assertTrue(new org.bouncycastle.pkcs.PKCS10CertificationRequest(rsa).isSignatureValid(
                new org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder()
                        .build(new X509CertificateHolder(RSA_CERT.getEncoded()))));
    }
}
