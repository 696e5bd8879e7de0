/*
 * Holds one password-protected PFX container as a list of typed bags that can be read, edited and
 * written back. The constructor keeps the raw content block (authSafe) and its MAC (macData), and
 * parses the plain entries at once. login checks the MAC with the password, then parses again so
 * that encrypted entries and type-2 keys are decrypted into bags. Edits set modified. getEncoded
 * then rebuilds authSafe and macData with the default algorithm OIDs, which come from parsed data,
 * from setSlotProperty or from selectAlgsSet, so a modified slot can only be encoded while logged
 * in. The lookup methods return a bag index, or -1 when nothing matches.
 */
package ua.minevan.DsLib.KeyStores;

import java.util.Arrays;

import ua.minevan.DsLib.Algorithms.ContentEncryptionAlg;
import ua.minevan.DsLib.Algorithms.CryptoAlgorithmFactory;
import ua.minevan.DsLib.Algorithms.MessageDigestAlg;
import ua.minevan.DsLib.Algorithms.PasswordBasedAlg;
import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.CertificateException;
import ua.minevan.DsLib.DsAlgorithmException;
import ua.minevan.DsLib.DsDataCorruptedException;
import ua.minevan.DsLib.DsException;
import ua.minevan.DsLib.PrivateKeys.PrivateKey;
import ua.minevan.DsLib.Utils.ArrayUtil;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DdecException;
import ua.minevan.DsLib.Utils.DerEncoder;
import ua.minevan.DsLib.Utils.Pointer;

class PfxSlot {

	public String description;
	/**
	 * Never null. addBag and removeBag replace it with a resized copy, so any index held by a
	 * caller is only valid until the next removal or re-login.
	 */
	public PfxBag bags[] = new PfxBag[0];
	/**
	 * True for a slot built from null DER. insertBag and a successful login clear it.
	 */
	public boolean empty;
	/**
	 * getEncoded rebuilds authSafe and macData only while this is set, then clears it.
	 */
	public boolean modified;
	
	/**
	 * authSafe is what the MAC covers, so it and macData are always rebuilt together, authSafe
	 * first.
	 */
	private byte[] authSafe;
	private byte[] macData;
	private CryptoAlgorithmFactory algs;
	/**
	 * Password kept after login and used for every PBE decryption and encryption and for the MAC.
	 * It is null whenever loggedIn is false, except for an empty slot whose password was set by
	 * changePassword.
	 */
	private String cachedPsw;
	private boolean loggedIn;
	
	/**
	 * A null defAuthOid means no algorithm set has been chosen. pbeEncrypt and encodeMacData then
	 * call selectAlgsSet, which overwrites all four defaults.
	 */
	private String defAuthOid = null;
	private String defPbeOid = null;
	private String defPrfOid = null;
	private String defEncOid = null;
	/**
	 * Used for both PBE encryption and the MAC on every re-encode. The "algs" property can change
	 * them.
	 */
	private int defaultIterations = 10000;
	private int defaultSaltLength = 16;
	/**
	 * Decides only whether certificate bags (types 3 and 4) added later by insertBag go into the
	 * encrypted section.
	 */
	public boolean defaultEncryptCert = false;
	
	/**
	 * Returns null instead of throwing when the path is absent, so callers must check for null or
	 * pass it on.
	 */
	private byte[] DerGetBytes(Pointer p, String path) {
		try { return Ddec.DerGetElementBuf(p, path); }
		catch (DdecException e) { return null; }
	}
	
	private byte[] DerGetBytes(byte[] der, String path) {
		return DerGetBytes(new Pointer(der), path);
	}
	
	/**
	 * Returns "" on failure, so the OID equals checks in the callers simply match nothing.
	 */
	private String DerGetOid(Pointer p, String path) {
		try { return Ddec.DerGetElementOid(p, path); }
		catch (DdecException e) { return ""; }
	}
	
	private String DerGetOid(byte[] der, String path) {
		return DerGetOid(new Pointer(der), path);
	}
	
	/**
	 * Walks every content entry of authSafe in order. Plain data entries are parsed directly.
	 * Encrypted entries are decrypted with cachedPsw and the entry's own PBE parameters, and their
	 * bags are marked encrypted so that encodeAuthSafe puts them back in the encrypted section.
	 * Before login, encrypted entries are skipped entirely.
	 */
	private void parseAuthSafe()
	throws DsAlgorithmException
	{
		Ddec.DerSearchRec seq = Ddec.DerFindElementInit(authSafe, "S");
		while (Ddec.DerFindNextElement(seq) != null)
		{
			String oid = DerGetOid(seq.der, "SD");

			if (oid.equals("1.2.840.113549.1.7.1"))
				parseBags(DerGetBytes(seq.der, "SdE0Q"), false);
			if (oid.equals("1.2.840.113549.1.7.6") && loggedIn)
			{
				String pbeOid = DerGetOid(seq.der, "SdE0SiSdSD");
				byte[] pbeParams = DerGetBytes(seq.der, "SdE0SiSdSds");
				byte[] encBags = DerGetBytes(seq.der, "SdE0SiSdsY0");
				PasswordBasedAlg pbe = algs.getPasswordBasedAlg(cachedPsw, pbeOid, pbeParams);
				ContentEncryptionAlg enc = pbe.getEncryptor();
				if (enc == null) throw new DsAlgorithmException();
				// The ciphertext buffer is trimmed to the length that decryptFinal returns before
				// its bags are parsed.
				parseBags(ArrayUtil.resizeOf(encBags, enc.decryptFinal(encBags, 0, encBags.length)), true);
			}

		}
	}
	
	/**
	 * Null DER gives an empty slot with no bags. Otherwise DsDataCorruptedException is thrown when
	 * the content block cannot be found or when parsing fails with an algorithm error.
	 */
	public PfxSlot(byte[] der, String description, CryptoAlgorithmFactory algs)
	throws DsDataCorruptedException
	{
		this.algs = algs;
		this.description = description;
		this.loggedIn = false;
		this.empty = (der == null);
		
		if (der == null) return;
		
		authSafe = DerGetBytes(der, "SiSdE0Q");
		macData = DerGetBytes(der, "Siss");
		
		if (authSafe == null) throw new DsDataCorruptedException();
		
		// Taking the MAC algorithm from the existing file means a later re-encode keeps the same
		// MAC algorithm.
		defAuthOid = DerGetOid(macData, "SSSD");
		
		try { parseAuthSafe(); }
		catch (DsAlgorithmException e) { throw new DsDataCorruptedException(); }
	}
	
	/**
	 * Appends by copying into an array one element longer, so a bag's index is its position in
	 * parse or insert order.
	 */
	private void addBag(byte[] key, int type, byte[] attribs, boolean encrypted)
	{
		PfxBag bag = new PfxBag();
		bag.data = key;
		bag.type = type;
		bag.attribs = attribs;
		bag.encrypted = encrypted;
		PfxBag newBags[] = new PfxBag[bags.length + 1];
		System.arraycopy(bags, 0, newBags, 0, bags.length);
		bags = newBags;
		bags[bags.length - 1] = bag;
	}
	
	/**
	 * The bag type is the last arc of the bag OID (1 to 5). Bags with any other OID are dropped.
	 * attr is the bag's attribute set, or null when it has none.
	 */
	private void parseBags(byte[] sequence, boolean encrypted)
	throws DsAlgorithmException
	{
		Ddec.DerSearchRec seq = Ddec.DerFindElementInit(sequence, "S");
		while (Ddec.DerFindNextElement(seq) != null)
		{
			String oid = DerGetOid(seq.der, "SD");
			byte[] attr = DerGetBytes(seq.der, "Sde0u");
						
			if (oid.equals("1.2.840.113549.1.12.10.1.1"))
				addBag(DerGetBytes(seq.der, "SdE0s"), 1, attr, encrypted);
			if (oid.equals("1.2.840.113549.1.12.10.1.2"))
			{
				String pbeOid = DerGetOid(seq.der, "SdE0SSD");
				byte[] pbeParams = DerGetBytes(seq.der, "SdE0SSds");
				// When not logged in, a type-2 bag is still added, with null data, so it is
				// counted and keeps its label. login clears the bags and parses them again.
				if (loggedIn)
				{
					PasswordBasedAlg pbe = algs.getPasswordBasedAlg(cachedPsw, pbeOid, pbeParams);
					ContentEncryptionAlg enc = pbe.getEncryptor();
					if (enc == null) throw new DsAlgorithmException();
					// The first decrypted key sets the default PBE, PRF and cipher OIDs, so
					// re-encoding reuses the file's own scheme.
					if (defPbeOid == null)
					{
						defPbeOid = pbe.getOid();
						defPrfOid = pbe.getKdf2PrfOid();
						defEncOid = pbe.getPbe2EncOid();
					}
							
					byte[] encData = DerGetBytes(seq.der, "SdE0SsQ");
					
					addBag(ArrayUtil.resizeOf(encData, enc.decryptFinal(encData, 0, encData.length)),
							   2, attr, encrypted);
				}
				else addBag(null, 2, attr, encrypted);				
			}
			if (oid.equals("1.2.840.113549.1.12.10.1.3"))
				addBag(DerGetBytes(seq.der, "SdE0SdE0Q"), 3, attr, encrypted);			
			if (oid.equals("1.2.840.113549.1.12.10.1.4"))
				addBag(DerGetBytes(seq.der, "SdE0SdE0Q"), 4, attr, encrypted);			
			if (oid.equals("1.2.840.113549.1.12.10.1.5"))
				addBag(DerGetBytes(seq.der, "SdE0x"), 5, attr, encrypted);
		}
	}
	
	// Picks the national (1.2.804) algorithm set unless some key uses another algorithm
	private void selectAlgsSet()
	{
		int set = 804;
		
		for (int i = 0; i < bags.length; i++)
		{
			PfxBag bag = bags[i];
			// Only key bags (types 1 and 2) with decrypted data are checked. A single key whose
			// algorithm OID falls outside 1.2.804 switches the choice to 840. For example, keys
			// with 1.2.804.x and 1.2.840.y give 840. With no keys, 804 stays.
			if (bag.type == 1 || bag.type == 2)
			if (bag.data != null)
			if (!Ddec.TryGetElementOid(bag.data,"SiSD").startsWith("1.2.804."))
				set = 840;
		}
		
		if (set == 804)
		{
			defAuthOid = "1.2.804.2.1.1.1.1.2.1";
			defPbeOid = "1.2.840.113549.1.5.13";
			defPrfOid = "1.2.804.2.1.1.1.1.1.2";
			defEncOid = "1.2.804.2.1.1.1.1.1.1.3";
		}
		if (set == 840)
		{
			defAuthOid = "1.3.14.3.2.26";
			defPbeOid = "1.2.840.113549.1.12.1.3";
			defPrfOid = null;
			defEncOid = null;
		}
	}
	
	/**
	 * A fresh random salt is drawn on each call. When out is given, the algorithm identifier is
	 * written into it before the caller adds the ciphertext, which gives SEQUENCE{algId, data}.
	 * The output buffer has 32 spare bytes for padding and is trimmed to the length encryptFinal
	 * returns.
	 */
	private byte[] pbeEncrypt(boolean pbes2, byte[] forEncrypt, DerEncoder out)
	throws DsAlgorithmException
	{
		if (defAuthOid == null) selectAlgsSet();
		byte salt[] = new byte[defaultSaltLength];
		algs.generateRandom(salt);
		PasswordBasedAlg pbe;
		pbe = algs.getPasswordBasedAlg(cachedPsw, defPbeOid, salt, defaultIterations, defPrfOid, defEncOid);
		
		if (out != null)
		{
			out.SeqBegin();
			out.addOid(pbe.getOid());
			out.addDerParams(pbe.getParams());
			out.SeqEnd();
		}
		
		byte encrypted[] = new byte[forEncrypt.length + 32];
		ContentEncryptionAlg enc = pbe.getEncryptor();
		if (enc == null) throw new DsAlgorithmException();
		encrypted = ArrayUtil.resizeOf(encrypted, enc.encryptFinal(forEncrypt, 0, forEncrypt.length, encrypted, 0));
		
		return encrypted;
	}
	
	private byte[] encodeBag(PfxBag bag) throws DsAlgorithmException
	{
		DerEncoder de = new DerEncoder();
		de.SeqBegin();
		// The type code is appended to the bag OID prefix. For example, type 3 gives
		// "1.2.840.113549.1.12.10.1.3".
		de.addOid("1.2.840.113549.1.12.10.1." + Integer.toString(bag.type));
		de.SpecificBegin((byte) 0xa0);
		switch (bag.type)
		{
			case 1: de.addObject(bag.data); break;
			case 2:
				de.SeqBegin();
				// pbeEncrypt writes the algorithm identifier into de first, so the key becomes
				// SEQUENCE{algId, OCTET STRING ciphertext}.
				de.addOctets(pbeEncrypt(true, bag.data, de));
				de.SeqEnd();
				break;
			case 4:
			case 3:
				de.SeqBegin();
				// The inner value OID is derived from the type. Type 3 gives
				// "1.2.840.113549.1.9.22.1" and type 4 gives "1.2.840.113549.1.9.23.1".
				de.addOid("1.2.840.113549.1.9." + Integer.toString(bag.type + 19) + ".1");
				de.SpecificBegin((byte) 0xa0);
				de.addOctets(bag.data);
				de.SpecificEnd();
				de.SeqEnd();
				break;
			case 5: de.addObject(bag.data); break;
		}
		de.SpecificEnd();
		de.addDerParams(bag.attribs);
		de.SeqEnd();
		return de.getEncoded();
	}
	
	/**
	 * Splits the bags by their encrypted flag into two sequences. Each non-empty sequence becomes
	 * one content entry, plain first, then encrypted. Order inside each group is kept, but after a
	 * reparse all plain bags come before the encrypted ones, so indices can change.
	 */
	private void encodeAuthSafe()
	throws DsAlgorithmException
	 {
		DerEncoder enc = new DerEncoder();
		enc.SeqBegin();

		DerEncoder encSec = new DerEncoder();
		encSec.SeqBegin();
		
		boolean nonEnc = false;
		boolean enced = false;
		for (int i = 0; i < bags.length; i++)
		{
			byte encoded[] = encodeBag(bags[i]);
			if (bags[i].encrypted) { encSec.addObject(encoded); enced = true; }
			else { enc.addObject(encoded); nonEnc = true; }
		}
		
		enc.SeqEnd();
		encSec.SeqEnd();
		
		DerEncoder out = new DerEncoder();
		out.SeqBegin();
		
		if (nonEnc)
		{
			out.SeqBegin();
			out.addOid("1.2.840.113549.1.7.1");
			out.SpecificBegin((byte) 0xa0);
			out.addOctets(enc.getEncoded());
			out.SpecificEnd();
			out.SeqEnd();
		}
		
		if (enced)
		{
			out.SeqBegin();
			out.addOid("1.2.840.113549.1.7.6");
			out.SpecificBegin((byte) 0xa0);
			out.SeqBegin();
			// The encrypted entry starts with version 0, followed by the content type, the
			// algorithm identifier written by pbeEncrypt, and the ciphertext under tag 0x80.
			out.addInteger(0); 
			out.SeqBegin();
			out.addOid("1.2.840.113549.1.7.1");
			out.addSpecific((byte) 0x80, pbeEncrypt(false, encSec.getEncoded(), out));
			out.SeqEnd();
			out.SeqEnd();
			out.SpecificEnd();
			out.SeqEnd();
		}

		out.SeqEnd();
		
		authSafe = out.getEncoded();
	}
	
	/**
	 * Must run after encodeAuthSafe, because the digest covers authSafe. It writes
	 * SEQUENCE{SEQUENCE{SEQUENCE{oid, NULL}, digest}, salt, iterations}, the same paths that login
	 * reads back.
	 */
	private void encodeMacData()
	throws DsAlgorithmException
	{
		if (defAuthOid == null) selectAlgsSet();
		
		byte salt[] = new byte[defaultSaltLength];
		algs.generateRandom(salt);
		PasswordBasedAlg pbe = algs.getPasswordBasedAlg(cachedPsw, defAuthOid, salt, defaultIterations, null, null);
		MessageDigestAlg dig = pbe.getDigester();
		if (dig == null) throw new DsAlgorithmException();
		dig.update(authSafe);
		DerEncoder out = new DerEncoder();
		out.SeqBegin();
		out.SeqBegin();
		out.SeqBegin();
		out.addOid(pbe.getOid());
		out.addNull();
		out.SeqEnd();
		out.addOctets(dig.getDigest());
		out.SeqEnd();
		out.addOctets(salt);
		out.addInteger(defaultIterations);
		out.SeqEnd();
		macData = out.getEncoded();
	}
	
	public boolean setSlotProperty(String name, String value)
	{
		if (name.toLowerCase().equals("algs"))
		{
			// The value is "auth,pbe,prf,enc[,iterations[,saltLength]]", and at least four fields
			// must be present. An empty field keeps the current value. For example, "a,b,,d,20000"
			// leaves the PRF as it is and sets 20000 iterations.
			String oids[] = value.split(",");
			if (oids[0].length() > 0) defAuthOid = oids[0];
			if (oids[1].length() > 0) defPbeOid = oids[1];
			if (oids[2].length() > 0) defPrfOid  = oids[2];
			if (oids[3].length() > 0) defEncOid  = oids[3];
			if (oids.length > 4)
				if (oids[4].length() > 0) defaultIterations = Integer.parseInt(oids[4]);
			if (oids.length > 5)
				if (oids[5].length() > 0) defaultSaltLength = Integer.parseInt(oids[5]);
			return true;
		}
		if (name.toLowerCase().equals("decryptcerts"))
		{
			String parts[] = value.split(",");
			// Only the first field "now" moves every certificate bag to the plain section. Any
			// other value falls through, and the call returns false.
			if (parts.length > 0 && parts[0].equals("now"))
			{
				for (int i = 0; i < bags.length; i++)
					if (bags[i].type == 3 || bags[i].type == 4)
					{
						bags[i].encrypted = false;
						modified = true;
					}
				return true;	
			}
		}
		if (name.toLowerCase().equals("certificateencryption"))
		{
			String parts[] = value.split(",");
			// Affects only bags inserted later, not existing ones.
			if (parts.length > 0) defaultEncryptCert = parts[0].equals("true");
			return true;	
		}
		
		return false;
	}
	
	public byte[] getEncoded()
	throws DsAlgorithmException
	{
		if (modified)
		{
			// Encryption and the MAC both need cachedPsw.
			if (!loggedIn) throw new RuntimeException("not logged in");
			encodeAuthSafe();
			encodeMacData();
			modified = false;
		}
		DerEncoder out = new DerEncoder();
		out.SeqBegin();
		// The outer structure is version 3, then a data entry wrapping authSafe, then macData.
		out.addInteger(3);
		out.SeqBegin();
		out.addOid("1.2.840.113549.1.7.1");
		out.SpecificBegin((byte) 0xa0);
		out.addOctets(authSafe);
		out.SpecificEnd();
		out.SeqEnd();
		out.addObject(macData);
		out.SeqEnd();
		return out.getEncoded();
	}
	
	/**
	 * Returns the new bag's index, which is always the last. Types 1, 2 and 5 go into the plain
	 * section. Type 2 is still encrypted on its own by encodeBag.
	 */
	public int insertBag(byte[] data, int type, byte[] attribs)
	{
		boolean encrypted = false;
		if (type == 3 || type == 4)
			encrypted = defaultEncryptCert;
		addBag(data, type, attribs, encrypted);
		modified = true;
		empty = false;
		return bags.length - 1;
	}
	
	public void removeBag(int i)
	{
		// Every bag after i moves down by one, so their indices drop by one.
		for (int j = i; j < bags.length - 1; j++) bags[j] = bags[j + 1];
		PfxBag newBags[] = new PfxBag[bags.length - 1];
		System.arraycopy(bags, 0, newBags, 0, bags.length - 1);
		bags = newBags;
		modified = true;
	}	
	
	public boolean login(String password)
	throws KeyStoreException, DsAlgorithmException
	{
		if (loggedIn) throw new KeyStoreException("already loggedIn", null);
		
		// An empty slot has no MAC to check. Login succeeds only with a password set earlier
		// through changePassword.
		if (empty)
		{
			if ((cachedPsw != null) && cachedPsw.equals(password))
			{
				loggedIn = true;
				return true;
			}
			else return false;
		}
		
		String oid;
		byte salt[], digest[], digest2[];
		int iter = 1;

		oid = DerGetOid(macData, "SSSD");
		salt = DerGetBytes(macData, "SsQ");
		digest = DerGetBytes(macData, "SSsQ");
		// When the iteration count is absent, it defaults to 1.
		if (Ddec.DerIsElementPresent(macData, "SsqI"))
			iter = Ddec.TryGetElementInt(macData, "SsqI");

		MessageDigestAlg digester = algs.getPasswordBasedAlg(password, oid, salt, iter, null, null).getDigester();
		if (digester == null) throw new KeyStoreException("", new DsAlgorithmException());
		digester.update(authSafe);
		digest2 = digester.getDigest();
		// Any mismatch returns false before any state changes.
		if (digest.length != digest2.length) return false;
		for (int i = 0; i < digest.length; i++)
			if (digest[i] != digest2[i]) return false;
		
		cachedPsw = password;
		loggedIn = true;
		empty = false;
		// The bags are cleared so that parsing with the password rebuilds them, this time
		// including the decrypted entries.
		bags = new PfxBag[0];
		try {
			parseAuthSafe(); }
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			cachedPsw = null;
			loggedIn = false;
			parseAuthSafe();
			return false;
		}
		return true;
	}
	
	public void logout()
	throws DsAlgorithmException
	{
		// Pending edits are encoded here because encoding needs the password, which is cleared on
		// the next lines.
		if (modified) getEncoded();
		cachedPsw = null;
		loggedIn = false;
	}
	
	public boolean isLoggedIn()
	{
		return loggedIn;
	}
	
	public boolean changePassword(String oldPsw, String newPsw)
	throws DsAlgorithmException
	{
		if (loggedIn)
		{
			// When logged in, the old password must match the cached one exactly.
			if (!oldPsw.equals(cachedPsw)) return false;
			cachedPsw = newPsw;
			modified = true;
		}
		else if (empty)
			cachedPsw = newPsw;
		else
		{
			// When not logged in, the slot logs in with the old password. logout then re-encodes
			// authSafe and macData under the new one.
			try { if (!login(oldPsw)) return false; }
			catch (KeyStoreException e) { return false; }
			cachedPsw = newPsw;
			modified = true;
			logout();
		}
		
		return true;
	}

	public String getBagLabel(int i)
	{
		String friendlyName = null;
		if (bags[i].attribs != null)
			try {
				// Reads the friendly-name attribute as a string. A missing or unreadable attribute
				// gives the "##" + index fallback, for example "##2".
				friendlyName = Ddec.DerGetElementStr(bags[i].attribs, "a1.2.840.113549.1.9.20UC");
				} 
			catch (DdecException e) { }
		if (friendlyName == null)
			friendlyName = "##" + Integer.toString(i);
		return friendlyName;
	}
	
	/**
	 * Copies every existing attribute whose OID differs from oid, then appends the new one, so any
	 * attribute with the same OID is replaced. The value is wrapped with the given tag byte inside
	 * a SET.
	 */
	public void setBagAttribute(int i, String oid, int type, byte[] buf)
	{
		DerEncoder attrenc = new DerEncoder();
		attrenc.SetBegin();
		
		if (bags[i].attribs != null)
		{
			Ddec.DerSearchRec seq = Ddec.DerFindElementInit(bags[i].attribs, "U");
			while (Ddec.DerFindNextElement(seq) != null)
			{
				String strOid = Ddec.TryGetElementOid(seq.der, "SD");
				if (!oid.equals(strOid))
				attrenc.addObject(seq.der.Copy(seq.size));	
 			}
		}
		
		attrenc.SeqBegin();
		attrenc.addOid(oid);
		attrenc.SetBegin();
		attrenc.addSpecific((byte) type, buf);
		attrenc.SetEnd();
		attrenc.SeqEnd();
		
		attrenc.SetEnd();
		
		bags[i].attribs = attrenc.getEncoded();
		modified = true;
	}
	
	/**
	 * Returns the first key bag whose attribute at the given OID equals keyIdentifier. Bags
	 * without attributes are skipped.
	 */
	public int keyByKeyIdentifier(byte keyIdentifier[])
	{
		for (int i = 0; i < bags.length; i++)
		{
			PfxBag bag = bags[i];

			if (bag.type != 1 && bag.type != 2) continue; 
			if (bag.attribs == null) continue;
			
			byte bagKeyIdentifier[] = Ddec.TryGetElementBuf(bag.attribs, "a1.2.840.113549.1.9.21UQ");
			
			if (Arrays.equals(bagKeyIdentifier, keyIdentifier)) return i;
		}
		return -1;
	}
	
	/**
	 * For each certificate bag that matches certId, tries its subject key identifier first and
	 * then falls back to comparing public keys. Certificates that cannot be parsed are skipped.
	 */
	public int keyByCertId(byte certId[])
	{
		for (int i = 0; i < bags.length; i++)
		{
			if (bags[i].type != 3) continue; 
			try {
				Certificate cert = new Certificate(bags[i].data);
				if (cert.isMyIdentifier(certId))
				{
					byte keyIdentifier[] = cert.getSubjectKeyIdentifier();
					if (keyIdentifier != null)
					{
						int j = keyByKeyIdentifier(keyIdentifier);
						if (j >= 0) return j;
					}
					int j = keyByPublic(cert.getPublicKeyInfo());
					if (j >= 0) return j;
				}
			}
			catch (CertificateException e) { }
		}
		return -1;
	}
	
	/**
	 * Compares the key bit string of publicKeyInfo with one derived from each key bag's private
	 * key. The derived value is cached in bag.pubkey, so the signer is built at most once for each
	 * bag.
	 */
	public int keyByPublic(byte publicKeyInfo[])
	{
		byte publicKey1[] = Ddec.TryGetElementBuf(publicKeyInfo, "SsG");
		for (int i = 0; i < bags.length; i++)
		{
			PfxBag bag = bags[i];

			if (bag.type != 1 && bag.type != 2) continue; 
			if (bag.data == null) continue;
			if (bag.pubkey == null)
			{
				PrivateKey key = algs.getSignerAlg(bag.data, null, 0, null);
				if (key != null) try {
					bag.pubkey = Ddec.TryGetElementBuf(key.getPublicKeyInfo(), "SsG");
					key.cleanup(); }
					catch (DsException e) { }
			}
				
			if (Arrays.equals(publicKey1, bag.pubkey)) return i;
		}
		return -1;	
	}
	
	public int keyByPkcs8(byte pkcs8[])
	{
		// Compares only the inner private-key octets, so differences in algorithm parameters or
		// attributes do not prevent a match.
		byte pkcs8key1[] = Ddec.TryGetElementBuf(pkcs8, "SisQ");
		
		for (int i = 0; i < bags.length; i++)
		{
			PfxBag bag = bags[i];

			if (bag.type != 1 && bag.type != 2) continue; 
			if (bag.data == null) continue;
			
			byte pkcs8key2[] = Ddec.TryGetElementBuf(bag.data, "SisQ");
				
			if (Arrays.equals(pkcs8key1, pkcs8key2)) return i;
		}
		return -1;	
	}	
	
	public int keyByLabel(String label)
	{
		for (int i = 0; i < bags.length; i++)
		{
			PfxBag bag = bags[i];

			if (bag.type != 1 && bag.type != 2) continue; 
			if (bag.data == null) continue;
			
			// The label includes the "##" fallback, so "##0" finds an unlabelled key at index 0.
			if (label.equals(getBagLabel(i))) return i;
		}
		return -1;	
	}	
	
	public int certByPublic(byte publicKey1[])
	{
		if (publicKey1 == null) return -1;
		// The argument is a full public key info, and only its key bits are compared with each
		// certificate's getPublicKey.
		publicKey1 = Ddec.TryGetElementBuf(publicKey1, "SsG");
		byte publicKey2[];
		for (int i = 0; i < bags.length; i++)
		{
			if (bags[i].type != 3) continue; 
			try {
				Certificate cert = new Certificate(bags[i].data);
				publicKey2 = cert.getPublicKey();
				if (Arrays.equals(publicKey1, publicKey2)) return i;
			} catch (DsException e) { }
		}
		return -1;
	}
	
	@Override
	public String toString() {
		return description;
	}

}
