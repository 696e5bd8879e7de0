/*
 * Drives the running program over HTTPS as a web page would, checking JSON bodies, status codes,
 * CORS headers and the text that /GetLastErrors reports. The class setup builds the token and the
 * key file and keeps their certificates in Base64. It then makes a client that trusts only the
 * bundled localhost.pfx store, and only after that starts the program. Every test shares that one
 * instance, its window and its error log. send and get build each request from the fixed base URL,
 * and get fails the test on any status other than 200.
 */
package ua.ELNEBEX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Date;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.CmsAdvanced;
import ua.minevan.DsLib.KeyStores.KeyStorePKCS12;
import ua.minevan.DsLib.PrivateKeys.PrivateKey;

// Through the running program: BITeWebCrypt.main starts the window and the HTTPS service on
// 127.0.0.1:14555 with the shipped devices.txt, naming the SoftHSM2 token (RSA, made by
// src/test/softhsm2/token.sh) and the DSTU 4145 key file target/keys/dstu.pfx (made here).
public class BITeWebCryptTest {

    /**
     * Set once in start; its TLS context trusts only the certificates of the program's own
     * localhost.pfx resource.
     */
    static HttpClient client;
    /**
     * Base64 of each certificate's DER, matched against the "crt" fields the service returns.
     */
    static String tokenCert, fileCert;

    @BeforeClass
    public static void start() throws Exception {
        // The script must exit with 0 or no test runs; inheritIO shows its output in the build
        // log.
        assertEquals(0, new ProcessBuilder("bash", "src/test/softhsm2/token.sh").inheritIO().start().waitFor());
        tokenCert = Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get("target/softhsm2/cert.der")));
        fileCert = Base64.getEncoder().encodeToString(makeDstuKeyFile("target/keys/dstu.pfx", "1111"));

        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(BITeWebCrypt.class.getResourceAsStream("/localhost.pfx"), "12345678".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(trust);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        client = HttpClient.newBuilder().sslContext(tls).build();
        // Started last, once the token, the key file and the client exist.
        BITeWebCrypt.main(new String[0]);
    }

    // A DSTU 4145 key in a PKCS#12 file made with the library, with a self-signed certificate
    static byte[] makeDstuKeyFile(String path, String password) throws Exception {
        // Slot 0 gets its password changed from the empty one, then a login, then a key generated
        // with the OID and 257 given here. The key then signs its own certificate. The TBS part
        // and the outer structure both carry the key's own signature OID.
        KeyStorePKCS12 ks = new KeyStorePKCS12(BIT_PKCS11Applet.algs);
        ks.changePassword(0, "", password);
        ks.login(0, password);
        PrivateKey key = ks.generatePrivateKey(0, "BIT test", false, "1.2.804.2.1.1.1.1.3.1.1", 257, null);
        AlgorithmIdentifier alg = new AlgorithmIdentifier(new ASN1ObjectIdentifier(key.getSignatureOid()));
        V3TBSCertificateGenerator gen = new V3TBSCertificateGenerator();
        gen.setSerialNumber(new ASN1Integer(1));
        gen.setSignature(alg);
        gen.setIssuer(new X500Name("CN=BIT test DSTU"));
        gen.setSubject(new X500Name("CN=BIT test DSTU"));
        gen.setStartDate(new Time(new Date()));
        // 365L keeps the product in long: 365 × 86,400,000 ms is 31,536,000,000, far past the int
        // range.
        gen.setEndDate(new Time(new Date(System.currentTimeMillis() + 365L * 86400000)));
        gen.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(key.getPublicKeyInfo()));
        gen.setExtensions(new Extensions(new Extension(Extension.keyUsage, true,
                new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation).getEncoded())));
        TBSCertificate tbs = gen.generateTBSCertificate();
        // The key signs the DER of the TBS part, and signatureGetAsRequest gives the value that
        // fills the BIT STRING.
        key.signatureUpdate(tbs.getEncoded());
        ASN1EncodableVector cert = new ASN1EncodableVector();
        cert.add(tbs);
        cert.add(alg);
        cert.add(new DERBitString(key.signatureGetAsRequest()));
        // A SEQUENCE of TBS, algorithm and signature, the X.509 certificate layout; the same bytes
        // are stored in slot 0 and returned.
        byte[] der = new DERSequence(cert).getEncoded();
        ks.setCertificate(0, key, new Certificate(der));
        new File(path).getParentFile().mkdirs();
        Files.write(Paths.get(path), ks.getEncoded(0));
        return der;
    }

    static HttpResponse<String> send(String method, String request) throws Exception {
        // Sends no body for any method and makes no status check here, so tests that expect 204,
        // 400 or 403 call send directly.
        return client.send(HttpRequest.newBuilder(URI.create("https://127.0.0.1:14555" + request))
                .method(method, HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
    }

    static String get(String request) throws Exception {
        HttpResponse<String> response = send("GET", request);
        // Any other status stops the test here, before the body is looked at.
        assertEquals(200, response.statusCode());
        return response.body();
    }

    static String enc(String value) {
        // Form encoding turns a space into + and + into %2B, so values such as the signed text
        // reach the service intact.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    @Test
    public void getVersion() throws Exception {
        assertEquals("{\"response\":1.4}", get("/GetVersion"));
    }

    @Test
    public void focusShowsTheWindow() throws Exception {
        // Hidden first, so the later check proves /Focus made the shared window visible again.
        BITeWebCrypt.form.setVisible(false);
        assertEquals("{\"response\":true}", get("/Focus"));
        assertTrue(BITeWebCrypt.form.isVisible());
    }

    @Test
    public void optionsGiveCorsHeaders() throws Exception {
        HttpResponse<String> response = send("OPTIONS", "/GetSignMessage");
        // A preflight answer: 204, any origin allowed and private-network access granted.
        assertEquals(204, response.statusCode());
        assertEquals("*", response.headers().firstValue("Access-Control-Allow-Origin").get());
        assertEquals("true", response.headers().firstValue("Access-Control-Allow-Private-Network").get());
    }

    @Test
    public void onlyPagesOfTheSettingsOriginsAreServed() throws Exception {
        for (String method : new String[] {"GET", "OPTIONS"}) {
            for (String origin : new String[] {"https://localhost", "https://example.org"}) {
                HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create("https://127.0.0.1:14555/GetCertificateList"))
                        .header("Origin", origin).method(method, HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
                // localhost pages get 200 for GET and 204 for OPTIONS; example.org gets 403
                // whatever the method.
                assertEquals(origin.endsWith("localhost") ? (method.equals("GET") ? 200 : 204) : 403, response.statusCode());
            }
        }
    }

    @Test
    public void missingParameterGives400() throws Exception {
        assertEquals(400, send("GET", "/CheckPin?nSlotID=0&strType=PKCS11").statusCode());
        // The refused request leaves its reason in the error log that /GetLastErrors returns.
        assertTrue(get("/GetLastErrors").contains("strPIN not found"));
    }

    @Test
    public void certificateListNamesTokenAndKeyFile() throws Exception {
        // an empty PIN lists what needs no login: the token's certificate
        String list = get("/GetCertificateList?strPIN=").replace("\\\"", "\"");
        assertTrue(list, list.contains("{\"UsbSlot\":0,\"DeviceType\":\"PKCS11\",\"DeviceName\":\"BIT test\"")
                && list.contains("\"crt\":\"" + tokenCert + "\"}"));
        // the key file opens with the PIN
        list = get("/GetCertificateList?strPIN=1111").replace("\\\"", "\"");
        assertTrue(list, list.contains("{\"UsbSlot\":0,\"DeviceType\":\"FILE\",\"DeviceName\":\"dstu\","
                + "\"DevicePath\":\"?KS=FILE&name=target/keys/dstu.pfx\",\"crt\":\"" + fileCert + "\"}"));
    }

    @Test
    public void checkPin() throws Exception {
        // 0 means the right PIN, both for the token named in the request and for the key file. 1
        // means a wrong PIN, and the reason is logged with the slot and the device name.
        assertEquals("{\"response\":0}", get("/CheckPin?nSlotID=0&strType=PKCS11&strPIN=1111&strDeviceName=" + enc("BIT test")));
        assertEquals("{\"response\":0}", get("/CheckPin?nSlotID=0&strType=FILE&strPIN=1111"));
        assertEquals("{\"response\":1}", get("/CheckPin?nSlotID=0&strType=PKCS11&strPIN=2222"));
        assertTrue(get("/GetLastErrors").contains("CheckPin: wrong PIN for PKCS11 slot 0 (BIT test)"));
        // 3 comes back both for slot 5 and for a FILE device given the name C:\keys.
        assertEquals("{\"response\":3}", get("/CheckPin?nSlotID=5&strType=PKCS11&strPIN=1111"));
        // a backslash of the recorded text stays escaped in the JSON string
        assertEquals("{\"response\":3}", get("/CheckPin?nSlotID=0&strType=FILE&strPIN=1111&strDeviceName=" + enc("C:\\keys")));
        // In the body the name's one backslash appears doubled, as JSON escaping needs; the Java
        // literal doubles each of those again.
        assertTrue(get("/GetLastErrors").contains("named C:\\\\keys\""));
    }

    static byte[] signMessage(String type, String data, String crt) throws Exception {
        String response = get("/GetSignMessage?nSlotID=0&strType=" + type + "&strPIN=1111&strData=" + enc(data)
                + "&crtBase64=" + enc(crt));
        // The body has the form {"response":"…"}; dropping the 13 characters of {"response":" and
        // the 2 of "} leaves the Base64 of the CMS message.
        return Base64.getDecoder().decode(response.substring(13, response.length() - 2));
    }

    @Test
    public void signMessage() throws Exception {
        // Cyrillic letters, the characters + / = & and spaces test both the query encoding and the
        // UTF-8 round trip.
        String data = "Підпис a+b/c=d&e ==";
        // the token's RSA key, checked by BouncyCastle
        CMSSignedData cms = new CMSSignedData(signMessage("PKCS11", data, tokenCert));
        // The content is attached to the message, so the signed bytes decode back to the text.
        assertEquals(data, new String((byte[]) cms.getSignedContent().getContent(), StandardCharsets.UTF_8));
        SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder()
                .build(new X509CertificateHolder(Base64.getDecoder().decode(tokenCert)))));
        // the key file's DSTU 4145 key, checked by the library
        CmsAdvanced dstu = new CmsAdvanced(signMessage("FILE", data, fileCert), BIT_PKCS11Applet.algs);
        // verifyAll checks the message after verifyBegin; the first certificate the message
        // carries must be the key file's own.
        dstu.verifyBegin(null);
        assertTrue(dstu.verifyAll());
        assertEquals(data, new String(dstu.getContent(), StandardCharsets.UTF_8));
        assertTrue(dstu.getAdditionalCertificate(0).isEqualTo(new Certificate(Base64.getDecoder().decode(fileCert))));
    }
}
