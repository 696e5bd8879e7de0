package ua.ELNEBEX.keystore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import ua.minevan.DsLib.Algorithms.CryptoAlgorithmFactory;
import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.Certificates.CertstoreCms;
import ua.minevan.DsLib.DsAlgorithmException;
import ua.minevan.DsLib.DsDataCorruptedException;
import ua.minevan.DsLib.DsException;
import ua.minevan.DsLib.DsInvalidOperationException;
import ua.minevan.DsLib.KeyStores.KeyStore;
import ua.minevan.DsLib.KeyStores.KeyStoreException;
import ua.minevan.DsLib.KeyStores.KeyStoreInvalidPasswordException;
import ua.minevan.DsLib.KeyStores.KeyStoreLoginRequiredException;
import ua.minevan.DsLib.KeyStores.KeyStoreNotFoundException;
import ua.minevan.DsLib.KeyStores.SlotInfo;
import ua.minevan.DsLib.PrivateKeys.PrivateKey;
import ua.minevan.DsLib.Transport.UriTransport;
import ua.minevan.DsLib.Utils.Ddec;

/**
 * KeyStore storing key slots in ZS2 files
 * This class is here for example of custom key store implementation
 */
public class KeyStoreZS2 extends KeyStore {
	
	private CryptoAlgorithmFactory algs;
	
	private Zs2Slot[] slots = new Zs2Slot[0];
	
	/**
	 * Creates a key store and opens ZS2 file specified as argument
	 * If the 'fileName' argument contains wildcard characters (* or ?)
	 * then slots are added for all files matched the mask and their
	 * name without the part after the last dot is assigned as slot description
	 */
	public KeyStoreZS2 (String fileName, CryptoAlgorithmFactory algs) throws IOException, DsException {
		this.algs = algs;
		// Only '*' and '?' switch to mask mode; any other name must exist or FileNotFoundException
		// is thrown before reading.
		boolean wildcarded = (fileName.indexOf('*') >= 0 || fileName.indexOf('?') >= 0); //$NON-NLS-1$ //$NON-NLS-2$
		File[] files = new File[1];
		files[0] = new File(fileName);
		
		if(wildcarded) {
			String parent = files[0].getParent();
			if(parent == null) parent = "."; //$NON-NLS-1$
			// listFiles returns null when the parent is not a readable directory, and the loop
			// below would then throw NullPointerException.
			files = new File(parent).listFiles(new MsWinFilter(files[0].getName()));
		} else
			if(!files[0].exists())
				throw new FileNotFoundException(fileName);
		
		// A mask matching nothing leaves the store with zero slots, so findSlot with an empty name
		// throws KeyStoreNotFoundException.
		for(File file: files)
			if(!file.isDirectory()) {
				byte[] ks = SupportUtils.readAllBytes(file);
				String name = file.getName();
				int pos = name.lastIndexOf('.');
				// The description drops the text after the last dot only when that dot is past the
				// first character, so ".key" keeps its full name.
				int slot = addSlot(ks, pos > 0 ? name.substring(0, pos) : name);
				// Only slots loaded from files get a fileName; updateSlot refuses to write slots
				// without one.
				slots[slot].fileName = file.getPath();
			}
	}
	
	
	/**
	 * Creates key store with sole empty slot with default description
	 */
	public KeyStoreZS2 (CryptoAlgorithmFactory algs) {
		this.algs = algs;
		try {
			addSlot((byte[]) null, "default"); //$NON-NLS-1$
		} catch (DsDataCorruptedException e) {
			// This is impossible because buf = null
			throw new RuntimeException(e);
		}
	}
	
	
	/**
	 * Creates a key store and read it out from array
	 * @param buf	ZS2 file in byte array
	 */
	public KeyStoreZS2 (byte[] buf, CryptoAlgorithmFactory algs) throws DsDataCorruptedException {
		this.algs = algs;
		addSlot(buf, "default"); //$NON-NLS-1$
	}
	
	
	private void ensureSlot (int slot) {
		if(slot < 0 || slot >= slots.length)
			throw new IllegalArgumentException();
	}
	
	
	/**
	 * Requests certificate from CMP server
	 * @param requestBuf	buffer with created and signed pkcs#10 request
	 * @param indirectPop	use indirect proof-of-possession instead of req-specified
	 */
	public static CertstoreCms getCertificateChainCMP (UriTransport transport, String uri, byte[] requestBuf, boolean indirectPop) throws IOException {
		return DatSlot.RequestCmpServer(transport, uri, requestBuf, null, indirectPop ? 2 : 1);
	}
	
	
	/**
	 * Adds a new slot in key store and returns it's index
	 * @param buf	ZS2 file in byte array
	 * @param description	slot description
	 * @return	slot index
	 * @throws DsDataCorruptedException If ZS2 file is corrupted
	 */
	public int addSlot (byte[] buf, String description) throws DsDataCorruptedException {
		// The new slot's index is the old length, so indices stay stable and dense as slots are
		// only appended.
		int slot = slots.length;
		// Zs2Slot is built before the array grows, so a corrupted buffer throws without leaving an
		// empty entry behind.
		Zs2Slot newSlot = new Zs2Slot(buf, description, algs);
		slots = Arrays.copyOf(slots, slots.length + 1);
		slots[slot] = newSlot;
		return slot;
	}
	
	
	@Override
	public void changePassword (int slot, String oldPass, String newPass) throws KeyStoreException {
		ensureSlot(slot);
		try {
			if(!slots[slot].changePassword(oldPass, newPass))
				throw new KeyStoreInvalidPasswordException();
		} catch (DsAlgorithmException e) {
			throw new KeyStoreException("changePassword", e); //$NON-NLS-1$
		}
	}
	
	
	@Override
	public String[] enumLabels (int hsmSlot) throws KeyStoreException {
		ensureSlot(hsmSlot);
		ArrayList<String> res = new ArrayList<String>();
		for(int i = 0; i < slots[hsmSlot].bagsLength; i++)
			res.add(slots[hsmSlot].getBagLabel(i));
		return res.toArray(new String[res.size()]);
	}
	
	
	@Override
	public int[] enumSlots (boolean present) throws KeyStoreException {
		int[] res = new int[slots.length];
		for(int i = 0; i < res.length; i++)
			res[i] = i;
		return res;
	}
	
	
	/**
	 * Searches for certificates in a given directory for a given slot (or all slots) and puts them into slots
	 * @param hsmSlot	-1 - for all slots
	 * @param searchDir
	 * @return total number of certificates added to slots
	 */
	public int findAssociatedCertificates (int hsmSlot, String searchDir) {
		// Any negative hsmSlot selects all slots, not only -1; indices at or past the count throw
		// IllegalArgumentException.
		if(hsmSlot < slots.length) {
			int added = 0;
			
			for(int i = 0; i < slots.length; i++)
				if(hsmSlot < 0 || hsmSlot == i)
					added += slots[i].findExternalCertificates(searchDir);
			
			return added;
		} else
			throw new IllegalArgumentException();
	}
	
	
	/**
	 * Searches suitable certificates from CA by KeyIdentifier using CMP protocol
	 * @param hsmSlot	-1 - for all slots
	 * @param uri	Certification Authority's CMP server
	 * @return total number of certificates added to slots
	 */
	public int findAssociatedCertificatesByCMP (int hsmSlot, UriTransport transport, String uri) {
		if (hsmSlot < slots.length) {
			int added = 0;
			for (int i = 0; i < slots.length; i++)
				if (hsmSlot < 0 || hsmSlot == i)
					added += slots[i].findExternalCertificatesCMP(transport, uri);

			return added;
		} else
			throw new IllegalArgumentException();
	}
	
	
	@Override
	public int findSlot (String hsmSlot) throws KeyStoreException {
		// A null or empty name selects slot 0 if any slot exists.
		if(hsmSlot == null || hsmSlot.length() == 0) {
			if(slots.length > 0)
				return 0;
			throw new KeyStoreNotFoundException();
		}
		// Names starting with '@' match a case-insensitive description prefix; other names must
		// match the whole description, case-insensitively, and the first match wins.
		for(int i = 0; i < slots.length; i++)
			if(hsmSlot.charAt(0) == '@' ?
					slots[i].description.toLowerCase().startsWith(hsmSlot.substring(1).toLowerCase()) :
					slots[i].description.toLowerCase().equals(hsmSlot.toLowerCase()))
				return i;
		throw new KeyStoreNotFoundException();
	}
	

	@Override
	public int findSlot (Certificate cert) throws KeyStoreException {
		// The subject key identifier is tried first; if it matches no key in any slot, the public
		// key info is compared instead.
		byte[] keyId = cert.getSubjectKeyIdentifier();
		if(keyId != null) {
			for(int i = 0; i < slots.length; i++) {
				int pos = slots[i].keyByKeyIdentifier(keyId);
				if(pos >= 0) {
					// The matched slot is offered the certificate so it can be associated with the
					// key found.
					slots[i].trySuitableCertificate(pos, cert);
					return i;
				}
			}
		}
		
		byte[] keyInfo = cert.getPublicKeyInfo();
		for(int i = 0; i < slots.length; i++) {
			int pos = slots[i].keyByPublic(keyInfo);
			if(pos >= 0) {
				slots[i].trySuitableCertificate(pos, cert);
				return i;
			}
		}
		
		throw new KeyStoreNotFoundException();
	}
	
	
	@Override
	public int findSlot (byte[] keyId) throws KeyStoreException {
		// A leading 0x04 byte means the id is first unwrapped by Ddec and searched as a key
		// identifier; anything else is searched as a certificate id. An empty array throws
		// ArrayIndexOutOfBoundsException here.
		if(keyId[0] != 0x04) {
			for(int i = 0; i < slots.length; i++)
				if(slots[i].keyByCertId(keyId) >= 0)
					return i;
		} else {
			keyId = Ddec.TryGetElementBuf(keyId, "Q");
			if(keyId != null)
				for(int i = 0; i < slots.length; i++)
					if(slots[i].keyByKeyIdentifier(keyId) >= 0)
						return i;
		}
		throw new KeyStoreNotFoundException();
	}
	

	public Certificate getCertificate (int hsmSlot, PrivateKey privKey) throws KeyStoreException {
		// Negative hsmSlot searches all slots; null means no certificate matched, not an error.
		if (hsmSlot < slots.length) {
			try {
				byte[] keyInfo = privKey.getPublicKeyInfo();
				
				for (int i = 0; i < slots.length; i++)
					if (hsmSlot < 0 || hsmSlot == i) {
						int pos = slots[i].certByPublic(keyInfo);
						if (pos >= 0)
							return slots[i].getCert(pos);
					}
			} catch (DsException e) {
				throw new KeyStoreException("getCertificate", e); //$NON-NLS-1$
			}
			
			return null; //no such certificate
		} else
			throw new IllegalArgumentException();
	}
	

	@Override
	public Certificate[] getCertificateChain (Certificate endEntityCert) {
		// A self-signed certificate has no issuers to add, so the chain is empty.
		if(endEntityCert.isSelfSigned()) return new Certificate[0];
		// The chain is capped at 16 issuers, which also stops loops between certificates that sign
		// each other.
		Certificate[] result = new Certificate[16]; int resultPos = 0;
		boolean added;
		Certificate subject = endEntityCert;
		do {
			added = false;
			for(int i = 0; i < slots.length; i++) {
				for(int b = 0; b < slots[i].bagsLength; b++) {
					Certificate cert = slots[i].getCert(b);
					if(cert == null) continue;
					// Each round takes the first signer found across all slots and restarts the
					// search from it.
					if(cert.isSignerOf(subject)) {
						subject = cert;
						result[resultPos++] = cert;
						added = true;
						break;
					}
				}
				if(added) break;
			}
		} while(added && !subject.isSelfSigned() && resultPos < 16);
		if(resultPos < result.length)
			result = Arrays.copyOf(result, resultPos);
		return result;
	}
	

	@Override
	public Certificate[] getCertificates (int hsmSlot, boolean verifyKeys, int ku, String idALG) {
		if(hsmSlot < slots.length) {
			ArrayList<Certificate> res = new ArrayList<Certificate>();
			for(int i = 0; i < slots.length; i++)
				if(hsmSlot < 0 || hsmSlot == i)
					for(int b = 0; b < slots[i].bagsLength; b++) {
						Certificate cert = slots[i].getCert(b);
						if(cert == null) continue;
						int fKU = cert.getKu();
						// Each requested ku bit passes only certificates having one of the
						// matching key usage bits in the mask shown; several bits must all be
						// satisfied.
						if((ku & 4) != 0 && (fKU & 0x06) == 0)
							continue;
						if((ku & 1) != 0 && (fKU & 0xC0) == 0)
							continue;
						if((ku & 2) != 0 && (fKU & 0x38) == 0)
							continue;
						// idALG is matched as an OID prefix, so a parent arc selects all
						// algorithms under it.
						if(idALG != null && !cert.getPublicKeyAlgOid().startsWith(idALG))
							continue;
						if(verifyKeys) {
							// The key position is looked up but not used, so verifyKeys changes
							// nothing in the result.
							int pos = -1;
							byte[] keyId = cert.getSubjectKeyIdentifier();
							if(keyId != null)
								pos = slots[i].keyByKeyIdentifier(keyId);
							if(pos < 0)
								pos = slots[i].keyByPublic(cert.getPublicKeyInfo());
						}
						res.add(cert);
					}
			return res.toArray(new Certificate[res.size()]);
		} else
			throw new IllegalArgumentException();
	}
	

	/**
	 * Returns content of key store in ZS2 format
	 */
	public byte[] getEncoded (int slot) throws KeyStoreException {
		ensureSlot(slot);
		try {
			return slots[slot].getEncoded();
		} catch (DsAlgorithmException e) {
			throw new KeyStoreException("getEncoded", e); //$NON-NLS-1$
		}
	}
	

	/**
	 * Returns key identifier by it's key container name
	 * @param hwSlot	slot index
	 * @param containerName
	 * @return		key identifier or null if key not found
	 */
	public byte[] getKeyIdentifier (int hwSlot, String containerName) {
		ensureSlot(hwSlot);
		byte[] res = slots[hwSlot].keyIdByLabel(containerName);
		// The id is cloned so callers cannot alter the slot's stored copy.
		return res != null ? res.clone() : res;
	}
	

	@Override
	public PrivateKey getPrivateKey (int hsmSlot, String containerName) throws KeyStoreException {
		ensureSlot(hsmSlot);
		return makeKey(hsmSlot, slots[hsmSlot].keyByLabel(containerName));
	}
	

	@Override
	public PrivateKey getPrivateKey (int hsmSlot, Certificate cert) throws KeyStoreException {
		ensureSlot(hsmSlot);
		
		int pos = -1;
		byte[] certKeyId = cert.getSubjectKeyIdentifier();
		if(certKeyId != null) {
			pos = slots[hsmSlot].keyByKeyIdentifier(certKeyId);
			if(pos >= 0)
				slots[hsmSlot].trySuitableCertificate(pos, cert);
		}
		if(pos < 0) {
			pos = slots[hsmSlot].keyByPublic(cert.getPublicKeyInfo());
			if(pos >= 0)
				slots[hsmSlot].trySuitableCertificate(pos, cert);
		}
		return makeKey(hsmSlot, pos);
	}
	

	@Override
	public PrivateKey getPrivateKey (int hsmSlot, byte[] keyId) throws KeyStoreException {
		ensureSlot(hsmSlot);
		
		int pos = -1;
		// Same id convention as findSlot(byte[]): 0x04 marks a wrapped key identifier.
		if(keyId[0] == 0x04) {
			keyId = Ddec.TryGetElementBuf(keyId, "Q");
			if(keyId != null)
				pos = slots[hsmSlot].keyByKeyIdentifier(keyId);
		} else {
			pos = slots[hsmSlot].keyByCertId(keyId);
		}
		return makeKey(hsmSlot, pos);
	}
	
	
	@Override
	public SlotInfo getSlotInfo (int hsmSlot) throws KeyStoreException {
		ensureSlot(hsmSlot);
		
		SlotInfo res = new SlotInfo();
		res.description = slots[hsmSlot].description;
		res.label = ""; //$NON-NLS-1$
		res.serial = ""; //$NON-NLS-1$
		// Base flags are 73; a slot holding data also gets 0x4080.
		res.flags = 73;
		if(!slots[hsmSlot].empty)
			res.flags |= 0x4080;
		res.minPasswordLength = 6;
		res.maxPasswordLength = 64;
		res.hardware = false;
		res.pinpad = false;
		return res;
	}
	

	@Override
	public boolean isLoggedIn (int hsmSlot) throws KeyStoreException {
		ensureSlot(hsmSlot);
		return slots[hsmSlot].isLoggedIn();
	}
	

	@Override
	public void login (int hsmSlot, String pass) throws KeyStoreException {
		ensureSlot(hsmSlot);
		try {
			if(!slots[hsmSlot].login(pass))
				throw new KeyStoreInvalidPasswordException();
		} catch (DsAlgorithmException e) {
			throw new KeyStoreException("login", e); //$NON-NLS-1$
		}
	}
	

	@Override
	public void logout (int hsmSlot) throws KeyStoreException {
		ensureSlot(hsmSlot);
		try {
			slots[hsmSlot].logout();
		} catch (DsAlgorithmException e) {
			throw new KeyStoreException("logout", e); //$NON-NLS-1$
		}
	}
	

	public PrivateKey makeKey (int hsmSlot, int pos) throws KeyStoreException {
		if(pos >= 0) {
			byte[] pkcs8data = slots[hsmSlot].pkcs8data(pos);
			
			// pkcs8data returns null for a key that exists but is unavailable before login.
			if(pkcs8data == null)
				throw new KeyStoreLoginRequiredException();
			
			PrivateKey key = algs.getSignerAlg(pkcs8data, null, -1, null);
			
			if(key == null)
				throw new KeyStoreException("Key loading error", new DsAlgorithmException()); //$NON-NLS-1$
			
			return key;
		} else
			throw new KeyStoreNotFoundException();
	}
	
	
	/**
	 * Saves certificates associated with private keys in a key store into DER encoded *.cer files
	 * in a given directory
	 */
	public void storeAssociatedCertificates (int hsmSlot, String dirName) throws IOException {
		if(hsmSlot < slots.length) {
			for(int i = 0; i < slots.length; i++)
				if(hsmSlot < 0 || hsmSlot == i)
					for(int b = 0; b < slots[i].bagsLength; b++) {
						Certificate cert = slots[i].getCert(b);
						if(cert == null) continue;
						FileOutputStream outFile = new FileOutputStream(PathUtil.combine(dirName, SupportUtils.makeCachingFilename(cert)));
						try {
							outFile.write(cert.getEncoded());
						} finally {
							outFile.close();
						}
					}
		} else
			throw new IllegalArgumentException();
	}
	
	
	/**
	 * Writes opened key store back to disk
	 * @param hsmSlot	slot index
	 */
	public void updateSlot (int hsmSlot) throws KeyStoreException, IOException {
		ensureSlot(hsmSlot);
		if(slots[hsmSlot].fileName != null) {
			// The file is overwritten in place; the slot is encoded before opening, so an encoding
			// failure leaves it intact.
			byte[] data;
			try {
				data = slots[hsmSlot].getEncoded();
			} catch (DsAlgorithmException e) {
				throw new KeyStoreException("updateSlot", e); //$NON-NLS-1$
			}
			FileOutputStream outFile = new FileOutputStream(slots[hsmSlot].fileName);
			try {
				outFile.write(data);
				outFile.close();
			} finally {
				outFile.close();
			}
		} else
			throw new KeyStoreInvalidOperationException("memory slot", new DsInvalidOperationException("memory slot")); //$NON-NLS-1$
	}
}
