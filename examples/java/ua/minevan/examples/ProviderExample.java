/*
 * Registers AvtorJcaProv and drives it only through the standard JCA factories, printing hex
 * results. It makes two DSTU 4145 key pairs on one 191-bit curve, then signs and verifies with
 * GOST 34.311, hashes, encrypts in GOST 28147 CFB and computes a MAC with a generated secret key.
 * It agrees an ECDHSTD secret in both directions, and signs and envelopes CMS data with a
 * self-signed certificate built from JDK certificate classes. Every getInstance names the
 * provider, so the provider must be added first.
 */
package ua.minevan.examples;

import java.math.BigInteger;
import java.security.*;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.*;

import sun.security.x509.*;
import ua.minevan.AvCryptCMS;
import ua.minevan.AvSignCMS;
import ua.minevan.AvtorJcaProv;
import ua.minevan.DSTU4145AlgorithmParameterSpec;
import ua.minevan.GOST28147AlgorithmParameterSpec;

/** The caller's side of the JCA provider AvtorJcaProv: DSTU 4145, GOST 34.311, GOST 28147, ECDH. */
public class ProviderExample {
	static final HexFormat HEX = HexFormat.of();
	// The DSTU 4145-2002 default S-box (DKE), as BouncyCastle's DSTU4145Params ships it, in DER.
	static final String DKE = "0440a9d6eb45f13c708280c4967b231f5eadf658eba4c037291d38d96bf025ca4e17"
			+ "f8e9720dc615b43a28975f0bc1dea36438b564ea2c179fd0123e6db8fac57904";
	// DSTU 4145 parameters: the 191-bit standard curve (OID 1.2.804.2.1.1.1.1.3.1.1.2.4) and the DKE.
	static final String PARAMS_191 = "3051060d2a862402010101010301010204" + DKE;

	public static void main(String[] args) throws Exception {
		// Without this registration every getInstance(..., p) below fails with
		// NoSuchProviderException.
		Security.addProvider(new AvtorJcaProv());
		String p = "AvtorJcaProv";
		byte[] text = "Підписаний текст / signed text".getBytes("UTF-8");

		KeyPairGenerator kpg = KeyPairGenerator.getInstance("DSTU4145", p);
		kpg.initialize(new DSTU4145AlgorithmParameterSpec(HEX.parseHex(PARAMS_191)));
		// Both pairs come from the same generator and so share curve and DKE, which the ECDHSTD
		// agreement below requires.
		KeyPair alice = kpg.generateKeyPair(), bob = kpg.generateKeyPair();
		System.out.println("DSTU 4145 public key:   " + HEX.formatHex(alice.getPublic().getEncoded()));

		Signature sig = Signature.getInstance("GOST34311withDSTU4145", p);
		sig.initSign(alice.getPrivate());
		sig.update(text);
		byte[] signature = sig.sign();
		System.out.println("signature:              " + HEX.formatHex(signature));
		sig.initVerify(alice.getPublic());
		sig.update(text);
		System.out.println("verified:               " + sig.verify(signature));
		// The verifier is initialised again before the changed text, so only the new text is
		// checked and the expected output is false.
		sig.initVerify(alice.getPublic());
		sig.update("changed text".getBytes("UTF-8"));
		System.out.println("changed text verified:  " + sig.verify(signature));

		// The digest is used without loading an S-box, so it hashes with Gost34311's own table.
		System.out.println("GOST 34.311 hash:       " + HEX.formatHex(MessageDigest.getInstance("GOST34311", p).digest(text)));

		SecretKey key = KeyGenerator.getInstance("GOST28147", p).generateKey();
		// The first argument is the 8-byte sync and the second the DKE in its 66-byte DER form,
		// which the spec unpacks to a 64-byte S-box.
		GOST28147AlgorithmParameterSpec spec = new GOST28147AlgorithmParameterSpec(HEX.parseHex("0102030405060708"), HEX.parseHex(DKE));
		Cipher cipher = Cipher.getInstance("GOST28147/CFB/NoPadding", p);
		cipher.init(Cipher.ENCRYPT_MODE, key, spec);
		byte[] enc = cipher.doFinal(text);
		System.out.println("GOST 28147 CFB:         " + HEX.formatHex(enc));
		// Decryption needs the same key, sync and S-box. In CFB without padding, the output length
		// equals the input length.
		cipher.init(Cipher.DECRYPT_MODE, key, spec);
		System.out.println("decrypted:              " + new String(cipher.doFinal(enc), "UTF-8"));

		Mac mac = Mac.getInstance("GOST28147", p);
		// The MAC code prefers an S-box carried in a GOST28147Key over this spec's DKE.
		mac.init(key, new GOST28147AlgorithmParameterSpec(null, HEX.parseHex(DKE)));
		// The MAC is 4 bytes, so this prints 8 hex digits.
		System.out.println("GOST 28147 MAC:         " + HEX.formatHex(mac.doFinal(text)));

		byte[] ab = agree(p, alice.getPrivate(), bob.getPublic()), ba = agree(p, bob.getPrivate(), alice.getPublic());
		System.out.println("ECDHSTD Alice-Bob:      " + HEX.formatHex(ab));
		System.out.println("ECDHSTD Bob-Alice:      " + HEX.formatHex(ba));
		// Each side combines its own private key with the other's public key, so true is expected.
		System.out.println("keys agree:             " + Arrays.equals(ab, ba));

		X509Certificate cert = certificate(alice, "CN=Alice, C=UA");
		byte[] cms = new AvSignCMS().SignData(text, new Certificate[]{cert}, new PrivateKey[]{alice.getPrivate()}, false);
		System.out.println("CMS signed data:        " + HEX.formatHex(cms));
		Certificate[] signers = new AvSignCMS().VerifyData(cms, text, null); // the CMS first, then the detached text
		System.out.println("CMS verified, signer:   " + ((X509Certificate) signers[0]).getSubjectX500Principal());
		byte[] envelope = (byte[]) new AvCryptCMS().encryptData(text, null, new Certificate[]{cert}, "GOST28147/CFB/NoPadding", "ECDHSTD", true)[0];
		System.out.println("CMS enveloped data:     " + HEX.formatHex(envelope));
		System.out.println("CMS decrypted:          " + new String(new AvCryptCMS().decryptData(envelope, null, cert, alice.getPrivate()), "UTF-8"));
	}

	/** A self-signed certificate for the key pair, made with the JDK's certificate classes. */
	public static X509Certificate certificate(KeyPair pair, String dn) throws Exception {
		X500Name name = new X500Name(dn);
		X509CertInfo info = new X509CertInfo();
		info.set(X509CertInfo.VERSION, new CertificateVersion(CertificateVersion.V3));
		// The current time in milliseconds serves as the serial number.
		info.set(X509CertInfo.SERIAL_NUMBER, new CertificateSerialNumber(BigInteger.valueOf(System.currentTimeMillis())));
		info.set(X509CertInfo.ALGORITHM_ID, new CertificateAlgorithmId(AlgorithmId.get("GOST34311withDSTU4145")));
		info.set(X509CertInfo.SUBJECT, name);
		info.set(X509CertInfo.ISSUER, name);
		// 86400000 ms is 24 hours, so the certificate is valid for one day from now.
		info.set(X509CertInfo.VALIDITY, new CertificateValidity(new Date(), new Date(System.currentTimeMillis() + 86400000L)));
		info.set(X509CertInfo.KEY, new CertificateX509Key(pair.getPublic()));
		X509CertImpl cert = new X509CertImpl(info);
		// Issuer and subject are the same name, and the key pair's own private key signs, which
		// makes the certificate self-signed.
		cert.sign(pair.getPrivate(), "GOST34311withDSTU4145");
		return cert;
	}

	static byte[] agree(String p, PrivateKey own, PublicKey peer) throws Exception {
		KeyAgreement ka = KeyAgreement.getInstance("ECDHSTD", p);
		ka.init(own);
		// true marks this as the last, and only, phase, which allows generateSecret to be called.
		ka.doPhase(peer, true);
		return ka.generateSecret();
	}
}
