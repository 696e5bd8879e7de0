package ua.minevan.DsLib.examples;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import ua.ELNEBEX.keystore.KeyStoreFactory;
import ua.minevan.DsLib.Algorithms.CryptoAlgorithmFactory;
import ua.minevan.DsLib.Algorithms.InternationalAlgFactory;
import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.CmsAdvanced;
import ua.minevan.DsLib.CmsEnveloped;
import ua.minevan.DsLib.Pkcs10Request;
import ua.minevan.DsLib.KeyStores.KeyStore;
import ua.minevan.DsLib.KeyStores.KeyStorePKCS12;
import ua.minevan.DsLib.PrivateKeys.PrivateKey;

/**
 * A caller's part of DsLib, end to end, on data it makes in a temporary folder: an RSA PKCS#12
 * made with keytool and a DSTU 4145 PKCS#12 made with KeyStorePKCS12 are each opened through
 * KeyStoreFactory, logged in to, used to sign a text as CMS SignedData, the signature verified,
 * and a CMS envelope to the key's certificate encrypted and decrypted.
 */
public class DsLibExample {

    static final CryptoAlgorithmFactory ALGS = new InternationalAlgFactory();

    public static void main(String[] args) throws Exception {
        File dir = Files.createTempDirectory("dslib").toFile();
        // Files registered later are deleted first at exit, so the key files go before this
        // folder, which is then empty and can be removed.
        dir.deleteOnExit();
        byte[] text = "Перевірка підпису / signature check".getBytes(StandardCharsets.UTF_8);

        File rsa = new File(dir, "rsa.p12");
        rsa.deleteOnExit();
        // This is the keytool of the running JDK, not one found on the PATH. A non-zero exit stops
        // the example before the file is opened.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "rsa", "-keyalg", "RSA", "-keysize", "2048", "-sigalg", "SHA256withRSA",
                "-dname", "CN=Example RSA", "-validity", "365", "-storetype", "PKCS12",
                "-keystore", rsa.getPath(), "-storepass", "rsa-secret").inheritIO().start();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        // The fourth argument is passed unchanged to CmsEnveloped.addRecipient, and each key type
        // is run with its own value.
        run("RSA", rsa.getPath(), "rsa-secret", 0, text);

        File dstu = new File(dir, "dstu.p12");
        dstu.deleteOnExit();
        Files.write(dstu.toPath(), makeDstuPkcs12("dstu-secret"));
        run("DSTU 4145", dstu.getPath(), "dstu-secret", 3, text);
    }

    /** A PKCS#12 with a new DSTU 4145 key (257-bit curve) and its self-signed certificate. */
    static byte[] makeDstuPkcs12(String password) throws Exception {
        KeyStorePKCS12 store = new KeyStorePKCS12(ALGS);
        // The password is set first, then the login, then the key, so generatePrivateKey runs in a
        // logged-in store.
        store.changePassword(0, "", password);
        store.login(0, password);
        PrivateKey key = store.generatePrivateKey(0, "dstu", true, "1.2.804.2.1.1.1.1.3.1.1", 257, null);
        Pkcs10Request request = new Pkcs10Request(key);
        request.addSubjectName("CN", "Example DSTU 4145");
        request.addExtensionKu((byte) 0x88);    // digitalSignature, keyAgreement
        request.addExtensionSubjectKeyId();
        // The self-signed certificate is stored with the key before getEncoded, because run finds
        // the key through its certificate.
        store.setCertificate(0, key, new Certificate(request.getEncodedAsCert()));
        return store.getEncoded(0);
    }

    /** Opens the key file, signs and verifies the text, and sends it to itself in an envelope. */
    static void run(String name, String keyFile, String password, int encScheme, byte[] text) throws Exception {
        KeyStore store = new KeyStoreFactory(ALGS).openKeyFile(keyFile);
        store.login(0, password);
        // Takes the first certificate. An empty result ends the run with
        // ArrayIndexOutOfBoundsException.
        Certificate cert = store.getCertificates(0, true, KeyStore.USAGE_ALL, null)[0];
        PrivateKey key = store.getPrivateKey(0, cert);
        System.out.println(name + ": key of " + cert.getSubjectName("CN") + " from " + keyFile);

        CmsAdvanced signer = new CmsAdvanced(true, ALGS);
        signer.addSigner(cert.getEncoded(), key);
        signer.update(text);
        byte[] signedData = signer.getEncoded();

        // The verifier gets only signedData, so the content printed next is carried inside the
        // signature.
        CmsAdvanced verifier = new CmsAdvanced(signedData, ALGS);
        verifier.verifyBegin(null);
        System.out.println(name + ": signature of " + signedData.length + " bytes verified: "
                + verifier.verifyAll() + ", content: " + new String(verifier.getContent(), StandardCharsets.UTF_8));

        CmsEnveloped envelope = new CmsEnveloped(true);
        envelope.addRecipient(cert.getEncoded(), encScheme);
        envelope.update(text);
        byte[] enveloped = envelope.getEncoded(ALGS);
        // Decrypted with the private key whose certificate was named as the recipient.
        byte[] decrypted = new CmsEnveloped(enveloped).decrypt(0, key, ALGS);
        System.out.println(name + ": envelope of " + enveloped.length + " bytes decrypted: "
                + new String(decrypted, StandardCharsets.UTF_8));
    }
}
