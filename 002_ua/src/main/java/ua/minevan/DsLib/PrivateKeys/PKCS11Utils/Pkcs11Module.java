/*
 * Loads a PKCS#11 library through the JDK's internal wrapper and keeps the resulting PKCS11
 * object, which every later call goes through. A caller constructs it with a library path, then
 * picks a slot with findToken or by listing slots and reading their slot and token info. It then
 * calls newSession to open a session on that slot. Slot lookup matches a text descriptor against
 * token labels, serial numbers or slot descriptions, with a sentinel id standing internally for no
 * match.
 */
package ua.minevan.DsLib.PrivateKeys.PKCS11Utils;

import java.io.IOException;

import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import sun.security.pkcs11.wrapper.CK_SLOT_INFO;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

public class Pkcs11Module
{

	/**
	 * This sentinel means no slot matched, and findToken turns it into an exception, so a real
	 * slot that happened to have this id could never be returned.
	 */
	final int INVALID_SLOT_ID = 0x31415927;

	PKCS11 handle;

	/**
	 * Returns true only when both arrays exist, each holds at least cnt chars, and their first cnt
	 * chars are equal; a cnt of 0 makes any two non-null arrays match.
	 */
	static boolean CompareC (char[] c1, char[] c2, int cnt) {
		if (c1 == null || c2 == null) return false;
		if (c1.length < cnt || c2.length < cnt) return false;
		for (int i = 0; i < cnt; i++)
			if (c1[i] != c2[i]) return false;
		return true;
	}

	public Pkcs11Module (String modulePath) throws PKCS11Exception
	{
		CK_C_INITIALIZE_ARGS initArgs = new CK_C_INITIALIZE_ARGS();
		initArgs.flags = 0x2;
		try
		{
			handle = PKCS11.getInstance(modulePath, "C_GetFunctionList", initArgs, false);
		}
		catch (IOException e)
		{
			throw new PKCS11Exception(2L, null);
		}
	}

	@Override
	protected void finalize () throws Throwable
	{
		super.finalize();
	}

	public PKCS11 getHandle() {
		return handle;
	}

	public long[] getSlotList(boolean reqTokenPresent) throws PKCS11Exception
	{
		return handle.C_GetSlotList(reqTokenPresent);
	}

	// desc prefixes: '#' slot index, '@' token label or serial, '?' key name, '!' or none slot description
	public long findToken(String desc) throws PKCS11Exception
	{
		if (handle == null) throw new PKCS11Exception(1L, null);
		long[] slotList = getSlotList(true);
		long slotId = INVALID_SLOT_ID;
		if (desc == null || desc.isEmpty()) {
			if (slotList.length > 0) slotId = slotList[0];
		} else if (desc.charAt(0) == '#') {
			// Only the single character after '#' is read as a digit: "#2" gives '2' minus 0x30 =
			// 2, which is the third listed slot, while "#12" gives index 1.
			int slotPos = desc.charAt(1) - 0x30;
			if (slotPos < slotList.length) slotId = slotList[slotPos];
		} else if (desc.charAt(0) == '@') {
			slotId = findByLabel(slotList, desc.substring(1));
		} else if (desc.charAt(0) == '?') {
			slotId = findByKeyName(slotList, desc.substring(1));
		} else if (desc.charAt(0) == '!') {
			slotId = findByDescription(slotList, desc.substring(1));
		} else {
			slotId = findByDescription(slotList, desc);
		}

		if (slotId == INVALID_SLOT_ID) throw new PKCS11Exception(3L, null);
		return slotId;
	}

	long findByLabel (long[] slotList, String label) {
		// The label is padded with spaces to 32 chars, the fixed width of a token label, but only
		// its own first chkLen chars are compared, so "ABC" matches any label that starts with
		// "ABC". The serial check compares 16 chars, so it needs the whole padded value to match.
		int chkLen = label.length();
		if (chkLen > 32) chkLen = 32;
		for (int i = label.length(); i < 32; i++) label += " ";
		char[] labelC = new char[32];
		label.getChars(0, 32, labelC, 0);
		for (long slotId:slotList) {
			CK_TOKEN_INFO tokenInfo;
			try {
				tokenInfo = handle.C_GetTokenInfo(slotId);
			} catch (PKCS11Exception pe) {
				continue;
			}

			if (CompareC(tokenInfo.label, labelC, chkLen)) return slotId;
			if (CompareC(tokenInfo.serialNumber, labelC, 0x10)) return slotId;
		}
		return INVALID_SLOT_ID;
	}

	long findByKeyName(long[] slotList, String keyName) {
		return INVALID_SLOT_ID;
	}

	long findByDescription(long[] slotList, String desc)
	{
		int chkLen = desc.length();
		if (chkLen > 32) chkLen = 32;
		for (int i = desc.length(); i < 32; i++) desc += " ";
		char[] descC = new char[32];
		desc.getChars(0, 32, descC, 0);
		for (long slotId:slotList) {
			CK_SLOT_INFO slotInfo;
			try {
				slotInfo = handle.C_GetSlotInfo(slotId);
			} catch (PKCS11Exception pe) {
				continue;
			}

			if (CompareC(slotInfo.slotDescription, descC, chkLen)) return slotId;
		}
		return INVALID_SLOT_ID;
	}
	
	public Pkcs11Session newSession(long slotId) throws PKCS11Exception
	{
		long hSession = handle.C_OpenSession(slotId, 0x6, null, null);
		Pkcs11Session session = new Pkcs11Session(this, hSession);
		return session;
	}

	public CK_SLOT_INFO getSlotInfo(long slotId) throws PKCS11Exception
	{
		return handle. C_GetSlotInfo(slotId);
	}
	public CK_TOKEN_INFO getTokenInfo(long slotId) throws PKCS11Exception
	{
		return handle.C_GetTokenInfo(slotId);
	}
}
