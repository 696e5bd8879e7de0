/*
 * Holds one key slot of a Dat container: an encrypted key blob plus optional key-identifier info.
 * Login derives a cipher key from the password, decrypts the blob, checks its MAC, and rebuilds
 * one or two private keys (bags) in pkcs8 form. login sets loggedIn, cachedPsw, decryptedKey and
 * pkcs8keys, and logout clears them. changePassword marks the slot modified, so the next
 * getEncoded re-encrypts it under the cached password. Each bag's certificate is gathered from
 * directories, CMP servers or callers. Lookup methods map identifiers, labels, certificates and
 * public keys to bag index 0 or 1.
 */
package ua.ELNEBEX.keystore;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import ua.minevan.DsLib.Algorithms.CryptoAlgorithmFactory;
import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.CertificateException;
import ua.minevan.DsLib.Certificates.CertstoreCms;
import ua.minevan.DsLib.Certificates.CertstoreDir;
import ua.minevan.DsLib.CmsSigned;
import ua.minevan.DsLib.DsDataCorruptedException;
import ua.minevan.DsLib.DsException;
import ua.minevan.DsLib.KeyStores.KeyStoreException;
import ua.minevan.DsLib.KeyStores.KeyStoreLoginRequiredException;
import ua.minevan.DsLib.PrivateKeys.PrivateKey;
import ua.minevan.DsLib.Transport.HttpTransport;
import ua.minevan.DsLib.Transport.UriTransport;
import ua.minevan.DsLib.Utils.ArrayUtil;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DerEncoder;
import ua.jalnedex.author.cryptolib.Gost28147;
import ua.jalnedex.author.cryptolib.Gost34311;

/**
 * One key slot of Dat file
 */
class DatSlot {
	
	public String description;
    public int bagsLength = 2;        // number of key bags, 1 or 2
	/**
	 * Set by changePassword and cleared by getEncoded after re-encryption. While it is true,
	 * getEncoded and logout rewrite encryptedKey.
	 */
	public boolean modified;
	/**
	 * True when the slot was built without an encrypted key. Login then accepts only the password
	 * cached by changePassword.
	 */
	public boolean empty;
	/**
	 * Used to resolve '*' entries in findExternalCertificates. While it is null, those entries are
	 * skipped.
	 */
	public String fileName;
	
	private CryptoAlgorithmFactory algs;
	private byte[] encryptedKey;
	private byte[][] kids = new byte[][]{  // key identifiers
		null, null};
	/**
	 * Bytes 16..47 and 48..79 of this buffer become the two key identifiers.
	 */
	private byte[] keyidInfo;
	private byte[][] pubkeys = new byte[][]{ // internal copy of public keys
		null, null};
	private byte[] decryptedKey;
	/**
	 * Index 0 is filled by ParseSignatureKey and index 1 by ParseEncryptionKey. Both are zeroed on
	 * logout.
	 */
	private byte[][] pkcs8keys = new byte[][]{ // private keys in pkcs8 form
		null, null};
	/**
	 * Password from the last successful login or changePassword; getEncoded encrypts with it.
	 */
	private String cachedPsw;
	private boolean loggedIn;
	private Certificate[] externalCerts = new Certificate[]{ // external certificates
		null, null};
		
	public DatSlot(byte[] _encryptedKey, byte[] _keyidInfo, String _description,
			CryptoAlgorithmFactory _algs ) throws DsDataCorruptedException
	{
		algs = _algs;
		description = _description;
		loggedIn = false;
		// A null blob makes an empty slot that keeps only the description and the algorithm
		// factory.
		empty = (_encryptedKey == null);
		bagsLength = 2;
		
		if (empty)
			return;
		
        // Rejects blobs shorter than 64 bytes, and blobs whose outer DER length differs from the
        // array length, such as data with trailing bytes.
        if ((_encryptedKey.length < 64)
                || (Ddec.DerGetTotalSize(_encryptedKey) != _encryptedKey.length)) {
            throw (new DsDataCorruptedException());
        }
        
        String oid = Ddec.TryGetElementOid(_encryptedKey, "SSD");
        if(oid == null || !oid.equals("1.3.6.1.4.1.19398.1.1.1.2"))
        {
            throw (new DsDataCorruptedException());
        }
        
        encryptedKey = _encryptedKey;
        
        // Without usable key-id info, kids stay null and bagsLength stays 2 until login runs
        // parseContainer.
        if (_keyidInfo == null || _keyidInfo.length < 80 || _keyidInfo[0] != 1) {
			// seems that keyid info can be unavailable
			return;
		}
        
        keyidInfo = _keyidInfo;
        
        // A zero at offset 4 or 8 marks the second bag as absent.
        if(keyidInfo[4] == 0 || keyidInfo[8] == 0)
        	bagsLength = 1;
        
        kids[0] = new byte[32];
        // The two 32-byte copies end at offset 80, which is why at least 80 bytes are required.
        System.arraycopy(keyidInfo, 16, kids[0], 0, 32);
        kids[1] = new byte[32];
        System.arraycopy(keyidInfo, 48, kids[1], 0, 32);
	}
	
	/**
	 * Returns whatever Ddec.TryGetElementBuf yields for the path, which may be null.
	 */
	private static byte[] DerGetBytes(byte[] buf, String path)
	{
        return Ddec.TryGetElementBuf(buf, path);
	}
	
    /**
     * Builds a pkcs8-style DER structure for the encryption key. Part 1 encodes the algorithm
     * parameters, either as a curve OID or as an explicit parameter sequence. Part 2 wraps the
     * bit-reversed private value with version 0, an algorithm OID and those parameters.
     */
    static byte[] ParseEncryptionKey(byte[] decryptedKey)
    {
    	byte[] pk;
    	byte[] parameters;
    	byte[] hsk_value;
		
		/* part 1 - algorithm params */
    	{
    		pk = DerGetBytes(decryptedKey, "Sisqj0:1.3.6.1.4.1.19398.1.1.2.2 Us");
    		hsk_value = DerGetBytes(pk, "SxQ");

    		DerEncoder temp = new DerEncoder();
    		String curveOid = Ddec.TryGetElementOid(pk, "SD");
    		
    		// When a curve OID is present, it alone stands for the parameters; otherwise the
    		// explicit description is re-encoded.
    		if (curveOid != null) {
    			temp.addOid(curveOid);
    		} else {
    			
				temp.SeqBegin();
				int a = Ddec.TryGetElementInt(pk, "SSoe0SI");
				int b = Ddec.TryGetElementInt(pk, "SSoe0SiI");
				int p = 0;
				int q = 0;
				
				// When the second integer reads as 0, b, p and q are read from a nested sequence
				// instead.
				if(b == 0){
					b = Ddec.TryGetElementInt(pk, "SSoe0SiSI");
					p = Ddec.TryGetElementInt(pk, "SSoe0SiSiI");
					q = Ddec.TryGetElementInt(pk, "SSoe0SiSiiI");
				}

				temp.SeqBegin();
				temp.addInteger(a);
				
				// If b is 0, only a is written. If q is 0, a and b are written. Otherwise a is
				// followed by a nested sequence of q, p, b.
				if(b !=0 ){
					if(q == 0)
						temp.addInteger(b);
					else{
						temp.SeqBegin();
						temp.addInteger(q);
						temp.addInteger(p);
						temp.addInteger(b);
						temp.SeqEnd();
					}
				}
				
				temp.SeqEnd();
				temp.addObject(Ddec.TryGetElementBuf(pk, "SSoe0si"));
				// Both octet values are written in reversed byte order.
				temp.addOctetsReverse(Ddec.TryGetElementBuf(pk, "SSoe0siQ"));
				temp.addObject(Ddec.TryGetElementBuf(pk, "SSoe0siqi"));
				temp.addOctetsReverse(Ddec.TryGetElementBuf(pk, "SSoe0siqiQ"));
				temp.SeqEnd();
            }
    		
			parameters = temp.getEncoded();
    	} // end of part 1
		
		/* part 2 - private key */
    	{
    		pk = DerGetBytes(decryptedKey, "Sisqj0:1.3.6.1.4.1.19398.1.1.2.3 UG");
    		// bitReverse changes pk in place before it becomes the private key octets.
    		ArrayUtil.bitReverse(pk);
    		
    		DerEncoder textBa = new DerEncoder();
    		textBa.SeqBegin();
    		textBa.addInteger(0);

    		textBa.SeqBegin();
    		textBa.addOid("1.2.804.2.1.1.1.1.3.1.1");

    		textBa.SeqBegin();
    		textBa.addObject(parameters); // 1 (parameters)
    		if (hsk_value != null)
    			textBa.addOctets(hsk_value);  // 2 (optional octets)
    		textBa.SeqEnd();

    		textBa.SeqEnd();
    		textBa.addOctets(pk);
    		textBa.SeqEnd();

    		return textBa.getEncoded();
    	}
    }
    
    /**
     * Produces a SEQUENCE of version 0, the parameters element copied unchanged, and the key value
     * as octets.
     */
    static byte[] ParseSignatureKey(byte[] decryptedKey)
    {
    	byte[] parameters = DerGetBytes(decryptedKey, "Sis");
    	byte[] keyValue = DerGetBytes(decryptedKey, "SisQ");
    	
    	DerEncoder textBa = new DerEncoder();
    	textBa.SeqBegin();
    	textBa.addInteger(0);

    	textBa.addObject(parameters);
    	
    	textBa.addOctets(keyValue);
    	textBa.SeqEnd();

    	return textBa.getEncoded();
    }
	
	public static CertstoreCms RequestCmpServer(
			UriTransport uri,
			String server,
			byte[] keyid1,
			byte[] keyid2,
			int keyType) throws IOException
	{
        // Определить количество ключей, необходимых для аутентификации
        int keycount = (keyid2 == null) ? 1 : 2;

        // Заполнить массив данных для запроса серверу
        byte[] data;
        {
            // The buffer is 120 bytes: byte 0 is 13, byte 8 is the key count, identifiers start at
            // 12 and 44, and the flags sit at 108 and 112.
            byte[] data_tmp = new byte[28 * 4 + 8];
            data_tmp[0] = 13;
            data_tmp[8] = (byte) keycount;
            if (keyid1 != null)
                System.arraycopy(keyid1, 0, data_tmp, 12, keyid1.length);
            if (keyid2 != null)
                System.arraycopy(keyid2, 0, data_tmp, 44, keyid2.length);
            // keyType 1 sets the first flag; keyType 2 or more sets both.
            if (keyType > 0) data_tmp[28 * 3 + 16 + 8] = 1;
            if (keyType > 1) data_tmp[28 * 3 + 16 + 8 + 4] = 1;
            data_tmp[28 * 3 + 16 + 8 + 4 + 4] = 0;

            DerEncoder textBa = new DerEncoder();
            textBa.SeqBegin();
            textBa.addOid("1.2.840.113549.1.7.1");
            textBa.SpecificBegin((byte) 0xA0);
            textBa.addOctets(data_tmp);
            textBa.SpecificEnd();
            textBa.SeqEnd();

            data = textBa.getEncoded();
        }

        // Добавить префикс ссылки
        if ((uri instanceof HttpTransport) && !server.startsWith("http")) 
        	server="http://"+server;

        // Добавить суффикс ссылки
        if (!server.endsWith("/")) 
        	server += "/services/cmp/";

        // Отправить запрос
        byte[] p7_data = Ddec.TryGetElementBuf(
                uri.post(server, data, null, null), "SdE0Q");
        // The first 8 bytes of the reply element are skipped before CMS parsing, so the element
        // must be longer than that.
        if ((p7_data == null) || (p7_data.length <= 8))
            return null;

        // Поиск цепочки сертификатов
        byte[] p7_cs_data = new byte[p7_data.length - 8];
        System.arraycopy(p7_data, 8, p7_cs_data, 0, p7_cs_data.length);
        try {
            // A parse failure yields null instead of propagating.
            CmsSigned p7_cs = new CmsSigned(p7_cs_data);
            return new CertstoreCms(p7_cs);
        } catch (DsException e) {
            return null;
        }
		
	}
	
	/**
	 * Encodes the password as Windows-1251, or the platform default if that is unavailable, and
	 * hashes it with Gost34311. The 32-byte digest is then rehashed 9999 times, giving 10000
	 * rounds in total. The result keys a Gost28147 cipher.
	 */
	private Gost28147 getEncryptor(String _psw)
	{
		byte[] pass;
		try {
			pass = _psw.getBytes("Windows-1251");
		}
		catch (UnsupportedEncodingException e) {
			pass = _psw.getBytes();
		}

		Gost34311 digest = new Gost34311(null, null, true);
		digest.Hash(pass, pass.length);
		// The password bytes are zeroed as soon as they have been hashed.
		ArrayUtil.clear(pass);
		byte[] key = digest.HashEnd();

		// Each round hashes the previous 32-byte digest.
		for (int i = 0; i < 9999; i++) {
			digest.Hash(key, 32);
			key = digest.HashEnd();
		}

		digest.Clear();

		// The same constant vector is used for every slot, so the cipher state depends only on the
		// password.
		byte[] synchro = Gost28147.getVector(
				"400D9F7957C1ACF28ABED466E53B28134A6334ABE5D116CCBD00F257799E882F"
				+ "7D11E942A7C3502C04FABB6E98D5863FD2A8E057FC13312FB5746B9E46CD098A");
		return new Gost28147(synchro, key, false);
	}
	
	/**
	 * Rebuilds the bags from the decrypted container, replacing any identifiers taken from
	 * keyidInfo. Bag 0 always holds the signature key. Bag 1 is added only when a second
	 * identifier element exists.
	 */
	private void parseContainer()
	{
    	// part 1 - private key
        bagsLength = 1;
        kids[0] = DerGetBytes(decryptedKey,"Sisqj0:1.3.6.1.4.1.19398.1.1.2.1 UQ");
        
        pkcs8keys[0] = DatSlot.ParseSignatureKey(decryptedKey);
        
    	// part 2 - encryption key
        byte[] controllerId = DerGetBytes(decryptedKey,
    			"Sisqj0:1.3.6.1.4.1.19398.1.1.2.5 UQ");
        
        if(controllerId != null){
        	bagsLength = 2;
        	kids[1] = controllerId;
        	pkcs8keys[1] = DatSlot.ParseEncryptionKey(decryptedKey);	
        }
        
	}
	
	/**
	 * Compares the certificate's public key with each bag's external certificate. A
	 * CertificateException skips that bag, and -1 means no match.
	 */
	public int certByPublic(byte[] _cert)
	{
		byte[] _pbk;
		if (_cert == null)
			return -1;
		_pbk = Ddec.TryGetElementBuf(_cert, "SsG");
		
		for (int i = 0; i < bagsLength; i++) {
			if (externalCerts[i] != null) {
				try {
					if (!Arrays.equals(_pbk, externalCerts[i].getPublicKey())) {
						continue;
					}
					return i;
				} catch (CertificateException e) {
				}
			}
		}
		return -1;
	}
	
	/**
	 * If logged in, the old password must equal the cached one. An empty slot takes the new
	 * password without any check. Otherwise it logs in with the old password, stores the new one,
	 * and logs out.
	 */
	public boolean changePassword(String _oldPsw, String _newPsw) throws KeyStoreException
	{
		if (loggedIn) {
			if (!_oldPsw.equals(cachedPsw)) {
				return false;
			}
			cachedPsw = _newPsw;
			modified = true;
		} else if (empty) {
			cachedPsw = _newPsw;
		} else {
			if (!login(_oldPsw)) {
				return false;
			}
			cachedPsw = _newPsw;
			modified = true;
			// Because modified is true, logout calls getEncoded, which re-encrypts the blob under
			// the new password before the buffers are cleared.
			logout();
		}
		return true;
	}
	
    /**
     * Searches each ';'-separated directory for every bag's certificate by key identifier. An
     * entry "*certs" becomes the directory of fileName followed by "certs". An existing
     * certificate is replaced only if it is self-signed. Returns how many bags have a certificate,
     * from 0 to bagsLength.
     */
    public int findExternalCertificates(String _path)
    {
        if ((_path != null) && (_path.length() > 0)) {
            String[] list = _path.split(";");
            for (String l : list) {

            	// Processing wildcard
				if(l.startsWith("*")) {
					l = fileName ==null? null : (PathUtil.getDirectoryName(fileName)+l.substring(1));
				}
			
				if(l == null || l.length() == 0) continue;
				
                CertstoreDir certstore = new CertstoreDir(l);
                for (int i = 0; i < bagsLength; i++) {
                    byte[] cert = certstore.findCertificate(1, kids[i]);
                    if (cert != null) {
                        try {
                            Certificate tmpCert = new Certificate(cert);
                            if ((externalCerts[i] == null)
                                    || externalCerts[i].isSelfSigned()) {
                                externalCerts[i] = tmpCert;
                            }
                        } catch (CertificateException e) {
                        }
                    }
                }
            }
        }

        int res = 0;
        for (int i = 0; i < bagsLength; i++) {
            if (externalCerts[i] != null) {
                res++;
            }
        }
        return res;
    }
	
    /**
     * Queries the CMP servers in list order, treating an IOException as an empty reply. The search
     * stops once a server returned a certificate and every needed bag has one. Returns the number
     * of bags with certificates.
     */
    public int findExternalCertificatesCMP(UriTransport transport,
			String cmp) {
		if ((cmp != null) && (cmp.length() > 0)) {
			String[] list = cmp.split(";");
			for (String s : list) {
				if ((s != null) && (s.length() > 0)) {
					CertstoreCms certstore;
					try {
						certstore = RequestCmpServer(transport, s, kids[0],
								kids[1], 0);
					} catch (IOException e) {
						certstore = null;
					}
					boolean newCerts = false;
					if (certstore != null) {
						for (int i = 0; i < bagsLength; i++) {
							try {
								byte[] cert = certstore.findCertificate(1,
										kids[i]);
								if (cert != null) {
									Certificate tmpCert = new Certificate(cert);
									if ((externalCerts[i] == null)
											|| externalCerts[i].isSelfSigned()) {
										externalCerts[i] = tmpCert;
									}
									// This is set whenever a certificate is found, even if it was
									// not stored.
									newCerts = true;
								}
							} catch (CertificateException e) {
							}
						}
					}
					// With a single bag, a certificate for bag 0 is enough.
					if ((externalCerts[0] != null)
							&& ((externalCerts[1] != null) || (bagsLength < 2))
							&& newCerts)
						break;
				}
			}
		}

		int res = 0;
		for (int i = 0; i < bagsLength; i++) {
			if (externalCerts[i] != null) {
				res++;
			}
		}
		return res;
	}
    
    /**
     * Labels are "##0" and "##1".
     */
    public String getBagLabel(int _index)
    {
    	return "##" + Integer.toString(_index);
    }
	
    public Certificate getCert(int _index)
    {
    	if (_index >= bagsLength) {
    		return null;
    	}
    	
    	return externalCerts[_index];
    }
    
    /**
     * When modified, encryption needs the login state and a length that is a multiple of 8. A
     * 250-byte key padded to 256 gives padLen 6. The MAC covers only the 250 key bytes. The whole
     * buffer is encrypted, and the 6 encrypted pad bytes are stored apart from the key part.
     */
    public byte[] getEncoded() throws KeyStoreException
    {
    	if (modified) {
    		if (!loggedIn) {
    			throw new KeyStoreLoginRequiredException();
    		}
    		if (decryptedKey.length % 8 != 0) {
    			throw new IllegalArgumentException("assert mod8");
    		}

    		int keyLen = Ddec.DerGetTotalSize(decryptedKey);
    		int padLen = decryptedKey.length - keyLen;
    		encryptedKey = (byte[]) decryptedKey.clone();

    		Gost28147 enc = getEncryptor(cachedPsw);
    		byte[] mac = new byte[4];
    		byte[] pad = new byte[padLen];
    		// The sync is reset before the MAC, matching login, so both sides compute from the
    		// same state.
    		enc.ClearSync();
    		enc.MAC(encryptedKey, 0, keyLen);
    		enc.GetMAC4(mac, 0);
    		enc.M1Enc(encryptedKey, 0, encryptedKey.length);
    		System.arraycopy(encryptedKey, keyLen, pad, 0, padLen);


    		DerEncoder textBa = new DerEncoder();
    		textBa.SeqBegin();
    		textBa.SeqBegin();
    		textBa.addOid("1.3.6.1.4.1.19398.1.1.1.2");
    		textBa.SeqBegin();
    		textBa.addOctets(mac); // MAC
    		textBa.addOctets(pad); // pad
    		textBa.SeqEnd();
    		textBa.SeqEnd();
    		// Only the first keyLen encrypted bytes go here; the encrypted padding is already in
    		// pad.
    		textBa.addSpecific((byte) 4, encryptedKey, keyLen);
    		textBa.SeqEnd();
    		encryptedKey = textBa.getEncoded();
    		modified = false;
    	}
    	
		// An unmodified slot returns its stored blob. A slot that never received one throws.
		if (encryptedKey != null) {
			return encryptedKey;
		}

    	throw new KeyStoreInvalidOperationException("empty slot", null);
    }
	
	public boolean isLoggedIn()
    {
    	return loggedIn;
    }
	
	/**
	 * A leading 0x30 means a certificate identifier, checked with isMyIdentifier. A leading 4
	 * means an octet string, whose 2-byte header is dropped: 04 20 plus 32 bytes yields a 32-byte
	 * identifier. Inputs shorter than 3 bytes give -1.
	 */
	public int keyByCertId(byte[] _keyIdentifierOrCertId)
	{
		if (_keyIdentifierOrCertId == null) {
			return -1;
		}
		if (_keyIdentifierOrCertId.length < 3) {
			return -1;
		}

		if (_keyIdentifierOrCertId[0] == 0x30) {
			for (int i = 0; i < bagsLength; i++) {
				if (externalCerts[i] != null) {
					if ((externalCerts[i].isMyIdentifier(_keyIdentifierOrCertId))) {
						return i;
					}
				}
			}
			return -1;
		}

		if (_keyIdentifierOrCertId[0] == 4) {
			byte[] newKid = new byte[_keyIdentifierOrCertId.length - 2];
			System.arraycopy(_keyIdentifierOrCertId, 2, newKid, 0, newKid.length);
			return keyByKeyIdentifier(newKid);
		}

		return -1;
	}
	
	public int keyByKeyIdentifier(byte[] _keyIdentifier)
	{
		if (Arrays.equals(kids[0], _keyIdentifier)) {
			return 0;
		}
		if (Arrays.equals(kids[1], _keyIdentifier)) {
			return 1;
		}
		return -1;
	}
	
    public int keyByLabel(String _label)
    {
    	for (int i = 0; i < bagsLength; i++)
    	{
    		if (_label.equals(getBagLabel(i))) {
    			return i;
    		}
    	}
    	return -1;
    }
	
	/**
	 * While logged in, it derives each missing bag public key from the private key and caches it
	 * in pubkeys. The cache survives logout, so later matches need no login.
	 */
	public int keyByPublic(byte[] _pubData)
	{
		byte[] pbk = Ddec.TryGetElementBuf(_pubData, "SsG");
		for (int i = 0; i < bagsLength; i++) {
			PrivateKey pk;
			if (pubkeys[i] == null && loggedIn) {
				if ((pk = algs.getSignerAlg(pkcs8data(i), null, 0, null)) != null)
				{
					try
					{
						pubkeys[i] = Ddec.TryGetElementBuf(pk.getPublicKeyInfo(), "SsG");
					}
					catch (DsException e)
					{
					}
					// The signer key is released as soon as its public key has been read.
					pk.cleanup();
				}
			}
			if (Arrays.equals(pbk, pubkeys[i])) {
				return i;
			}
		}
		return -1;
	}
	
    public byte[] keyIdByLabel(String _label)
    {
    	for (int i = 0; i < bagsLength; i++)
    	{
    		if (_label.equals(getBagLabel(i))) {
    			return kids[i];
    		}
    	}
    	return null;
    }
	
    /**
     * An empty slot accepts only the cached password. Otherwise it joins the key part and the
     * optional padding, decrypts them, and checks the 4-byte MAC over the key part. The result
     * must also be a DER sequence exactly as long as the key part. A wrong password has to fail
     * only one of these checks.
     */
    public boolean login(String _psw) throws KeyStoreException
    {
    	if (loggedIn) {
    		throw new KeyStoreException("already loggedIn", null);
    	}

    	if (empty) {
    		if (cachedPsw != null && cachedPsw.equals(_psw)) {
    			loggedIn = true;
    			return true;
    		}
    		return false;
    	}
    	
        byte[] val1 = DerGetBytes(encryptedKey,"SsQ");
    	byte[] val2 = DerGetBytes(encryptedKey,"SSdSQ");
    	byte[] val3 = DerGetBytes(encryptedKey,"SSdSqQ");
    	// When the padding element is absent, the padding length is 0.
    	int paddingLen =  val3 != null ? val3.length : 0;

    	decryptedKey = new byte[val1.length + paddingLen];
    	System.arraycopy(val1, 0, decryptedKey, 0, val1.length);
        if(paddingLen > 0)
    	{
    		System.arraycopy(val3, 0, decryptedKey, val1.length, paddingLen);
    	}

    	Gost28147 enc = getEncryptor(_psw);
    	enc.M1Dec(decryptedKey, 0, decryptedKey.length);

    	enc.ClearSync();
    	enc.MAC(decryptedKey, 0, val1.length);
    	if (enc.CheckMAC4(val2, 0))
    	{
    		if (decryptedKey[0] == 0x30
    				&& Ddec.DerGetTotalSize(decryptedKey) == val1.length)
    		{
    			parseContainer();

    			cachedPsw = _psw;
    			loggedIn = true;
    			return true;
    		}
    	}
    	return false;
    }
	
	/**
	 * Writes pending changes first, then zeroes the key buffers. Public keys and certificates are
	 * kept.
	 */
	public void logout() throws KeyStoreException
	{
		if (modified) {
			getEncoded();
		}
		if (decryptedKey != null) {
			ArrayUtil.clear(decryptedKey);
		}
		if (pkcs8keys[0] != null) {
			ArrayUtil.clear(pkcs8keys[0]);
		}
		if (pkcs8keys[1] != null) {
			ArrayUtil.clear(pkcs8keys[1]);
		}
		cachedPsw = null;
		loggedIn = false;
	}
	
    /**
     * Returns null when the slot is not logged in or the index is beyond bagsLength.
     */
    public byte[] pkcs8data(int _index)
    {
    	if (_index >= bagsLength) {
    		return null;
    	}
    	
    	if (loggedIn) {
    		return pkcs8keys[_index];
    	}
    	
    	return null;
    }
	
    public boolean trySuitableCertificate(int _index, Certificate _cert)
    {
    	if (_index >= bagsLength) {
    		return false;
    	}
    	
    	// Only an empty bag or one holding a self-signed certificate accepts the given
    	// certificate.
    	if (externalCerts[_index] == null || externalCerts[_index].isSelfSigned()) {
			externalCerts[_index] = _cert;
			return true;
    	}
    	
    	return false;
    }
}
