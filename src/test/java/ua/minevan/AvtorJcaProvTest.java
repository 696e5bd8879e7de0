/*
 * Exercises the provider through JCA names and checks each result against BouncyCastle's
 * lightweight classes built with the same substitution table. The DKE from DSTU4145Params is
 * turned two ways: derDke wraps it as the provider takes it, and bcSbox spreads it into
 * BouncyCastle's form. bc runs a BouncyCastle engine block by block. addProvider registers the
 * provider and fills the shared KEY; DATA is shared too, and the MAC test flips one of its bits
 * only briefly.
 */
package ua.minevan;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.security.*;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HexFormat;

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
	/**
	 * KEY stays all zeros until addProvider fills it. DATA is 40 bytes, five 8-byte blocks, so ECB
	 * without padding and the block loop in bc both cover it exactly.
	 */
	static final byte[] KEY = new byte[32], DATA = "GOST 28147 test data, 40 bytes long!!!!!".getBytes();

	@BeforeClass
	public static void addProvider() {
		Security.addProvider(new AvtorJcaProv());
		for (int i = 0; i < 32; i++) KEY[i] = (byte) (i * 7 + 1);
	}

	/** The DKE as the code carries it in DER (04 40 + packed table); BC's expanded 128-byte form. */
	static byte[] derDke() {
		// copyOf pads the two header bytes to 66 with zeros; the 64-byte table then fills offsets
		// 2 to 65.
		byte[] der = Arrays.copyOf(new byte[] {4, 64}, 66);
		System.arraycopy(DKE, 0, der, 2, 64);
		return der;
	}

	static byte[] bcSbox() {
		byte[] s = new byte[128];
		for (int i = 0; i < 64; i++) {
			// Each packed byte gives two 4-bit entries, high nibble first: a byte 0xA5 gives 10
			// then 5, so 64 bytes make 128.
			s[2 * i] = (byte) ((DKE[i] >> 4) & 15);
			s[2 * i + 1] = (byte) (DKE[i] & 15);
		}
		return s;
	}

	static byte[] bc(BlockCipher c, CipherParameters p, byte[] in) {
		c.init(true, p);
		byte[] out = new byte[in.length];
		// Encrypts 8 bytes at a time at the same offsets, so the input length must be a multiple
		// of 8.
		for (int i = 0; i < in.length; i += 8) c.processBlock(in, i, out, i);
		return out;
	}

	/** DSTU 4145 parameters: the 191-bit standard curve's OID and the DKE. */
	static DSTU4145AlgorithmParameterSpec params191() throws Exception {
		byte[] oid = {6, 13, 42, -122, 36, 2, 1, 1, 1, 1, 3, 1, 1, 2, 4}, dke = derDke();
		byte[] der = new byte[2 + oid.length + dke.length];
		der[0] = 0x30;
		// A SEQUENCE with a one-byte length: the 15 OID bytes and the 66 DKE bytes make 81, in an
		// array of 83.
		der[1] = (byte) (der.length - 2);
		System.arraycopy(oid, 0, der, 2, oid.length);
		System.arraycopy(dke, 0, der, 2 + oid.length, dke.length);
		return new DSTU4145AlgorithmParameterSpec(der);
	}

	@Test
	public void signVerifyOnTwoCurves() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("DSTU4145", P);
		for (int m : new int[] {191, 257}) {
			// The 191 curve is chosen by explicit parameters and the 257 curve by size alone; the
			// one generator is initialised again for each.
			if (m == 191) kpg.initialize(params191()); else kpg.initialize(m);
			KeyPair kp = kpg.generateKeyPair(), other = kpg.generateKeyPair();
			Signature s = Signature.getInstance("GOST34311withDSTU4145", P);
			s.initSign(kp.getPrivate());
			s.update(DATA);
			byte[] sig = s.sign();
			// Each case holds a key pair, the data and the expected result. The own key over DATA
			// verifies; changed data or another pair's key must not.
			for (Object[] c : new Object[][] {{kp, DATA, true}, {kp, "changed".getBytes(), false}, {other, DATA, false}}) {
				s.initVerify(((KeyPair) c[0]).getPublic());
				s.update((byte[]) c[1]);
				assertEquals(m + " " + new String((byte[]) c[1]), c[2], s.verify(sig));
			}
		}
	}

	/** The provider built from a configuration stream (InitFile) speaks the language it names. */
	@Test
	public void configurationStreamSetsMessageLanguage() {
		try {
			new AvtorJcaProv(new java.io.ByteArrayInputStream("Language=ru\n".getBytes()));
			// Message 7 counts as Russian when it holds a letter in the Cyrillic range А to я.
			assertTrue(Consts.GetMsgError(7).matches(".*[А-я].*"));
			new AvtorJcaProv(new java.io.ByteArrayInputStream("Language=en\n".getBytes()));
			assertFalse(Consts.GetMsgError(7).matches(".*[А-я].*"));
		} finally {
			// Runs the no-argument constructor whatever the asserts do, so the setting made here
			// is not left for later tests.
			new AvtorJcaProv();
		}
	}

	/** Keys and signature k come from SeededPrng; its generator must not fall into a short cycle. */
	@Test
	public void seededPrngDoesNotCycle() {
		byte[] b = new byte[64];
		SeededPrng.getInstance().nextBytes(b);
		// Equal halves would mean the 64 bytes repeat after 32.
		assertFalse(Arrays.equals(Arrays.copyOf(b, 32), Arrays.copyOfRange(b, 32, 64)));
	}

	/** With no S-box given, cipher and key generation take the default one, the DKE; with no sync, each encryption makes its own. */
	@Test
	public void defaultSBoxIsTheDke() throws Exception {
		SecretKey key = SecretKeyFactory.getInstance("GOST28147", P).generateSecret(new SecretKeySpec(KEY, "GOST28147"));
		Cipher c = Cipher.getInstance("GOST28147", P);
		c.init(Cipher.ENCRYPT_MODE, key);
		byte[] byDefault = c.doFinal(DATA), sync = c.getIV().clone();
		c.init(Cipher.ENCRYPT_MODE, key);
		// With no parameters each init makes a new sync, so a second encryption differs. Giving
		// the first sync back with derDke reproduces the first result, which shows the default
		// S-box is the DKE.
		assertFalse(Arrays.equals(c.doFinal(DATA), byDefault));
		c.init(Cipher.ENCRYPT_MODE, key, new GOST28147AlgorithmParameterSpec(sync, derDke()));
		assertArrayEquals(c.doFinal(DATA), byDefault);
		assertFalse(Arrays.equals(DATA, byDefault));
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("DSTU4145", P);
		kpg.initialize(191);
		HexFormat hex = HexFormat.of();
		// The public key's encoding must contain the DER-wrapped DKE, checked by comparing hex
		// strings.
		assertTrue(hex.formatHex(kpg.generateKeyPair().getPublic().getEncoded()).contains(hex.formatHex(derDke())));
	}

	@Test
	public void keyAgreementSidesAgree() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("DSTU4145", P);
		kpg.initialize(params191());
		KeyPair a = kpg.generateKeyPair(), b = kpg.generateKeyPair();
		for (String alg : new String[] {"ECDHSTD", "ECDHCFT"}) {
			KeyAgreement ka = KeyAgreement.getInstance(alg, P), kb = KeyAgreement.getInstance(alg, P);
			ka.init(a.getPrivate());
			// Each side combines its own private key with the other's public key in one final
			// phase; both variants must give the same 32 bytes.
			ka.doPhase(b.getPublic(), true);
			kb.init(b.getPrivate());
			kb.doPhase(a.getPublic(), true);
			byte[] sa = ka.generateSecret();
			assertEquals(alg, 32, sa.length);
			assertArrayEquals(alg, sa, kb.generateSecret());
		}
	}

	@Test
	public void keyFactoryGivesTheStandardEncodedSpecs() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("DSTU4145", P);
		kpg.initialize(params191());
		KeyPair a = kpg.generateKeyPair();
		KeyFactory kf = KeyFactory.getInstance("DSTU4145", P);
		// getKeySpec must give back exactly the bytes getEncoded gives: X.509 form for the public
		// key and PKCS#8 for the private one.
		assertArrayEquals(a.getPublic().getEncoded(), kf.getKeySpec(a.getPublic(), X509EncodedKeySpec.class).getEncoded());
		assertArrayEquals(a.getPrivate().getEncoded(), kf.getKeySpec(a.getPrivate(), PKCS8EncodedKeySpec.class).getEncoded());
	}

	@Test
	public void gost34311MatchesBouncyCastle() throws Exception {
		MessageDigest md = MessageDigest.getInstance("GOST34311", P);
		// Done before any data, so the whole message is hashed with this table; BouncyCastle below
		// gets the same table expanded by bcSbox.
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
		byte[] blocks = bc(new GOST28147Engine(), bcKey, DATA);
		assertArrayEquals(blocks, ecb.doFinal(DATA));
		ecb.update(DATA, 0, 5);                             // 5 bytes wait for the rest
		// getOutputSize adds the 5 buffered bytes to the 35 still to come, giving 40. doFinal of
		// those 35 then yields all five blocks.
		assertEquals(DATA.length, ecb.getOutputSize(DATA.length - 5));
		assertArrayEquals(blocks, ecb.doFinal(DATA, 5, DATA.length - 5));
		assertArrayEquals(blocks, ecb.doFinal(DATA));       // the next message starts afresh

		Cipher cfb = Cipher.getInstance("GOST28147/CFB/NoPadding", P);
		cfb.init(Cipher.ENCRYPT_MODE, key, spec);
		byte[] enc = cfb.doFinal(DATA);
		assertArrayEquals(bc(new CFBBlockCipher(new GOST28147Engine(), 64), new ParametersWithIV(bcKey, iv), DATA), enc);
		assertArrayEquals(enc, cfb.doFinal(DATA));          // doFinal starts again from the sync
		ByteArrayOutputStream streamed = new ByteArrayOutputStream(); // a stream ends with doFinal()
		streamed.write(cfb.update(DATA, 0, 5));
		streamed.write(cfb.update(DATA, 5, DATA.length - 5));
		streamed.write(cfb.doFinal());
		assertArrayEquals(enc, streamed.toByteArray());
		cfb.init(Cipher.DECRYPT_MODE, key, cfb.getParameters()); // the caller's way to pass sync and S-box on
		assertArrayEquals(DATA, cfb.doFinal(enc));

		Mac mac = Mac.getInstance("GOST28147", P);
		// The MAC gets a null sync; BouncyCastle's MAC is 4 bytes long and must match.
		mac.init(key, new GOST28147AlgorithmParameterSpec(null, derDke()));
		byte[] m = mac.doFinal(DATA);
		GOST28147Mac bcMac = new GOST28147Mac();
		bcMac.init(bcKey);
		bcMac.update(DATA, 0, DATA.length);
		byte[] theirs = new byte[4];
		bcMac.doFinal(theirs, 0);
		assertArrayEquals(theirs, m);
		// DATA is shared with other tests, so the flipped bit of byte 3 is put back before the
		// comparison.
		DATA[3] ^= 1;
		byte[] changed = mac.doFinal(DATA);
		DATA[3] ^= 1;
		assertFalse(Arrays.equals(m, changed));
	}
}
