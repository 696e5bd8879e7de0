/*
 * Checks that KeyStoreFactory recognises key files from their bytes alone. The formats are a DSTU
 * 4145 PKCS#12 built with KeyStorePKCS12, JDK PKCS12 and JKS stores holding an RSA key, a
 * hand-built 'QL' file with a PBES2-encrypted PKCS#8 key, and a DER container whose key is GOST
 * 28147 encrypted and MACed. Every file goes through open, which requires a wrong password to be
 * refused and then compares the public key the right password unlocks with the expected one. The
 * QL store is also rewritten under a new password and read back twice.
 */
package ua.ELNEBEX.keystore;

import static org.junit.Assert.*;
import static ua.minevan.DsLib.TestKeys.*;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

import ua.jalnedex.author.cryptolib.Gost28147;
import ua.jalnedex.author.cryptolib.Gost34311;
import ua.minevan.DsLib.Algorithms.PasswordBasedAlg;
import ua.minevan.DsLib.KeyStores.KeyStore;
import ua.minevan.DsLib.KeyStores.KeyStoreInvalidPasswordException;
import ua.minevan.DsLib.KeyStores.KeyStorePKCS12;
import ua.minevan.DsLib.PrivateKeys.PrivateKey;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DerEncoder;

/** Key files of every format KeyStoreFactory opens, refused with a wrong password, read with the right one. */
public class KeyFilesTest {
    static final KeyStoreFactory FACTORY = new KeyStoreFactory(ALGS);
    static final String PASSWORD = "Pa55word";

    static KeyStore open(byte[] file, PrivateKey expected) throws Exception {
        // The factory gets only bytes, so the format has to be recognised from the contents.
        KeyStore store = FACTORY.openKeyData(file);
        try {
            // Reaching fail() means a wrong password was accepted, so only
            // KeyStoreInvalidPasswordException may leave login.
            store.login(0, "wrong");
            fail();
        } catch (KeyStoreInvalidPasswordException e) {
        }
        store.login(0, PASSWORD);
        // The first label is used, since each test file holds a single key.
        PrivateKey key = store.getPrivateKey(0, store.enumLabels(0)[0]);
        // Keys are compared through the element Ddec picks with "SsG" from each public key info,
        // not through their private encodings.
        assertArrayEquals(Ddec.DerGetElementBuf(expected.getPublicKeyInfo(), "SsG"),
                Ddec.DerGetElementBuf(key.getPublicKeyInfo(), "SsG"));
        return store;
    }

    static byte[] jdkStore(String type) throws Exception {
        java.security.KeyStore jdk = java.security.KeyStore.getInstance(type);
        jdk.load(null, null);
        // Key entry and store share PASSWORD, because open logs in with that one password.
        jdk.setKeyEntry("rsa", jcaRsaKey(), PASSWORD.toCharArray(), new java.security.cert.Certificate[]{x509(RSA_CERT)});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        jdk.store(out, PASSWORD.toCharArray());
        return out.toByteArray();
    }

    @Test
    public void pkcs12AndJks() throws Exception {
        KeyStorePKCS12 p12 = new KeyStorePKCS12(ALGS);     // GOST algorithms: PBES2, HMAC GOST 34.311
        p12.changePassword(0, "", PASSWORD);
        p12.login(0, PASSWORD);
        PrivateKey dstu = p12.generatePrivateKey(0, "dstu", false, "1.2.804.2.1.1.1.1.3.1.1", 257, null);
        p12.setCertificate(0, dstu, DSTU_CERT);
        KeyStore store = open(p12.getEncoded(0), dstu);
        // The DSTU key's certificate must come back when searching for signing certificates.
        assertArrayEquals(DSTU_CERT.getEncoded(), store.getCertificates(0, true, KeyStore.USAGE_SIGN, null)[0].getEncoded());

        open(jdkStore("PKCS12"), RSA);                      // PBES2 with AES, PKCS#12 MAC with SHA-256
        open(jdkStore("JKS"), RSA);
    }

    @Test
    public void zs2RewrittenUnderANewPassword() throws Exception {
        byte[] pkcs8 = DSTU.getEncoded();
        // PBES2 (OID 1.2.840.113549.1.5.13) with a zero 16-byte salt and 1000 iterations.
        PasswordBasedAlg pbes2 = ALGS.getPasswordBasedAlg(PASSWORD, "1.2.840.113549.1.5.13", new byte[16], 1000, null, null);
        // The 64 spare bytes leave room for padding; encryptFinal returns the real ciphertext
        // length n.
        byte[] enc = Arrays.copyOf(pkcs8, pkcs8.length + 64);
        int n = pbes2.getEncryptor().encryptFinal(enc, 0, pkcs8.length);
        DerEncoder key = new DerEncoder();
        // Builds SEQUENCE { SEQUENCE { oid, params }, OCTET STRING ciphertext }, the
        // EncryptedPrivateKeyInfo layout.
        key.SeqBegin();
        key.SeqBegin();
        key.addOid(pbes2.getOid());
        key.addDerParams(pbes2.getParams());
        key.SeqEnd();
        key.addOctets(Arrays.copyOf(enc, n));
        key.SeqEnd();
        byte[] k = key.getEncoded();
        // 'Q' 'L', length (3 octets, least significant first), 0, key, empty key id text
        byte[] file = new byte[6 + k.length + 4];
        file[0] = 'Q';
        file[1] = 'L';
        file[2] = (byte) k.length;
        // Only two length octets are set and the third stays zero, so this holds only for keys
        // shorter than 65536 bytes.
        file[3] = (byte) (k.length >> 8);
        System.arraycopy(k, 0, file, 6, k.length);

        KeyStore store = open(file, DSTU);
        store.changePassword(0, PASSWORD, "new password");
        store.logout(0);
        // The cast requires open to have produced a KeyStoreZS2; the re-encoded bytes must reopen
        // as a new store.
        store = FACTORY.openKeyData(((KeyStoreZS2) store).getEncoded(0));
        store.login(0, "new password");
        assertArrayEquals(pkcs8, store.getPrivateKey(0, "##0").getEncoded());
        store.logout(0);                                    // and again in a second session
        store.login(0, "new password");
        assertArrayEquals(pkcs8, store.getPrivateKey(0, "##0").getEncoded());
    }

    @Test
    public void dat() throws Exception {
        byte[] pkcs8 = DSTU.getEncoded();
        // key: GOST 34.311 of the password hashed 10000 times; GOST 28147 in simple replacement mode
        Gost34311 hash = new Gost34311(null, null, true);
        // For an ASCII password, Windows-1251 bytes equal the ASCII bytes.
        byte[] kek = PASSWORD.getBytes("Windows-1251");
        // Round one hashes the password; each later round hashes the previous 32-byte result.
        for (int i = 0; i < 10000; i++) {
            hash.Hash(kek, kek.length);
            kek = hash.HashEnd();
        }
        byte[] sbox = Gost28147.getVector("400D9F7957C1ACF28ABED466E53B28134A6334ABE5D116CCBD00F257799E882F"
                + "7D11E942A7C3502C04FABB6E98D5863FD2A8E057FC13312FB5746B9E46CD098A");
        // The data is padded to whole 8-byte blocks: a 121-byte key becomes 128 bytes. The MAC,
        // though, covers only the unpadded key.
        byte[] mac = new byte[4], data = Arrays.copyOf(pkcs8, (pkcs8.length + 7) & ~7);
        // Separate engines for the MAC and for encryption keep one's state out of the other.
        Gost28147 gost = new Gost28147(sbox, kek, false);
        gost.MAC(pkcs8, 0, pkcs8.length);
        gost.GetMAC4(mac);
        new Gost28147(sbox, kek, false).M1Enc(data, 0, data.length);
        DerEncoder file = new DerEncoder();
        // The ciphertext is split: the first pkcs8.length bytes go in the outer OCTET STRING, and
        // the bytes past that go next to the MAC in the parameters, 7 of them for a 121-byte key.
        file.SeqBegin();
        file.SeqBegin();
        file.addOid("1.3.6.1.4.1.19398.1.1.1.2");
        file.SeqBegin();
        file.addOctets(mac);
        file.addOctets(Arrays.copyOfRange(data, pkcs8.length, data.length));
        file.SeqEnd();
        file.SeqEnd();
        file.addOctets(Arrays.copyOf(data, pkcs8.length));
        file.SeqEnd();
        open(file.getEncoded(), DSTU);
    }
}
