/*
 * Exposes the tokens behind one or more PKCS#11 libraries as a single key store whose slot numbers
 * are indexes into a lazily built array of slot records. Each record remembers its token by serial
 * and slot description, keeps one session that all operations on that slot share, and stays in the
 * array even when its token disappears, so that handed-out indexes stay valid. Certificates from
 * every present token are cached in one list, which is cleared whenever a rescan or a key or
 * certificate change makes it stale. Keys are located by turning a certificate's public key info
 * into a modulus or EC point search attribute, finding the public key object, and then following
 * it to the bound private key object.
 */
package ua.minevan.DsLib.KeyStores;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_SLOT_INFO;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11Exception;

import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.DsAlgorithmException;
import ua.minevan.DsLib.DsException;
import ua.minevan.DsLib.PrivateKeys.PKCS11Utils.Pkcs11Module;
import ua.minevan.DsLib.PrivateKeys.PKCS11Utils.Pkcs11Session;
import ua.minevan.DsLib.PrivateKeys.PrivateKey;
import ua.minevan.DsLib.PrivateKeys.PrivateKeyDstu;
import ua.minevan.DsLib.PrivateKeys.PrivateKeyRsa;
import ua.minevan.DsLib.Utils.ArrayUtil;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DdecException;
import ua.minevan.DsLib.Utils.Pointer;
import ua.minevan.DsLib.Utils.Two;

public class KeyStorePKCS11 extends KeyStore
{
	/**
	 * One record per token ever seen; moduleIx indexes p11mods, mSlot is that library's own slot
	 * id, and stillPresent is cleared at the start of each rescan and set again only when the
	 * token is found.
	 */
	protected static class SlotRecord
	{
		public int moduleIx;
		public long mSlot;

		public String description;
		public String label;
		public String serial;
		/**
		 * Low four bits hold slot-info flags and the bits above them hold token-info flags shifted
		 * left by 4, as built in addSlotRecord.
		 */
		public int flags;

		public String refId;
		
		/**
		 * Opened on first use by ensureSession and shared by login, searches and key objects of
		 * this slot, so a logout here affects all of them.
		 */
		public Pkcs11Session session0;
		public boolean stillPresent;

		public SlotRecord(int moduleIx, long mSlot, String refId)
		{
			this.moduleIx = moduleIx;
			this.mSlot = mSlot;
			this.refId = refId;

			session0 = null;
			stillPresent = true;
		}
	}

	/**
	 * A certificate read from a token, paired with the index of the slot record it came from.
	 */
	protected static class CertRecord
	{
		public Certificate cert;
		public int slot;

		public CertRecord(Certificate cert, int slot)
		{
			this.cert = cert;
			this.slot = slot;
		}
	}


	/**
	 * Holds one module per library name, in the order the constructor receives them.
	 */
	protected Pkcs11Module[] p11mods;
	/**
	 * Null until the first scan; after that, never shrinks, since records are only appended.
	 */
	protected SlotRecord[] slots;
	/**
	 * Null means the certificate cache must be rebuilt by ensureCertificates before use.
	 */
	protected CertRecord[] certs;


	/**
	 * Passed to String.split, so it is read as a regular expression; a plain ";" has no special
	 * meaning there.
	 */
	static String libsSeparator = ";";


	/**
	 * Either refreshes the record whose refId matches or appends a new record, growing the array
	 * by exactly one element.
	 */
	private void addSlotRecord(int moduleIx, long mSlot, CK_SLOT_INFO slotInfo, CK_TOKEN_INFO tokenInfo)
	{
		String serial, descr, refId;

		// PKCS#11 text fields are fixed-width and blank-padded, so trimming is needed for the
		// refId and for the prefix and equality tests in findSlot.
		serial = String.valueOf(tokenInfo.serialNumber).trim();
		descr = String.valueOf(slotInfo.slotDescription).trim();
		// For example, serial "1234" in a slot described as "Reader A" gives refId "1234@Reader
		// A", so the same token moved to another reader becomes a new record.
		refId = serial + '@' + descr;

		int ix = 0;
		if (slots == null)
		{
			slots = new SlotRecord[1];
		}
		else
		{
			// A known refId marks the existing record present again, at the slot it is in now.
			// Indexes handed out earlier keep pointing at the same token; a session the token no
			// longer knows (it was taken out meanwhile) is dropped and reopened on demand.
			for (int i = 0; i < slots.length; i++)
				if (slots[i].refId.equals(refId))
				{
					slots[i].stillPresent = true; slots[i].moduleIx = moduleIx; slots[i].mSlot = mSlot;
					if (slots[i].session0 != null)
						try { slots[i].session0.getSessionState(); } catch (PKCS11Exception e) { slots[i].session0 = null; }
					return;
				}

			// Appends at the old length, leaving every earlier index unchanged.
			ix = slots.length;
			SlotRecord[] l = new SlotRecord[ix + 1];
			System.arraycopy(slots, 0, l, 0, slots.length);
			slots = l;
		}

		SlotRecord sr = new SlotRecord(moduleIx, mSlot, refId);
		sr.description = descr;
		sr.serial = serial;
		sr.label = String.valueOf(tokenInfo.label).trim();
		// Slot flags 0x7 and token flags 0x100 give 0x7 + 0x1000 = 0x1007; the shift leaves the
		// low four bits free, so the two parts never overlap, and the int cast drops token flag
		// bits above bit 27.
		sr.flags = (int)((slotInfo.flags & 15) + (tokenInfo.flags << 4));
		slots[ix] = sr;
	}
	
	/**
	 * Marks every record absent, then re-adds what each library reports; records of tokens that
	 * are gone stay in the array with stillPresent false.
	 */
	private void rescanSlots()
	{
		if (slots != null)
			for (int i = 0; i < slots.length; i++)
			{
				slots[i].stillPresent = false;
			}

		for (int i = 0; i < p11mods.length; i++)
		{
			long[] ls;
			try
			{
				// A library whose slot list cannot be read is skipped, so its earlier records
				// remain absent.
				ls = p11mods[i].getSlotList(true);
			}
			catch (PKCS11Exception e1)
			{
				continue;
			}
			for (long slot : ls)
			{
				try
				{
					// A slot whose slot or token info fails is silently skipped for this scan.
					addSlotRecord(i, slot, p11mods[i].getSlotInfo(slot), p11mods[i].getTokenInfo(slot));
				}
				catch (Exception ee)
				{
				}
			}
		}
		// Guarantees a non-null array so callers can rely on slots.length even when no library
		// reported anything.
		if (slots == null)
			slots = new SlotRecord[0];
	}

	/**
	 * Scans only once; later token insertions or removals are seen only after enumSlots(true)
	 * forces a rescan.
	 */
	private void ensureSlots()
	{
		if (slots == null)
			rescanSlots();
	}
	
	/**
	 * Rejects indexes outside the record array with IllegalArgumentException but does not check
	 * stillPresent, so an absent token's index reaches newSession and fails there with a
	 * PKCS11Exception.
	 */
	private void ensureSession(int slot) throws PKCS11Exception
	{
		if (slots == null)
			rescanSlots();
		if (slot < 0 || slot >= slots.length)
			throw new IllegalArgumentException();
		
		if (slots[slot].session0 == null)
			slots[slot].session0 = p11mods[slots[slot].moduleIx].newSession(slots[slot].mSlot);
	}

	/**
	 * Builds the certificate cache once from every present slot; a certificate that does not parse
	 * is skipped alone, while a PKCS11Exception ends that slot, keeping certificates already
	 * collected from it.
	 */
	private void ensureCertificates()
	{
		if (certs != null)
			return;
		
		ensureSlots();

		ArrayList<CertRecord> dst = new ArrayList<CertRecord>();
		long[] ids;
		byte[] data;

		for (int slot = 0; slot < slots.length; slot++)
		{
			try
			{
				if (slots[slot].stillPresent)
				{
					ensureSession(slot);
					// CKO_CERTIFICATE
					ids = slots[slot].session0.findAllObjects(1L);
					for (long id : ids)
					{
						try
						{
							// CKA_VALUE
							data = slots[slot].session0.getAttributeValue(id, 17L);
							dst.add(new CertRecord(new Certificate(data), slot));
						}
						catch (DsException e)
						{
						}
					}
				}
			}
			catch (PKCS11Exception e1)
			{
			}
		}

		certs = dst.toArray(new CertRecord[dst.size()]);
	}
	
	/**
	 * Opens the slot's shared session if needed and returns it to the caller, who uses the same
	 * session as this store.
	 */
	public Pkcs11Session getSlotSession(int slot) throws PKCS11Exception
	{
		ensureSession(slot);
		return slots[slot].session0;
	}
	
	/**
	 * Конструктор
	 * 
	 * @param libPaths строка, содержащая имена библиотек PKCS#11 через разделитель ";"
	 * @throws KeyStoreException
	 */ 
	public KeyStorePKCS11(String libPaths)
			throws KeyStoreException
	{
		// For example "a.so;b.so" yields two modules; if any library fails to load, the
		// constructor throws and no store is returned.
		String[] libNames = libPaths.split(libsSeparator);

		p11mods = new Pkcs11Module[libNames.length];
		try
		{
			for (int i = 0; i < p11mods.length; i++)
			{
				p11mods[i] = new Pkcs11Module(libNames[i]);
			}
		}
		catch (PKCS11Exception e)
		{
			// Error code 2 is reported as a missing key store; every other PKCS#11 failure is
			// wrapped.
			if (e.getErrorCode() == 2L)
				throw new KeyStoreNotFoundException();
			throw new KeyStorePkcs11Exception(e);
		}
	}

	/**
	 * Logs in on the shared session, so every later operation on the slot runs with that login.
	 */
	public void login(int slot, String password) throws KeyStoreException
	{
		try
		{
			ensureSession(slot);
			slots[slot].session0.login(password);
		}
		catch (PKCS11Exception e)
		{
			switch ((int)e.getErrorCode())
			{
			case 160: // CKR_PIN_INCORRECT
				throw new KeyStoreInvalidPasswordException();
			case 161: // CKR_PIN_INVALID
				throw new KeyStoreInvalidPasswordException();
			case 164: // CKR_PIN_LOCKED
				throw new KeyStoreLockedException("", e);
			default:
				throw new KeyStorePkcs11Exception(e);
			}
		}
	}

	public void logout(int slot) throws KeyStoreException
	{
		try
		{
			ensureSession(slot);
			slots[slot].session0.logout();
		}
		catch (PKCS11Exception e)
		{
			throw new KeyStorePkcs11Exception(e);
		}
	}

	/**
	 * Session states 1 and 3 have bit 0 set, while the public states 0 and 2 and state 4 do not,
	 * so only sessions in user state report true.
	 */
	public boolean isLoggedIn(int slot) throws KeyStoreException
	{
		try
		{
			ensureSession(slot);
			// CKS_RO_USER_FUNCTIONS
			return (slots[slot].session0.getSessionState() & 1L) != 0;
		}
		catch (PKCS11Exception e)
		{
			throw new KeyStorePkcs11Exception(e);
		}
	}
	
	/**
	 * Maps PIN errors in the same way as login.
	 */
	public void changePassword(int slot, String oldPassword, String newPassword) throws KeyStoreException
	{
		try
		{
			ensureSession(slot);
			slots[slot].session0.changePin(oldPassword, newPassword);
		}
		catch (PKCS11Exception e)
		{
			switch ((int)e.getErrorCode())
			{
			case 160: // CKR_PIN_INCORRECT
				throw new KeyStoreInvalidPasswordException();
			case 161: // CKR_PIN_INVALID
				throw new KeyStoreInvalidPasswordException();
			case 164: // CKR_PIN_LOCKED
				throw new KeyStoreLockedException("", e);
			default:
				throw new KeyStorePkcs11Exception(e);
			}
		}
	}

	/**
	 * Searches only the cached scan and returns the first present record that matches; with no
	 * token given, the first present slot is returned.
	 */
	public int findSlot(String token) throws KeyStoreException
	{
		ensureSlots();
		
		if (token == null || token.length() == 0)
		{
			for(int i = 0; i < slots.length; i++)
				if (slots[i].stillPresent)
					return i;
				
			throw new KeyStoreNotFoundException();
		}
		
		// A leading "@" means a prefix of the slot description, e.g. "@Reader" matches "Reader A".
		if (token.charAt(0) == '@')
		{
			for(int i = 0; i <slots.length; i++)
				if (slots[i].stillPresent && slots[i].description.startsWith(token.substring(1)))
					return i;
		}
		else 
		{
			// A label prefix match wins over an exact serial match, because the label loop runs
			// first.
			for (int i = 0; i < slots.length; i++)
				if (slots[i].stillPresent && slots[i].label.startsWith(token))
					return i;
			for (int i = 0; i < slots.length; i++)
				if (slots[i].stillPresent && slots[i].serial.equals(token))
					return i;
		}

		throw new KeyStoreNotFoundException();
	}

	/**
	 * Returns the first present slot where the public key search succeeds; a slot counts as
	 * matching when the lookup returns without a PKCS11Exception.
	 */
	public int findSlot(Certificate cert) throws KeyStoreException
	{
		KeySearchAttr ksa = extractKeySearchAttribute(cert.getPublicKeyInfo());
		
		ensureSlots();
		for(int slot = 0; slot <slots.length; slot++)
		{
			try
			{
				if (!slots[slot].stillPresent)
					continue;
				ensureSession(slot);
				slots[slot].session0.getPublicKeyHandle(null, ksa.id, ksa.value);
				return slot;
			}
			catch (PKCS11Exception e1)
			{
			}
		}
		
		throw new KeyStoreNotFoundException();
	}

	/**
	 * Uses the certificate cache only, returning the slot of the first cached certificate that
	 * accepts the identifier.
	 */
	public int findSlot(byte[] identifier) throws KeyStoreException
	{
		ensureCertificates();
		for (int i = 0; i < certs.length; i++)
			if (certs[i].cert.isMyIdentifier(identifier))
				return certs[i].slot;
		throw new KeyStoreNotFoundException();
	}

	/**
	 * Passing true forces a rescan and drops the certificate cache; either way only indexes of
	 * present records are returned.
	 */
	public int[] enumSlots(boolean inclWithoutToken) throws KeyStoreException
	{
		if (inclWithoutToken)
		{
			// rescan in any case
			rescanSlots();
			certs = null;
		}
		else
			ensureSlots();

		// First pass counts present records so the result array can be sized exactly before the
		// second pass fills it.
		int c = 0;
		for (int i = 0; i < slots.length; i++)
			if (slots[i].stillPresent)
				c++;
		int[] rslt = new int[c];
		c = 0;
		for (int i = 0; i < slots.length; i++)
			if (slots[i].stillPresent)
				rslt[c++] = i;
		return rslt;
	}
	
	/**
	 * Returns one name per public key object on the slot, in the order the search returns them.
	 */
	public String[] enumLabels(int slot) throws KeyStoreException
	{
		ArrayList<String> s = new ArrayList<String>();
		long[] ids;
		
		try
		{
			ensureSession(slot);
			// CKO_PUBLIC_KEY
			ids = slots[slot].session0.findAllObjects(2L);
		}
		catch (PKCS11Exception e)
		{
			throw new KeyStorePkcs11Exception(e);
		}

		for (long id1 : ids)
		{
			String nm = null;
			try
			{
				// CKA_LABEL
				byte[] dat = slots[slot].session0.getAttributeValue(id1, 3L);
				if (dat.length > 0)
				{
					try
					{
						nm = new String(dat, "UTF8");
					}
					catch (UnsupportedEncodingException e)
					{
						throw new IllegalArgumentException(e);
					}
				}
			}
			catch(PKCS11Exception e) 
			{
			}
			
			// An unreadable or empty label becomes "##" plus the object handle, e.g. "##42", which
			// getPrivateKey(int, String) parses back into handle 42.
			if (nm == null)
				nm = "##" + Long.toString(id1);

			s.add(nm);
		}
		
		return s.toArray(new String[s.size()]);
	}

	/**
	 * Description, label and serial come from the last scan, while token flags and PIN length
	 * limits are read live from the token.
	 */
	public SlotInfo getSlotInfo(int slot) throws KeyStoreException
	{
		ensureSlots();
		if (slot < 0 || slot >= slots.length)
			throw new IllegalArgumentException();
		
		SlotInfo si = new SlotInfo();

		si.description = slots[slot].description;
		si.label = slots[slot].label;
		si.serial = slots[slot].serial;
		
		try
		{
			// у нас слот может быть и без карточки. надо актуальную инфу брать.
			CK_TOKEN_INFO i1 = p11mods[slots[slot].moduleIx].getTokenInfo(slots[slot].mSlot);
			// Only the cached slot flags are reused; the token part is rebuilt from fresh token
			// info in the same layout as addSlotRecord.
			si.flags = (int)((slots[slot].flags & 15) + (i1.flags << 4));
			si.minPasswordLength = (int)i1.ulMinPinLen;
			si.maxPasswordLength = (int)i1.ulMaxPinLen;
		}
		catch (PKCS11Exception e)
		{
			throw new KeyStorePkcs11Exception(e);			
		}
		;

		// CKF_HW_SLOT and CKF_PROTECTED_AUTHENTICATION_PATH (token flags are shifted by 4)
		si.hardware = (si.flags & 4) != 0;
		// Token flag 0x100 lands at 0x1000 after the shift, which is what sets pinpad.
		si.pinpad = (si.flags & 0x1000) != 0;

		return si;
	}
	

	/**
	 * Finds the public key matching the certificate, follows it to the bound private key object,
	 * and builds a key object of the certificate's algorithm with no length given (-1).
	 */
	public PrivateKey getPrivateKey(int slot, Certificate certData) throws KeyStoreException
	{
		KeySearchAttr ksa = extractKeySearchAttribute(certData.getPublicKeyInfo());

		try
		{
			ensureSession(slot);
			
			long pubId = slots[slot].session0.getPublicKeyHandle(null, ksa.id, ksa.value);
			// CKO_PRIVATE_KEY
			long id = slots[slot].session0.getBindedObjectHandle(pubId, 3L);
			// The slot's session was opened just above, which createPrivateKey relies on.
			return createPrivateKey(slot, id, null, false, certData.getPublicKeyAlgOid(), -1, null);
		}
		catch (PKCS11Exception e)
		{
			throw new KeyStoreNotFoundException("", e);
		}
		catch (DsException e)
		{
			throw new KeyStoreNotFoundException("", e);
		}
	}

	/**
	 * The certificate must be in the cache and must have been read from this same slot; otherwise
	 * the key is reported as not found.
	 */
	public PrivateKey getPrivateKey(int slot, byte[] certIdentifier) throws KeyStoreException
	{
		ensureCertificates();
		
		Certificate cr = null;
		for (int i = 0; i < certs.length; i++)
			if (certs[i].slot == slot && certs[i].cert.isMyIdentifier(certIdentifier))
			{
				cr = certs[i].cert;
				break;
			}
		
		if (cr == null)
			throw new KeyStoreNotFoundException();

		return getPrivateKey(slot, cr);
	}
	
	/**
	 * Accepts either a name from enumLabels or a label; the algorithm comes from the private key's
	 * key type, not from any certificate.
	 */
	public PrivateKey getPrivateKey(int slot, String nm) throws KeyStoreException
	{
		try
		{
			ensureSession(slot);

			long pubId;
			// Handle names from enumLabels bypass the label search and are used directly as the
			// public key handle.
			if (nm.startsWith("##"))
			{
				pubId = Long.parseLong(nm.substring(2));
			}
			else
			{
				pubId = slots[slot].session0.getPublicKeyHandle(nm, 0L, null);
			}
			// CKO_PRIVATE_KEY
			long prvId = slots[slot].session0.getBindedObjectHandle(pubId, 3L);

			// CKA_KEY_TYPE
			CK_ATTRIBUTE a = slots[slot].session0.getAttribute(prvId, 256L);
			// Key types other than the two known ones throw DsAlgorithmException, which is
			// reported as not found.
			String algOid = extractAlgOid(a.getLong());
			return createPrivateKey(slot, prvId, null, false, algOid, -1, null);
		}
		catch (PKCS11Exception e)
		{
			throw new KeyStoreNotFoundException("", e);
		}
		catch (DsException e)
		{
			throw new KeyStoreNotFoundException("", e);		}
	}
	
	/**
	 * Opens the slot's session and asks createPrivateKey for a key with handle 0 together with the
	 * tag, mode and generation parameters.
	 */
	public PrivateKey generatePrivateKey(int slot, String keyTag, boolean encryptionMode, String algOid, int keyLen, byte[] algParams)
			throws KeyStoreException
	{
		try
		{
			ensureSession(slot);
			return createPrivateKey(slot, 0L, keyTag, encryptionMode, algOid, keyLen, algParams);
		}
		catch (PKCS11Exception e)
		{
			// CKR_USER_NOT_LOGGED_IN
			if (e.getErrorCode() == 257L)
				throw new KeyStoreLoginRequiredException();
			throw new KeyStorePkcs11Exception(e);
		}
		catch (DsException e)
		{
			throw new KeyStoreException("", e);
		}
	}


	/**
	 * Derives mode, algorithm and generation parameters from a template certificate and then
	 * generates as generatePrivateKey does.
	 */
	public PrivateKey generatePrivateKeyByTemplate(int slot, String keyTag, Certificate tmpl) throws KeyStoreException
	{
		// Any of bits 0x38 in the template's key usage byte selects encryption mode.
		boolean encrPurpose = (tmpl.getKu() & 0x38) != 0;
		String pka = tmpl.getPublicKeyAlgOid();
		KeyGenerationParam kgp = extractKeyGenerationParams(pka, tmpl.getPublicKeyInfo());
		return generatePrivateKey(slot, keyTag, encrPurpose, pka, kgp.keyLength, kgp.algParam);
	}


	/**
	 * Deletion is done by the key object itself; the slot argument is not consulted here.
	 */
	public void deleteKeyEntry(int slot, PrivateKey key) throws KeyStoreException
	{
		try
		{
			key.deleteContainer();
			// Drops the certificate cache so the next lookup reflects the deletion.
			certs = null;
		}
		catch (DsException e1)
		{
			Throwable e = e1.getCause();
			// CKR_USER_NOT_LOGGED_IN
			if (e instanceof PKCS11Exception && ((PKCS11Exception)e).getErrorCode() == 257L)
				throw new KeyStoreLoginRequiredException();
			throw new KeyStoreException("", e1);
		}
	}


	/**
	 * A negative slot selects certificates from all slots; each set bit of ku adds a required
	 * usage group, e.g. ku 3 keeps only certificates having both a bit of 0xC0 and a bit of 0x38.
	 */
	public Certificate[] getCertificates(int slot, boolean byKeyExistence, int ku, String pkaOidPrefix)
			throws KeyStoreException
	{
		ensureCertificates();

		// Negative values pass this check on purpose, since they mean all slots in the loop below.
		if (slot >= slots.length)
			throw new IllegalArgumentException();

		ArrayList<Certificate> rslt = new ArrayList<Certificate>();
		
		for (int i = 0; i < certs.length; i++)
		{
			if (slot < 0 || slot == certs[i].slot)
			{
				byte ku1 = certs[i].cert.getKu();
				if ((ku & 4) != 0 && (ku1 & 6) == 0)
					continue;
				if ((ku & 1) != 0 && (ku1 & 0xC0) == 0)
					continue;
				if ((ku & 2) != 0 && (ku1 & 0x38) == 0)
					continue;

				if (pkaOidPrefix != null && !certs[i].cert.getPublicKeyAlgOid().startsWith(pkaOidPrefix))
					continue;
				
				// With byKeyExistence, a certificate is kept only if its public key is found on
				// the slot it came from.
				if (byKeyExistence)
				{
					KeySearchAttr ksa = extractKeySearchAttribute(certs[i].cert.getPublicKeyInfo());

					try
					{
						ensureSession(certs[i].slot);
						slots[certs[i].slot].session0.getPublicKeyHandle(null, ksa.id, ksa.value);
					}
					catch (PKCS11Exception e1)
					{
						continue;
					}
				}

				rslt.add(certs[i].cert);
			}
		}

		return rslt.toArray(new Certificate[ rslt.size()]);
	}


	/**
	 * Walks issuers through the certificate cache, starting from endCert, which is not itself
	 * included in the result.
	 */
	public Certificate[] getCertificateChain(Certificate endCert) throws KeyStoreException
	{
		ensureCertificates();

		// A self-signed certificate has no issuers, so the chain is empty.
		if (endCert.isSelfSigned())
			return new Certificate[0];

		ArrayList<Certificate> rslt = new ArrayList<Certificate>();
		
		// Stops when no signer is cached, when a self-signed root is reached, or after 16 entries,
		// which ends the walk even if cached certificates sign each other in a cycle.
		do
		{
			boolean found = false;
			for (int i = 0; i < certs.length; i++)
			{
				if (certs[i].cert.isSignerOf(endCert))
				{
					rslt.add(endCert = certs[i].cert);
					found = true;
					break;
				}
			}
			if (!found)
				break;
			if (endCert.isSelfSigned())
				break;
		} while (rslt.size() < 16);

		return rslt.toArray(new Certificate[rslt.size()]);
	}


	/**
	 * Replaces the certificate of a key pair: deletes certificate objects bound to the public key,
	 * then stores the new one under the public key's CKA_ID; a null certificate only deletes.
	 */
	public void setCertificate(int slot, PrivateKey key, Certificate cer) throws KeyStoreException
	{
		try
		{
			ensureSession(slot);
		}
		catch (PKCS11Exception e)
		{
			throw new KeyStorePkcs11Exception(e);
		}

		Pkcs11Session ses = slots[slot].session0;
		long pubId;
		byte[] nm;

		try
		{
			byte[] pki;
			// With no certificate, the key's own public key info is used to find the public key
			// object.
			if (cer != null)
				pki = cer.getPublicKeyInfo();
			else
				pki = key.getPublicKeyInfo();

			KeySearchAttr ksa = extractKeySearchAttribute(pki);
			// The public key's CKA_ID read here is copied into the new certificate object, so both
			// share one identifier.
			pubId = ses.getPublicKeyHandle(null, ksa.id, ksa.value);
			// CKA_ID
			nm = ses.getAttributeValue(pubId, 258L);
		}
		catch (PKCS11Exception e1)
		{
			throw new KeyStoreNotFoundException("", e1);
		}
		catch (DsException e1)
		{
			throw new KeyStoreNotFoundException("", e1);
		}

		// Dropped before any token change, so a failure midway still forces a fresh read.
		certs = null;

		int c = 0;
		for (;;)
		{
			// At most 10 bound certificates are removed; the loop otherwise ends at the first
			// lookup that fails for a reason other than a missing login.
			if (c >= 10) break;
			try
			{
				// CKO_CERTIFICATE
				long id = ses.getBindedObjectHandle(pubId, 1L);
				ses.destroyObject(id);
			}
			catch (PKCS11Exception e1)
			{
				// CKR_USER_NOT_LOGGED_IN
				if (e1.getErrorCode() == 257L)
					throw new KeyStoreLoginRequiredException();
				break;
			}
			c++;
		}

		// Creation happens only after old certificates are removed, so a stored certificate does
		// not coexist with the ones it replaces.
		if (cer != null)
		{
			CK_ATTRIBUTE[] obj = {
				new CK_ATTRIBUTE(0L, 1L),        // CKA_CLASS = CKO_CERTIFICATE
				new CK_ATTRIBUTE(128L, 0L),      // CKA_CERTIFICATE_TYPE = CKC_X_509
				new CK_ATTRIBUTE(1L, true),      // CKA_TOKEN
				new CK_ATTRIBUTE(258L, nm),      // CKA_ID
				new CK_ATTRIBUTE(17L, cer.getEncoded()),     // CKA_VALUE
				new CK_ATTRIBUTE(257L, cer.getSubjectDN())   // CKA_SUBJECT
			};
	
			try
			{
				ses.createObject(obj);
			}
			catch (PKCS11Exception e)
			{
				// CKR_USER_NOT_LOGGED_IN
				if (e.getErrorCode() == 257L)
					throw new KeyStoreLoginRequiredException();					
				throw new KeyStorePkcs11Exception(e);
			}
		}
	}

	/**
	 * Only the first certificate of the chain is stored; a null or empty chain removes the
	 * certificate.
	 */
	public void setCertificateChain(int slot, PrivateKey key, Certificate[] cer) throws KeyStoreException
	{
		Certificate cx = null;
		// The rest of the chain is ignored.
		if (cer != null && cer.length > 0)
			cx = cer[0];
		
		setCertificate(slot, key, cx);
	}
	
	/**
	 * Представляет результат поиска ключа по сертификату
	 */
	protected static class KeySearchAttr
	{
		/**
		 * PKCS#11 attribute type used in the public key search, either 288 or 385 as set by
		 * extractKeySearchAttribute.
		 */
		public long id;
		public byte[] value;

		public KeySearchAttr(long id, byte[] value)
		{
			this.id = id;
			this.value = value;
		}
	}

		
	/**
	 * Данный метод вызывается, когда необходимо по открытому ключу
	 * определить атрибут для поиска соответствующего ключа на токене
	 *
	 * @param pki DER информации об открытом ключе
	 * @return атрибут и значение для поиска ключа
	 */
	protected KeySearchAttr extractKeySearchAttribute(byte[] pki)
			throws KeyStoreException
	{
		// Reads the algorithm OID and key data from the public key info, then shapes the data into
		// the form the token stores.
		String algOid;
		byte[] dat;
		
		algOid = Ddec.TryGetElementOid(pki, "SSD");
		dat = Ddec.TryGetElementBuf(pki, "SsG");
		
		if (algOid.equals("1.2.840.113549.1.1.1"))
		{	
			dat = Ddec.TryGetElementBuf(dat, "SI");
			if (dat == null)
				throw new KeyStoreNotFoundException();
		
			// strip the leading zero byte of the modulus
			if (dat.length > 1 && dat[0] == '\0')
			{
				// A DER integer with its top bit set carries a leading zero sign byte, so a
				// 257-byte modulus 00 C3 ... becomes 256 bytes; only one byte is ever removed.
				System.arraycopy(dat, 1, dat, 0, dat.length - 1);
				dat = ArrayUtil.resizeOf(dat, dat.length - 1);
			}
			
			// CKA_MODULUS
			return new KeySearchAttr(288L, dat);
		}
		// Every OID other than RSA falls through to the EC point search; for example, data 04 03
		// 0A 0B 0C is turned into 04 03 0C 0B 0A for this one.
		if (algOid.equals("1.2.804.2.1.1.1.1.3.1.1.1.1"))
		{
			// For this OID the key bytes are reversed, except the first two, which keep their
			// original order. tmp holds the rest, which is reversed and copied back.
			byte[] tmp = new byte[dat.length - 2];
			System.arraycopy(dat, 2, tmp, 0, tmp.length);

			ArrayUtil.reverse(tmp);
			System.arraycopy(tmp, 0, dat, 2, tmp.length);
		}
		
		// CKA_EC_POINT
		return new KeySearchAttr(385L, dat);
	}

	/**
	 * Представляет параметры размера и алгоритма ключа  
	 */
	protected static class KeyGenerationParam
	{
		/**
		 * Bit length for RSA; stays 0 for every other algorithm, which carries its settings in
		 * algParam.
		 */
		public int keyLength;
		public byte[] algParam;
		
		public KeyGenerationParam(int keyLength, byte[] algParam)
		{
			this.keyLength = keyLength;
			this.algParam = algParam;
		}
	}
	
	/**
	 * Данный метод вызывается при генерации ключей по шаблону
	 * для извлечения параметров генерации.
	 * @return объект, представляющий "параметры генерации ключа".
	 */
	protected KeyGenerationParam extractKeyGenerationParams(String algOid, byte[] pki)
	{
		// For RSA only the key length is filled in; for others only the parameters are.
		int keyLength = 0;
		byte[] algParam = null;

		if (algOid.equals("1.2.840.113549.1.1.1"))
		{
			// key length in bits, taken from the modulus size
			byte[] k = Ddec.TryGetElementBuf(pki, "SsGSI");
			// A 257-byte modulus with sign byte gives 256 after clearing the low two bits, i.e.
			// 2048 bits; 129 bytes give 1024.
			keyLength = (k.length & ~3)*8;
		}
		else // dstu
		{
			// For the one OID below, two parameter elements are replaced by their reversed
			// contents, written back through the pointer and offset Ddec returns; a DdecException
			// stops the rewrite and is ignored.
			algParam = Ddec.TryGetElementBuf(pki, "SSdx");
			
			// reverse the byte order of the parameter elements in place
			if (algOid.equals("1.2.804.2.1.1.1.1.3.1.1.1.1") && Ddec.DerIsElementPresent(algParam, "SSoe0siQ"))
			try
			{
				byte[] q = Ddec.DerGetElementReverse(algParam, "SSoe0siQ");
				Two e = Ddec.DerGetElementPtr(algParam, "SSoe0siQ");
				((Pointer)e.first).UpdateData(q, ((Integer)e.second).intValue());
				
				q = Ddec.DerGetElementReverse(algParam, "SSoe0siqiQ");
				e = Ddec.DerGetElementPtr(algParam, "SSoe0siqiQ");
				((Pointer)e.first).UpdateData(q, ((Integer)e.second).intValue());
			}
			catch (DdecException e)
			{
			}
		}

		return new KeyGenerationParam(keyLength, algParam);
	}
	
	/**
	 * Вычисляет ИД алгоритма OID по PKCS#11 CKA_KEY_TYPE
	 * @param keyType значение CKA_KEY_TYPE
	 * @return ИД алгоритма
	 * @throws DsAlgorithmException
	 */
	protected String extractAlgOid(long keyType) throws DsAlgorithmException
	{
		// Only two key types are recognised; the first maps to an OID that createPrivateKey
		// accepts through its prefix test, and any other throws with the type in hexadecimal.
		if (keyType == 2151809329L)
			return "1.2.804.2.1.1.1.1.3.1.1";
		// CKK_RSA
		if (keyType == 0L)
			return "1.2.840.113549.1.1.1";
		throw new DsAlgorithmException("CKK " + Long.toHexString(keyType));
	}

	/**
	 * Создает экземпляр наследника PrivateKey по приватному ключу
	 * @param slot ключ должен принадлежать этому слоту
	 * @param prkId значение id объекта закрытого ключа
	 * @param algOid ИД алгоритма
	 * @param keyLen размер ключа
	 * @param algParam параметры алгоритма
	 */
	protected PrivateKey createPrivateKey(int slot, long prkId, String keyTag, boolean encryptMode, String algOid, int keyLen, byte[] algParam) throws DsException, PKCS11Exception
	{
		// The prefix test matches both the shorter OID and the longer one ending in .1.1; RSA
		// needs an exact match. The slot's session must already be open, as every caller here
		// ensures.
		if (algOid.startsWith("1.2.804.2.1.1.1.1.3.1.1"))
			return new PrivateKeyDstu(this, slot, slots[slot].session0, prkId, keyTag, encryptMode, algOid, keyLen, algParam);
		else if (algOid.equals("1.2.840.113549.1.1.1"))
			return new PrivateKeyRsa(this, slot, slots[slot].session0, prkId, keyTag, encryptMode, algOid, keyLen, algParam);
		
		throw new DsAlgorithmException(algOid);
	}
}
