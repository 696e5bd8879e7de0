package ua.minevan;

import static org.junit.Assert.*;

import java.security.*;
import java.util.Arrays;

import javax.crypto.*;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ua.DSTU4145Params;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.digests.GOST3411Digest;
import org.bouncycastle.crypto.engines.GOST28147Engine;
import org.bouncycastle.crypto.macs.GOST28147Mac;
import org.bouncycastle.crypto.modes.CFBBlockCipher;
import org.bouncycastle.crypto.params.*;
import org.junit.BeforeClass;
import org.junit.Test;

/** The provider as a caller uses it (JCA names), checked against BouncyCastle with the same S-box. */
public class AvtorJcaProvTest {
	static final String P = "AvtorJcaProv";
	static final byte[] DKE = DSTU4145Params.getDefaultDKE();
	static final byte[] KEY = new byte[32], DATA = "GOST 28147 test data, 40 bytes long!!!!!".getBytes();

	@BeforeClass
	public static void addProvider() {
		Security.addProvider(new AvtorJcaProv());
		for (int i = 0; i < 32; i++) KEY[i] = (byte) (i * 7 + 1);
	}

	/** The DKE as the code carries it in DER (04 40 + packed table); BC's expanded 128-byte form. */
	static byte[] derDke() {
		byte[] der = Arrays.copyOf(new byte[] {4, 64}, 66);
		System.arraycopy(DKE, 0, der, 2, 64);
		return der;
	}

	static byte[] bcSbox() {
		byte[] s = new byte[128];
		for (int i = 0; i < 64; i++) {
			s[2 * i] = (byte) ((DKE[i] >> 4) & 15);
			s[2 * i + 1] = (byte) (DKE[i] & 15);
		}
		return s;
	}

	static byte[] bc(BlockCipher c, CipherParameters p, byte[] in) {
		c.init(true, p);
		byte[] out = new byte[in.length];
		for (int i = 0; i < in.length; i += 8) c.processBlock(in, i, out, i);
		return out;
	}

	@Test
	public void gost34311MatchesBouncyCastle() throws Exception {
		MessageDigest md = MessageDigest.getInstance("GOST34311", P);
		md.update(derDke(), -1, 66); // loads the S-box, as AvCmsVerifier does
		byte[] ours = md.digest(DATA);
		GOST3411Digest bc = new GOST3411Digest(bcSbox());
		bc.update(DATA, 0, DATA.length);
		byte[] theirs = new byte[32];
		bc.doFinal(theirs, 0);
		assertArrayEquals(theirs, ours);
	}

	@Test
	public void gost28147CipherAndMacMatchBouncyCastle() throws Exception {
		SecretKey key = SecretKeyFactory.getInstance("GOST28147", P).generateSecret(new SecretKeySpec(KEY, "GOST28147"));
		byte[] iv = {1, 2, 3, 4, 5, 6, 7, 8};
		GOST28147AlgorithmParameterSpec spec = new GOST28147AlgorithmParameterSpec(iv, derDke());
		ParametersWithSBox bcKey = new ParametersWithSBox(new KeyParameter(KEY), bcSbox());

		Cipher ecb = Cipher.getInstance("GOST28147/ECB/NoPadding", P);
		ecb.init(Cipher.ENCRYPT_MODE, key, spec);
		assertArrayEquals(bc(new GOST28147Engine(), bcKey, DATA), ecb.doFinal(DATA));

		Cipher cfb = Cipher.getInstance("GOST28147/CFB/NoPadding", P);
		cfb.init(Cipher.ENCRYPT_MODE, key, spec);
		byte[] enc = cfb.doFinal(DATA);
		assertArrayEquals(bc(new CFBBlockCipher(new GOST28147Engine(), 64), new ParametersWithIV(bcKey, iv), DATA), enc);
		cfb.init(Cipher.DECRYPT_MODE, key, spec);
		assertArrayEquals(DATA, cfb.doFinal(enc));

		Mac mac = Mac.getInstance("GOST28147", P);
		mac.init(key, new GOST28147AlgorithmParameterSpec(null, derDke()));
		byte[] m = mac.doFinal(DATA);
		GOST28147Mac bcMac = new GOST28147Mac();
		bcMac.init(bcKey);
		bcMac.update(DATA, 0, DATA.length);
		byte[] theirs = new byte[4];
		bcMac.doFinal(theirs, 0);
		assertArrayEquals(theirs, m);
		DATA[3] ^= 1;
		byte[] changed = mac.doFinal(DATA);
		DATA[3] ^= 1;
		assertFalse(Arrays.equals(m, changed));
	}
}
