/*
 * Holds one password-protected private key entry and the certificate found for it. The constructor
 * splits the stored bytes into the encrypted key, the key id text and the subject text, and picks
 * one of two encryption schemes. Either a PBES2 structure or an older scheme based on Gost28147 is
 * used. login decrypts the key into decryptedKey and keeps the password in cachedPsw; getEncoded
 * uses both to re-encrypt when modified is set, so it needs a prior login. logout writes pending
 * changes through getEncoded and then clears the secrets. Because the slot holds a single key,
 * every lookup answers index 0 or -1.
 */
package ua.ELNEBEX.keystore;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import ua.minevan.DsLib.Algorithms.ContentEncryptionAlg;
import ua.minevan.DsLib.Algorithms.CryptoAlgorithmFactory;
import ua.minevan.DsLib.Algorithms.MessageDigestAlg;
import ua.minevan.DsLib.Algorithms.PasswordBasedAlg;
import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.CertificateException;
import ua.minevan.DsLib.Certificates.CertstoreCms;
import ua.minevan.DsLib.Certificates.CertstoreDir;
import ua.minevan.DsLib.DsAlgorithmException;
import ua.minevan.DsLib.DsDataCorruptedException;
import ua.minevan.DsLib.DsException;
import ua.minevan.DsLib.KeyStores.KeyStoreException;
import ua.minevan.DsLib.PrivateKeys.PrivateKey;
import ua.minevan.DsLib.Transport.UriTransport;
import ua.minevan.DsLib.Utils.ArrayUtil;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DdecException;
import ua.minevan.DsLib.Utils.DerEncoder;
import ua.minevan.DsLib.Utils.Pointer;
import ua.jalnedex.author.cryptolib.Gost28147;

/*
 * Slot layout: 'Q', 'L', 3-byte little-endian length of the encrypted key,
 * zero byte, encrypted key, then the key id text and the optional subject
 * text, each preceded by a 4-byte length field.
 */
class Zs2Slot {
	/**
	 * Supplies the digest, password-based, signer and random algorithms that every cryptographic
	 * step here uses.
	 */
	private CryptoAlgorithmFactory algs;

	/**
	 * Count of key bags that the label loops scan; with the default of 1 only the label "##0"
	 * matches.
	 */
	public int bagsLength = 1;
	private byte[] encryptedKey;
	private byte[] pkcs8key;
	/**
	 * Plaintext key after login; in the older scheme its first 8 bytes are a MAC and the DER key
	 * starts at offset 8, while in PBES2 the whole buffer is DER.
	 */
	private byte[] decryptedKey;

	/**
	 * Set by changePassword; getEncoded re-encrypts with cachedPsw and then resets it.
	 */
	public boolean modified;
	public boolean empty;
	/**
	 * Chosen once in the constructor; it selects the branch taken in login, getEncoded and
	 * pkcs8data.
	 */
	private boolean pkcs5format;
	public String description;
	public String fileName;

	private byte[] textKid, textSubj;
	private byte[] kid, pubkey;
	private Certificate externalCert;

	private boolean loggedIn;
	/**
	 * Kept while logged in so that getEncoded can re-encrypt; for an empty slot it is the password
	 * set by changePassword that login compares against.
	 */
	private String cachedPsw;

	public Zs2Slot(byte[] data, String fn,
			CryptoAlgorithmFactory algs_) throws DsDataCorruptedException
	{
		algs = algs_;
		description = fn;
		int i;
		loggedIn = false;
		// A null data array gives a slot with no key; login then succeeds only with a password set
		// earlier by changePassword.
		empty = (data == null);
		if (empty) return;

		// At least the 6-byte header plus one 4-byte length field must be present.
		if (data.length < 6 + 4 || data[0] != 'Q' || data[1] != 'L' ||
				data[5] != 0)
			throw new DsDataCorruptedException();
		// Worked example: header bytes 0x10, 0x02, 0x00 give 16 + 2*256 = 528 bytes of encrypted
		// key.
		int kdlen = (data[2] & 255) + (data[3] & 255) * 0x100 + (data[4] & 255)
				* 0x10000;
		i = 6 + kdlen;
		if (i > data.length)
		{
			throw new DsDataCorruptedException();
		}
		encryptedKey = new byte[kdlen];
		System.arraycopy(data, 6, encryptedKey, 0, kdlen);

		if (i + 4 > data.length) throw new DsDataCorruptedException();
		// Only the first three of the four length bytes are read; the fourth is skipped by i += 4.
		int kidlen = (data[i + 0] & 255) + (data[i + 1] & 255) * 0x100
				+ (data[i + 2] & 255) * 0x10000;
		i += 4;
		if (i + kidlen > data.length) throw new DsDataCorruptedException();
		textKid = new byte[kidlen];
		System.arraycopy(data, i, textKid, 0, kidlen);
		i += kidlen;

		textSubj = new byte[0];
		// The subject section is optional and is parsed only when at least four more bytes remain.
		if (i + 4 <= data.length)
		{
			kidlen = (data[i + 0] & 255) + (data[i + 1] & 255) * 0x100
					+ (data[i + 2] & 255) * 0x10000;
			i += 4;
			if (i + kidlen > data.length) throw new DsDataCorruptedException();
			textSubj = new byte[kidlen];
			System.arraycopy(data, i, textSubj, 0, kidlen);
			i += kidlen;
		}

		pkcs5format = isPkcs5Format(encryptedKey);

		if (textKid.length > 1)
		{
			// hex text key id to bytes
			kid = new byte[textKid.length / 2];
			// Each hex digit becomes a nibble: letters have bit 0x40 set and get 9 added, so 'B'
			// (0x42) becomes 0x4B and masks to 0xB, while '7' masks to 7; even positions shift
			// into the high nibble, and an odd trailing digit is dropped because kid has length/2
			// bytes.
			for (i = 0; i < kid.length * 2; i++)
			{
				byte b = textKid[i];
				b += (byte) (((b & 0x40) >> 6) * 9);
				b &= 0xF;
				b <<= 4 - (i & 1) * 4;
				kid[i / 2] |= b;
			}
		}
	}

	// ////////////////////////////////////////////////////
	private byte[] DerGetBytes(Pointer d, String path)
	{
		// Returns null instead of throwing when the DER path is absent, so callers test for null;
		// the byte[] overload below behaves the same way.
		byte[] ret;
		try
		{
			ret = Ddec.DerGetElementBuf(d, path);
		}
		catch (DdecException e)
		{
			ret = null;
		}
		return ret;
	}

	private byte[] DerGetBytes(byte[] d, String path)
	{
		byte[] ret;
		try
		{
			ret = Ddec.DerGetElementBuf(d, path);
		}
		catch (DdecException e)
		{
			ret = null;
		}
		return ret;
	}

	/**
	 * Derives the older-scheme cipher from the password. The password is converted to Windows-1251
	 * bytes, falling back to the platform default, and then hashed. The first 8 bytes of the first
	 * digest become the sync value. The digest is rehashed five more times and that sixth digest
	 * is the key used with the fixed table given to getVector.
	 */
	private Gost28147 getEncryptor(String pass)
	{
		byte[] buf;
		try
		{
			buf = pass.getBytes("Windows-1251");
		}
		catch (UnsupportedEncodingException e)
		{
			buf = pass.getBytes();
		}
		MessageDigestAlg G34311 = algs.getDigestAlg(
				"1.2.804.2.1.1.1.1.2.1", (byte[]) null,
				(Certificate) null);
		G34311.update(buf);
		// Clears the password bytes once they have been hashed.
		ArrayUtil.clear(buf);
		buf = G34311.getDigest();
		byte[] bbs = new byte[8];
		System.arraycopy(buf, 0, bbs, 0, 8);
		for (int i = 0; i < 5; i++)
		{
			G34311.update(buf);
			buf = G34311.getDigest();
		}

		Gost28147 G;
		G = new Gost28147(Gost28147
				.getVector(
						"400D9F7957C1ACF28ABED466E53B28134A6334ABE5D116CCBD00F257799E882F7D11E942A7C3502C04FABB6E98D5863FD2A8E057FC13312FB5746B9E46CD098A"),
						buf, false);
		// login and getEncoded call ClearSync before computing the MAC, so only M3Enc and M3Dec
		// start from this sync value.
		G.SetSync(bbs);
		return G;
	}
	/**
	 * Requires a DER SEQUENCE whose length byte is between 0x80 and 0x83, whose total size equals
	 * the buffer, and whose first OID is PBES2.
	 */
	private static boolean isPkcs5Format(byte[] eKey)
	{
		if (eKey[0] != 0x30 || (eKey[1] & 0xFC) != 0x80) return false;
		if (Ddec.DerGetTotalSize(eKey) != eKey.length) return false;
		String s = Ddec.TryGetElementOid(eKey, "SSD");
		return s != null && "1.2.840.113549.1.5.13".equals(s);//pbesv2oid
	}

	// ////////////////////////////////////////////////////
	// реализация определенных api
	public int certByPublic(byte[] pkbuf)
	{
		// Compares the key element at "SsG" with the external certificate's public key; only index
		// 0 can match.
		if (pkbuf == null) return -1;
		pkbuf = Ddec.TryGetElementBuf(pkbuf, "SsG");
		if (externalCert != null)
		{
			try
			{
				if (Arrays.equals(pkbuf, externalCert.getPublicKey())) return 0;
			}
			catch (CertificateException e)
			{
				; // nop
			}
		}
		return -1;
	}

	public boolean changePassword(String oldpsw, String newpsw)
			throws DsAlgorithmException, KeyStoreException
	{
		if (loggedIn)
		{
			// When logged in, the old password must equal the cached one; the new password takes
			// effect at the next getEncoded.
			if (!oldpsw.equals(cachedPsw)) return false;
			cachedPsw = newpsw;
			modified = true;
		}
		else
		{
			if (empty)
			{
				// For an empty slot the old password is not checked and modified stays false; only
				// the password that login will accept changes.
				cachedPsw = newpsw;
			}
			else
			{
				if (login(oldpsw))
				{
					cachedPsw = newpsw;
					modified = true;
					// Because modified is set, logout runs getEncoded, which re-encrypts with the
					// new password before the plaintext is cleared.
					logout();
				}
				else return false;
			}
		}
		return true;
	}

	public int findExternalCertificates(String proposed)
	{
		if (proposed != null && proposed.length() > 0)
		{
			String[] arr = proposed.split(";");
			for (String uri : arr)
			{
				// A leading "*" is replaced by the directory of fileName; if fileName is null, the
				// entry is skipped.
				if (uri.startsWith("*"))
				{
					uri = fileName == null ? null : PathUtil
							.getDirectoryName(fileName)
							+ uri.substring(1);
				}
				if (uri != null && uri.length() > 0)
				{
					CertstoreDir certstoreDir = new CertstoreDir(uri);
					byte[] buf = certstoreDir.findCertificate(1, kid);
					if (buf != null)
					{
						try
						{
							Certificate c = new Certificate(buf);
							// A found certificate replaces the current one only when there is none
							// or the current one is self-signed, so the first non-self-signed
							// match stays.
							if (externalCert == null || externalCert.isSelfSigned())
								externalCert = c;
						}
						catch (CertificateException e)
						{
							// pass
						}
					}
				}
			}
		}
		return externalCert != null ? 1 : 0;
	}

	public int findExternalCertificatesCMP(UriTransport transport,
			String proposed)
	{
		if (proposed != null && proposed.length() > 0)
		{
			String[] arr = proposed.split(";");
			for (String u : arr)
			{
				if (u != null && u.length() > 0)
				{
					CertstoreCms cms = null;
					try
					{
						// An IOException leaves cms null, and that URI is passed over.
						cms = DatSlot.RequestCmpServer(
								transport, u, kid, null, 0);
					}
					catch (IOException e1)
					{
						;
					}
					boolean found2 = false;
					if (cms != null)
					{
						for (int idx = 0; idx < bagsLength; idx++)
						{
							try
							{
								byte[] buf = cms.findCertificate(1, kid);
								if (buf != null)
								{
									Certificate c = new Certificate(buf);
									if (externalCert == null || externalCert.isSelfSigned())
										externalCert = c;
									found2 = true;
								}
							}
							catch (CertificateException e)
							{
								// pass
							}
						}
					}
					boolean found = externalCert != null;
					// The search stops at the first URI whose response yielded a certificate.
					if (found2 && found) break;
				}
			}
		}
		return externalCert != null ? 1 : 0;
	}

	public String getBagLabel(int idx)
	{
		// Labels are "##" followed by the index, for example "##0".
		return "##" + Integer.toString(idx);
	}

	public Certificate getCert(int idx)
	{
		return idx == 0 ? externalCert : null;
	}

	public byte[] getEncoded() throws DsAlgorithmException,
			KeyStoreInvalidOperationException
	{
		if (modified)
		{
			if (!loggedIn) throw new KeyStoreInvalidOperationException(
					"not logged in", null);
			if (pkcs5format)
			{
				byte[] buf;
				// updated Slot encoding

				DerEncoder enc = new DerEncoder();
				int i;
				byte[] ssd;
				buf = new byte[0x10];
				algs.generateRandom(buf);
				// Uses a fresh 16-byte random salt and 1000 iterations, so every re-encoding
				// produces a different ciphertext.
				PasswordBasedAlg pbses = algs.getPasswordBasedAlg(cachedPsw, "1.2.840.113549.1.5.13",
								buf,
								1000, "1.2.804.2.1.1.1.1.1.2",
								"1.2.804.2.1.1.1.1.1.1.3");

				enc.SeqBegin(); // EncryptedContentInfo
				enc.SeqBegin(); // AlgorithmIdentifier
				enc.addOid(pbses.getOid());
				enc.addDerParams(pbses.getParams());
				enc.SeqEnd();

				ContentEncryptionAlg cea = pbses.getEncryptor();
				if (cea == null) throw (new DsAlgorithmException());

				// The output buffer has 0x40 spare bytes and is then trimmed to the count returned
				// by encryptFinal.
				ssd = new byte[decryptedKey.length + 0x40];
				i = cea.encryptFinal(decryptedKey, 0, decryptedKey.length, ssd,
						0);
				ssd = ArrayUtil.resizeOf(ssd, i);
				enc.addOctets(ssd);
				enc.SeqEnd();
				encryptedKey = enc.getEncoded();
			}
			else
			{
				// old format (backward compatibility)
				encryptedKey = decryptedKey.clone();
				// The MAC over bytes 8 onward is computed from a cleared sync into the first 8
				// bytes; a fresh encryptor then encrypts the whole buffer, which is the reverse of
				// the order login uses.
				Gost28147 G = getEncryptor(cachedPsw);
				G.ClearSync();
				G.MAC(encryptedKey, 8, encryptedKey.length - 8);
				G.GetMAC8(encryptedKey, 0);
				G = getEncryptor(cachedPsw);
				G.M3Enc(encryptedKey, 0, encryptedKey.length);
			}
			modified = false;
		}

		if (encryptedKey != null)
		{

			byte[] buf = new byte[2 + 4 + encryptedKey.length + 4
					+ textKid.length + 4 + textSubj.length];

			int i = 0;
			buf[i + 0] = 'Q';
			buf[i + 1] = 'L';
			i += 2;
			int n = encryptedKey.length;
			// Each length is written little-endian into the first two of its four bytes; the other
			// bytes stay zero in the new array, which also supplies the zero byte at index 5 that
			// the constructor checks.
			buf[i + 0] = (byte) (0xFF & (n >> 8 * 0));
			buf[i + 1] = (byte) (0xFF & (n >> 8 * 1));
			i += 4;
			System.arraycopy(encryptedKey, 0, buf, i, n);
			i += n;

			n = textKid.length;
			buf[i + 0] = (byte) (0xFF & (n >> 8 * 0));
			buf[i + 1] = (byte) (0xFF & (n >> 8 * 1));
			i += 4;
			System.arraycopy(textKid, 0, buf, i, n);
			i += n;

			n = textSubj.length;
			buf[i + 0] = (byte) (0xFF & (n >> 8 * 0));
			buf[i + 1] = (byte) (0xFF & (n >> 8 * 1));
			i += 4;
			System.arraycopy(textSubj, 0, buf, i, n);

			return buf;
		}
		// An empty slot never received an encryptedKey, so it cannot be encoded.
		throw new KeyStoreInvalidOperationException("empty slot", null);
	}

	public boolean isLoggedIn()
	{
		return loggedIn;
	}

	public int keyByCertId(byte[] cid)
	{
		if (cid == null || cid.length < 3) return -1;
		// Tag 48 is a DER SEQUENCE and is checked against the certificate; tag 4 is an OCTET
		// STRING whose 2-byte header is skipped before comparing with kid, so 04 14 followed by 20
		// bytes compares those 20 bytes.
		if (cid[0] == 48)
		{
			return externalCert != null &&
				externalCert
					.isMyIdentifier(cid) ? 0 : -1;
		}
		else if (cid[0] == 4)
		{
			return keyByKeyIdentifier(Arrays.copyOfRange(cid, 2, cid.length));
		}
		return -1;
	}

	public int keyByKeyIdentifier(byte[] kid2)
	{
		return Arrays.equals(kid, kid2) ? 0 : -1;
	}

	public int keyByLabel(String lab)
	{
		for (int i = 0; i < bagsLength; i++)
		{
			if (lab.equals(getBagLabel(i))) return i;
		}
		return -1;
	}

	public int keyByPublic(byte[] buf)
	{
		buf = Ddec.TryGetElementBuf(buf, "SsG");
		// The public key is derived from the private key at most once and then cached, so matches
		// still work after logout.
		if (pubkey == null && loggedIn)
		{
			PrivateKey sa = algs.getSignerAlg(pkcs8data(0), null, 0, null);
			if (sa != null)
			{
				try
				{
					pubkey = Ddec.TryGetElementBuf(sa.getPublicKeyInfo(), "SsG");
				}
				catch (DsException e)
				{
					;// ignore
				}
				sa.cleanup();
			}
		}
		return Arrays.equals(buf, pubkey) ? 0 : -1;
	}

	public byte[] keyIdByLabel(String lab)
	{
		for (int i = 0; i < bagsLength; i++)
			if (lab.equals(getBagLabel(i))) return kid;
		return null;
	}

	public boolean login(String psw) throws KeyStoreException,
			DsAlgorithmException
	{
		// Calling login twice without logout is an error, not a no-op.
		if (loggedIn) throw new KeyStoreException("already loggedIn", null);
		int i;
		if (empty)
		{
			if (cachedPsw != null && cachedPsw.equals(psw))
				loggedIn = true;
			else
				return false;
		}
		else if (pkcs5format)
		{
			// The algorithm OID and its parameters come from the AlgorithmIdentifier; the
			// ciphertext is read from "SsQ".
			String soid = Ddec.TryGetElementOid(encryptedKey, "SSD");
			byte[] buf = DerGetBytes(encryptedKey, "SSds");
			PasswordBasedAlg pbse = algs.getPasswordBasedAlg(psw, soid, buf);
			ContentEncryptionAlg cea = pbse.getEncryptor();

			if (cea == null) throw (new DsAlgorithmException());

			buf = DerGetBytes(encryptedKey, "SsQ");
			buf = Arrays.copyOf(buf,
					i = cea.decryptFinal(buf, 0, buf.length));
			decryptedKey = buf;
			// A wrong password is detected by structure: the plaintext must be a SEQUENCE whose
			// DER size equals its length and that contains an element at "SiSdx".
			if (!(decryptedKey[0] == 48)
					|| Ddec.DerGetTotalSize(decryptedKey) != decryptedKey.length ||
					DerGetBytes(decryptedKey, "SiSdx") == null)
				return false;
		}
		else
		{
			Gost28147 G;
			// old format (backward compatibility)
			G = getEncryptor(psw);
			decryptedKey = Arrays.copyOf(encryptedKey,
					encryptedKey.length);
			// Decrypts, recomputes the MAC from a cleared sync over bytes 8 onward and checks it
			// against the first 8 bytes, then requires DER at offset 8 that fills the rest.
			G.M3Dec(decryptedKey, 0, decryptedKey.length);
			G.ClearSync();
			G.MAC(decryptedKey, 8, decryptedKey.length - 8);
			boolean f = G.CheckMAC8(decryptedKey, 0);
			if (!f || decryptedKey[8] != 0x30 ||
					Ddec.DerGetTotalSize(new Pointer(
							decryptedKey, 8)) != decryptedKey.length - 8)
				return false;
		}

		cachedPsw = psw;
		loggedIn = true;
		return true;
	}

	public void logout() throws DsAlgorithmException,
			KeyStoreInvalidOperationException
	{
		// Pending changes are written first, while loggedIn and cachedPsw are still set, because
		// getEncoded needs both.
		if (modified) getEncoded();
		if (decryptedKey != null) ArrayUtil.clear(decryptedKey);
		if (pkcs8key != null) ArrayUtil.clear(pkcs8key);
		pkcs8key = null;
		cachedPsw = null;
		loggedIn = false;
	}

	/**
	 * For the older scheme, builds a sequence of the integer 0, the element at "Sis" and the
	 * octets of "SisQI" in reverse order; the result is cached in pkcs8key until logout.
	 */
	public byte[] pkcs8data(int idx)
	{
		if (idx != 0 || !loggedIn) return null;
		if (pkcs8key == null)
			if (pkcs5format)
				pkcs8key = decryptedKey.clone();
			else
			{
				DerEncoder deb = new DerEncoder();
				byte[] s1 = DerGetBytes(new Pointer(decryptedKey, 8), "Sis");
				byte[] s2 = DerGetBytes(new Pointer(decryptedKey, 8), "SisQI");

				deb.SeqBegin();
				deb.addInteger(0);
				deb.addObject(s1);
				deb.addOctetsReverse(s2);
				deb.SeqEnd();
				pkcs8key = deb.getEncoded();
			}
		return pkcs8key;
	}

	public boolean trySuitableCertificate(int idx, Certificate c)
	{
		// Uses the same replacement rule as the search methods: only a missing or self-signed
		// certificate is replaced.
		if (idx != 0) return false;
		if (externalCert == null || externalCert.isSelfSigned())
			externalCert = c;
		else
			return false;
		return true;
	}
}
