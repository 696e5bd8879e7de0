/*
 * Loads a native PKCS#11 library through the JDK's sun.security.pkcs11 wrapper and finds a slot
 * holding a token by index, by token label or serial, or by slot description. It then opens
 * read-write serial sessions on that slot. A static identity map counts the live modules per
 * PKCS11 instance, and only the last module finalized calls C_Finalize. Construct a module, call
 * findToken for a slot ID, then call newSession on that ID.
 */
package ua.minevan.DsLib.PrivateKeys.PKCS11Utils;

import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.Map;

import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import sun.security.pkcs11.wrapper.CK_SLOT_INFO;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.PKCS11Exception;

public class Pkcs11Module {

	// Sentinel returned when no matching slot is found
	final int INVALID_SLOT_ID = 0x31415927;

	PKCS11 pkcs11;

	// Modules built from the same file share one PKCS11 instance; this counts live modules per instance.
	private static final Map<PKCS11, Integer> moduleRefs = new IdentityHashMap<PKCS11, Integer>();

	/**
	 * Decrements p's count under the map's lock. It returns true and removes the entry only when
	 * the count is missing or at most 1; for example, a count of 2 becomes 1 and returns false.
	 */
	private static boolean releaseRef(PKCS11 p) {
		synchronized (moduleRefs) {
			Integer n = moduleRefs.get(p);
			if (n == null || n <= 1) { moduleRefs.remove(p); return true; }
			moduleRefs.put(p, n - 1);
			return false;
		}
	}
	
	/**
	 * Compares the first size chars of both arrays. A null array, or one shorter than size, counts
	 * as different, and a size of 0 counts as equal.
	 */
	static boolean CompareC(char[] b1, char[] b2, int size) {
		if ((b1==null) || (b2==null)) return false;
		if (b1.length<size || b2.length<size) return false;
		for (int i=0; i<size; i++) if (b1[i]!=b2[i]) return false;
		return true;
	}

	/**
	 * Loads the library with OS locking allowed, then raises its count under the map's lock. An
	 * IOException while loading surfaces as a PKCS11Exception with CKR_HOST_MEMORY.
	 */
	public Pkcs11Module (String fileName)  throws PKCS11Exception {
		CK_C_INITIALIZE_ARGS initArgs = new CK_C_INITIALIZE_ARGS();
		initArgs.flags = PKCS11Constants.CKF_OS_LOCKING_OK;
		try {
			pkcs11 = PKCS11.getInstance(fileName, "C_GetFunctionList", initArgs, false);
			synchronized (moduleRefs) { Integer n = moduleRefs.get(pkcs11); moduleRefs.put(pkcs11, n == null ? 1 : n + 1); }
		}catch(IOException e) {
			throw new PKCS11Exception(PKCS11Constants.CKR_HOST_MEMORY);
		}
	}
	
	@Override protected void finalize() throws Throwable {
		// This tells the module to finalize when the last object built from the same file is
		// collected, since those modules share that native state.
		if(pkcs11 != null && releaseRef(pkcs11)) pkcs11.C_Finalize(null);
		// The null check on pkcs11 covers a constructor that threw before assigning it, since the
		// finalizer can still run on that object.
		super.finalize();
	}

	public long[] getSlotList(boolean withToken) throws PKCS11Exception {
		return pkcs11.C_GetSlotList(withToken);
	}

	// findName: empty = first slot, "#n" = slot index, "@" = label or serial, "?" = key name, otherwise slot description
	public long findToken(String findName)	throws PKCS11Exception {
		// Fails with CKR_CANCEL when no library is loaded. Only slots with a token present are
		// searched.
		if (pkcs11==null) throw new PKCS11Exception(PKCS11Constants.CKR_CANCEL);
		long[] slots = getSlotList(true);
		long id = INVALID_SLOT_ID;
		
		if ( findName==null || findName.isEmpty()) 
			{if(slots.length>0) id = slots[0];}
		else {
			// Only one digit after '#' is read, so "#2" picks slots[2] and "#12" also picks
			// slots[1]. An index past the list leaves the sentinel, and a bare "#" throws
			// StringIndexOutOfBoundsException.
			if (findName.charAt(0)=='#') { int nn = findName.charAt(1)-'0'; if(nn<slots.length) id = slots[nn];}
				else
			if (findName.charAt(0)=='@')
				{id =  findByLabel(slots, findName.substring(1));}
					else {
						if (findName.charAt(0)=='?')
							{id =  findByKeyName(slots,findName.substring(1));}
								else   {
									// The whole string is the description; there is no prefix.
									id =  findByDescription(slots,findName);
								}
					}
			}
		// Any branch that matched nothing leaves the sentinel, which turns into
		// CKR_SLOT_ID_INVALID here.
		if (id ==INVALID_SLOT_ID)  throw new PKCS11Exception(PKCS11Constants.CKR_SLOT_ID_INVALID);
		return id;
	}

	public Pkcs11Session newSession(long slotID) throws PKCS11Exception {
		long sh = pkcs11.C_OpenSession(slotID, PKCS11Constants.CKF_SERIAL_SESSION | PKCS11Constants.CKF_RW_SESSION , null, null);
		return new Pkcs11Session(this, sh );
		
	}

	long findByLabel(long[] slots, String labelsn) {
		// The name is padded with spaces to 32 chars, but the label check uses only its first nn
		// chars, so "My" matches a label that starts with "My". The serial check uses 16 chars, so
		// "1234" must equal "1234" followed by twelve spaces.
		int nn = labelsn.length(); if(nn > 32) nn = 32;
		for (int i=labelsn.length(); i<32; i++) labelsn += " ";
		char[] name = new char[32]; labelsn.getChars(0, 32, name, 0);
		for (long slot : slots) {
			CK_TOKEN_INFO ti;
			try {
				ti = pkcs11.C_GetTokenInfo(slot);
			} catch(PKCS11Exception e) {
				// A slot whose token info cannot be read is skipped, and the search goes on.
				continue;
			}
			if (CompareC(ti.label, name, nn)) return slot;
			if (CompareC(ti.serialNumber, name, 16)) return slot;
		}
		return INVALID_SLOT_ID;
	}

	long findByKeyName(long[] slots, String keyName) {
		return INVALID_SLOT_ID;
	}

	long findByDescription(long[] slots, String description) {
		// Uses the same padding and prefix rule as findByLabel, against the slot description.
		// There is no serial fallback.
		int nn = description.length(); if(nn > 32) nn = 32;
		for (int i=description.length(); i<32; i++) description += " ";
		char[] name = new char[32]; description.getChars(0, 32, name, 0);
		for (long slot : slots) {
			CK_SLOT_INFO ti;
			try {
				ti = pkcs11.C_GetSlotInfo(slot);
			} catch(PKCS11Exception e) {
				continue;
			}
			if (CompareC(ti.slotDescription, name, nn)) return slot;
		}
		return INVALID_SLOT_ID;
	}

}
