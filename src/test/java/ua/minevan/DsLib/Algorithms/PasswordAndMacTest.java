/*
 * Checks DsLib's HMAC, PBKDF2 and PKCS#12 password-based key derivation through the shared ALGS
 * factory. HMAC-SHA256 output is compared with RFC 4231 vectors. PBKDF2 output is compared with an
 * RFC 6070 vector, and a PBES2 object is rebuilt from its OID and encoded parameters. Ciphertext
 * produced by the JDK's PKCS#12 PBE ciphers has to decrypt with DsLib's derivation.
 */
package ua.minevan.DsLib.Algorithms;

import static org.junit.Assert.*;
import static ua.minevan.DsLib.TestKeys.ALGS;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.apache.commons.codec.binary.Hex;
import org.junit.Test;

/** HMAC, PBKDF2 and the PKCS#12 key derivation against RFC vectors and the JDK. */
public class PasswordAndMacTest {

    @Test
    public void hmacMatchesRfc4231() {
        // 1.2.840.113549.2.9 is hmacWithSHA256; key "Jefe" and this message are RFC 4231 test case
        // 2, fed here in two update calls.
        MessageDigestAlg hmac = ALGS.getHmacAlg("1.2.840.113549.2.9", null, "Jefe".getBytes());
        for (int i = 0; i < 2; i++) {   // getDigest starts the next MAC with the same key
            hmac.update("what do ya want ".getBytes());
            hmac.update("for nothing?".getBytes());
            assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
                    Hex.encodeHexString(hmac.getDigest()));
        }
        // 131 bytes of 0xAA is longer than SHA-256's 64-byte block, so the key has to be hashed
        // first (RFC 4231 test case 6).
        byte[] longKey = new byte[131];
        Arrays.fill(longKey, (byte) 0xAA);
        hmac = ALGS.getHmacAlg("1.2.840.113549.2.9", null, longKey);
        hmac.update("Test Using Larger Than Block-Size Key - Hash Key First".getBytes());
        assertEquals("60e431591ee0b67f0d8a26aacbf5b77f8e0bc6213728c5140546040f0ee37f54",
                Hex.encodeHexString(hmac.getDigest()));
    }

    @Test
    public void pbkdf2MatchesRfc6070AndReadsItsParametersBack() {
        // PBES2 with PRF hmacWithSHA1 (1.2.840.113549.2.7) and AES-128-CBC
        // (2.16.840.1.101.3.4.1.2) as the encryption scheme; salt "salt" with 4096 iterations.
        PasswordBasedPBES2 pbes2 = (PasswordBasedPBES2) ALGS.getPasswordBasedAlg("password",
                "1.2.840.113549.1.5.13", "salt".getBytes(), 4096, "1.2.840.113549.2.7", "2.16.840.1.101.3.4.1.2");
        // RFC 6070's 4096-iteration vector, 20 bytes of derived key.
        assertEquals("4b007901b765489abead49d926f721d065a429c1", Hex.encodeHexString(pbes2.deriveKey(20)));

        byte[] data = "PBES2 round trip".getBytes();
        // The 16 data bytes sit in a 48-byte buffer so encryptFinal has room for whatever it adds;
        // n is the resulting ciphertext length.
        byte[] buf = Arrays.copyOf(data, 48);
        int n = pbes2.getEncryptor().encryptFinal(buf, 0, data.length);
        // Rebuilt from nothing but the OID and the encoded parameters, so salt, iteration count,
        // PRF and IV must all survive encoding for the decryption to match.
        PasswordBasedAlg back = ALGS.getPasswordBasedAlg("password", pbes2.getOid(), pbes2.getParams());
        assertArrayEquals(data, Arrays.copyOf(buf, back.getEncryptor().decryptFinal(buf, 0, n)));
        assertEquals("1.2.840.113549.2.7", back.getKdf2PrfOid());
    }

    @Test
    public void pkcs12KeyDerivationDecryptsWhatTheJdkEncrypts() throws Exception {
        String password = "parol-1";
        byte[] salt = "12345678".getBytes(), data = "PKCS#12 shrouded key bag".getBytes(StandardCharsets.UTF_8);
        // Each PKCS#12 PBE OID is paired with the JDK cipher name for the same scheme.
        String[][] schemes = {{"1.2.840.113549.1.12.1.3", "PBEWithSHA1AndDESede"},
                {"1.2.840.113549.1.12.1.6", "PBEWithSHA1AndRC2_40"}};
        for (String[] s : schemes) {
            Cipher jdk = Cipher.getInstance(s[1]);
            jdk.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance(s[1])
                    .generateSecret(new PBEKeySpec(password.toCharArray())), new PBEParameterSpec(salt, 2048));
            byte[] buf = jdk.doFinal(data);
            PasswordBasedAlg pbe = ALGS.getPasswordBasedAlg(password, s[0], salt, 2048, null, null);
            // Rebuilt from its own encoded parameters, so the decryption below also checks that
            // salt and iteration count read back correctly.
            pbe = ALGS.getPasswordBasedAlg(password, s[0], pbe.getParams());
            assertArrayEquals(data, Arrays.copyOf(buf, pbe.getEncryptor().decryptFinal(buf, 0, buf.length)));
        }
    }
}
