/*
 * Wraps one open PKCS#11 session handle and sends each call to the token library held by the
 * owning module, passing the stored session handle every time. Object lookups run the find-init,
 * find, find-final calls in that order, because a session can have only one active search at a
 * time. The key and certificate helpers pair objects by a shared CKA_ID. Cryptographic calls
 * follow the PKCS#11 pattern: an init call fixes the operation, then update calls or one
 * single-shot call, then a final call. Encrypt and decrypt size their output buffers as input
 * length plus fixed slack, then trim to the length the token reports.
 */
package ua.minevan.DsLib.PrivateKeys.PKCS11Utils;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;
import static ua.minevan.DsLib.PrivateKeys.PKCS11Utils.PKCS11ConstantsUa.*;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.CK_SESSION_INFO;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

public class Pkcs11Session {

	protected Pkcs11Module p11module;
	protected long hSession;
	protected PKCS11 pkcs11;

	/**
	 * Extra bytes added to the input length when sizing encrypt output buffers, and the whole
	 * buffer for encryptFinal. For example, a 100-byte input gets a 612-byte buffer, which is then
	 * cut to the size the token reports.
	 */
	final int paddingE = 512;
	/**
	 * Same role as paddingE but for decryption: a 100-byte ciphertext gets a 356-byte buffer, and
	 * decryptFinal uses 256 bytes.
	 */
	final int paddingD = 256;

	/**
	 * The library handle is copied from the module's handle field, so every session of that module
	 * shares one loaded library; hSession must already be open.
	 */
	public Pkcs11Session(Pkcs11Module p11module, long hSession) {
		this.p11module = p11module;
		this.pkcs11 = this.p11module.handle;
		this.hSession = hSession;
	}

	public PKCS11 getHandle() {
		return pkcs11;
	}

	public long getSessionHandle()
	{
		return this.hSession;
	}

	public Pkcs11Module getModule() {
		return this.p11module;
	}

	/**
	 * Reads the slot of this session from the token and asks the module to open another session on
	 * that slot; this session stays open.
	 */
	public Pkcs11Session newSession()
			throws PKCS11Exception
	{
		CK_SESSION_INFO info = pkcs11.C_GetSessionInfo(this.hSession);
		return this.p11module.newSession(info.slotID);
	}

	public long getSessionState()
			throws PKCS11Exception
	{
		CK_SESSION_INFO info = this.pkcs11.C_GetSessionInfo(this.hSession);
		return info.state;
	}

	public long getSessionDeviceError()
			throws PKCS11Exception
	{
		CK_SESSION_INFO info = this.pkcs11.C_GetSessionInfo(this.hSession);
		return info.ulDeviceError;
	}

	public void close()
			throws PKCS11Exception
	{
		this.pkcs11.C_CloseSession(this.hSession);
	}

	/**
	 * Any exception from closing is swallowed, so this can be called on an already closed or
	 * invalid handle during cleanup.
	 */
	public void closeSilent()
	{
		try {
			this.pkcs11.C_CloseSession(this.hSession);
		}
		catch(Exception ex) {
			;
		}
	}

	/**
	 * Always logs in as the normal user (CKU_USER). A null pin is passed on as a null array rather
	 * than rejected.
	 */
	public void login(String pin)
			throws PKCS11Exception
	{
		char[] cpin = null;
		if (pin != null) {
			cpin = pin.toCharArray();
		}

		this.pkcs11.C_Login(this.hSession, CKU_USER, cpin);
	}

	public void logout()
			throws PKCS11Exception
	{
		this.pkcs11.C_Logout(this.hSession);
	}

	/**
	 * Rejects every call with CKR_FUNCTION_NOT_SUPPORTED; neither pin is read.
	 */
	public void changePin(String oldPin, String newPin)
			throws PKCS11Exception
	{
		throw new PKCS11Exception(CKR_FUNCTION_NOT_SUPPORTED, null);
	}

	/**
	 * Starts a search. It must be followed by findObjects and then findObjectsFinal before another
	 * search, including the lookup helpers below, can run on this session.
	 */
	public void findObjectsInit(CK_ATTRIBUTE[] attributes)
			throws PKCS11Exception

	{
		pkcs11.C_FindObjectsInit(hSession, attributes);
	}

	public long[] findObjects(int maxCount)
			throws PKCS11Exception
	{

		return pkcs11.C_FindObjects(hSession, maxCount);
	}

	public void findObjectsFinal()
			throws PKCS11Exception
	{
		pkcs11.C_FindObjectsFinal(hSession);
	}

	/**
	 * Fetches matches in pages of 64 and appends each page to the result, stopping at the first
	 * page shorter than 64. With 130 matches the pages are 64, 64 and 2, giving 130 handles. With
	 * exactly 64 matches, a second page of 0 ends the loop.
	 */
	public long[] findAllObjects(CK_ATTRIBUTE[] attributes)
			throws PKCS11Exception
	{
		long[] all = null;
		pkcs11.C_FindObjectsInit(hSession, attributes);
		for (;;) {
			long[] obj = pkcs11.C_FindObjects(hSession, 64);
			if (all == null) {
				all = obj;
			} else {
				long[] tmp = new long[all.length + obj.length];
				System.arraycopy(all, 0, tmp, 0, all.length);
				System.arraycopy(obj, 0, tmp, all.length, obj.length);
				all = tmp;
			}

			if (obj.length != 64) {
				break;
			}
		}

		pkcs11.C_FindObjectsFinal(hSession);
		return all;
	}

	/**
	 * Searches by CKA_CLASS alone, for example every certificate object.
	 */
	public long[] findAllObjects(long classObj)
			throws PKCS11Exception
	{
		return this.findAllObjects(new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(CKA_CLASS, classObj) });
	}

	public void getAttributeValue(long handleObj, CK_ATTRIBUTE[] attrs)
			throws PKCS11Exception
	{
		pkcs11.C_GetAttributeValue(hSession, handleObj, attrs);
	}

	public void setAttributeValue(long h, CK_ATTRIBUTE[] attrs)
			throws PKCS11Exception {
		pkcs11.C_SetAttributeValue(hSession, h, attrs);
	}

	/**
	 * An attribute built with only a type has its value filled in by the wrapper. If the wrapper
	 * hands back a char array, each char is narrowed to its low byte ('A' becomes 0x41); otherwise
	 * the byte array is returned as is.
	 */
	public byte[] getAttributeValue(long handleObj, long attr)
			throws PKCS11Exception
	{
		CK_ATTRIBUTE[] attrs = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(attr) };
		pkcs11.C_GetAttributeValue(hSession, handleObj, attrs);
		if (attrs[0].pValue instanceof char[]) {
			char[] carray = attrs[0].getCharArray();
			byte[] barray = new byte[carray.length];
			for(int i=0;i < carray.length;i++)
				barray[i] = (byte)carray[i];
			return barray;
		}
		return attrs[0].getByteArray();
	}

	/**
	 * Returns the filled attribute itself, so the caller can pick the typed getter that fits the
	 * value.
	 */
	public CK_ATTRIBUTE getAttribute(long handleObj, long attr)
			throws PKCS11Exception
	{
		CK_ATTRIBUTE[] attrs = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(attr) };
		pkcs11.C_GetAttributeValue(hSession, handleObj, attrs);
		return attrs[0];
	}

	public void setAttributeValue(long h, long attr, byte[] value)
			throws PKCS11Exception {
		CK_ATTRIBUTE[] attrs = new CK_ATTRIBUTE[] {
				new CK_ATTRIBUTE(attr, value) };

		pkcs11.C_SetAttributeValue(hSession, h, attrs);
	}

	public long createObject(CK_ATTRIBUTE[] attrs)
			throws PKCS11Exception

	{
		return pkcs11.C_CreateObject(hSession, attrs);
	}

	public void destroyObject(long h)
			throws PKCS11Exception
	{
		pkcs11.C_DestroyObject(hSession, h);
	}

	/**
	 * Reads CKA_ID from objh, then finds an object of class objClass with the same ID. Only one
	 * handle is requested, so if several match, the first the token returns wins. If none match,
	 * CKR_OBJECT_HANDLE_INVALID is thrown.
	 */
	public long getBindedObjectHandle(long objh, long objClass)
			throws PKCS11Exception
	{
		CK_ATTRIBUTE[] tattrs = new CK_ATTRIBUTE[] {new CK_ATTRIBUTE(CKA_ID)};
		pkcs11.C_GetAttributeValue(hSession, objh, tattrs);

		CK_ATTRIBUTE[] attrs = new CK_ATTRIBUTE[] {
				new CK_ATTRIBUTE(CKA_CLASS, objClass),
				tattrs[0]
		};

		pkcs11.C_FindObjectsInit(hSession, attrs);
		long[] hs = pkcs11.C_FindObjects(hSession, 1);
		pkcs11.C_FindObjectsFinal(hSession);

		if(hs.length != 1) {
			throw new PKCS11Exception(CKR_OBJECT_HANDLE_INVALID, null);
		}

		return hs[0];
	}

	/**
	 * Looks up a public key stored on the token. The label is matched as UTF-8 bytes, and keyId is
	 * added under the attribute type given by keyType. A null label or null keyId drops that
	 * criterion, so with both null the first token public key found is returned.
	 */
	public long getPublicKeyHandle(String keyLabel, long keyType, byte[] keyId)
			throws PKCS11Exception
	{
		ArrayList<CK_ATTRIBUTE> attributes = new ArrayList<CK_ATTRIBUTE >();
		attributes.add(new CK_ATTRIBUTE(CKA_CLASS, CKO_PUBLIC_KEY));
		attributes.add(new CK_ATTRIBUTE(CKA_TOKEN, true));

		if(keyLabel != null) {
			try {
				attributes.add(new CK_ATTRIBUTE(CKA_LABEL, keyLabel.getBytes("UTF8")));
			} catch (UnsupportedEncodingException e) {
				// The encoding failure is only printed, and the search goes on without the label
				// criterion.
				e.printStackTrace();
			}
		}

		if(keyId != null)
			attributes.add(new CK_ATTRIBUTE(keyType, keyId));

		CK_ATTRIBUTE[] attrs = new CK_ATTRIBUTE[attributes.size()];
		for (int i = 0; i < attrs.length; i++) {
			attrs[i] = attributes.get(i);
		}

		pkcs11.C_FindObjectsInit(hSession, attrs);
		long[] hs = pkcs11.C_FindObjects(hSession, 1);
		pkcs11.C_FindObjectsFinal(hSession);

		if(hs.length != 1)
			throw new PKCS11Exception(CKR_OBJECT_HANDLE_INVALID, null);

		return hs[0];
	}

	/**
	 * Two lookups: first the public key, then the private key sharing its CKA_ID. Either lookup
	 * missing throws CKR_OBJECT_HANDLE_INVALID.
	 */
	public long getPrivateKeyHandle(String keyLabel, long keyType, byte[] keyId)
			throws PKCS11Exception
	{
		return getBindedObjectHandle(getPublicKeyHandle(keyLabel, keyType, keyId),
				CKO_PRIVATE_KEY);
	}

	/**
	 * Finds a CKO_DATA object filtered by label and application (a null one is ignored) and
	 * returns the CKA_VALUE of the first match.
	 */
	public byte[] getDataValue(String dataLabel, String dataApplication)
			throws PKCS11Exception
	{
		ArrayList<CK_ATTRIBUTE> attributes = new ArrayList<CK_ATTRIBUTE >();

		attributes.add(new CK_ATTRIBUTE(CKA_CLASS, CKO_DATA));
		if(dataLabel != null) {
			try {
				attributes.add(new CK_ATTRIBUTE(CKA_LABEL, dataLabel.getBytes("UTF8")));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		if(dataApplication != null) {
			try {
				attributes.add(new CK_ATTRIBUTE(CKA_APPLICATION, dataApplication.getBytes("UTF8")));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		CK_ATTRIBUTE[] attrs = new CK_ATTRIBUTE[attributes.size()];
		for(int i=0; i < attrs.length; i++)
			attrs[i] = attributes.get(i);

		pkcs11.C_FindObjectsInit(hSession, attrs);
		long[] hs = pkcs11.C_FindObjects(hSession, 1);
		pkcs11.C_FindObjectsFinal(hSession);

		if(hs.length != 1)
			throw new PKCS11Exception(CKR_OBJECT_HANDLE_INVALID, null);

		// A fresh one-entry template asks for the value alone once the handle is known.
		attrs = new CK_ATTRIBUTE[1];
		attrs[0] = new CK_ATTRIBUTE(CKA_VALUE);
		pkcs11.C_GetAttributeValue(hSession, hs[0], attrs);

		return attrs[0].getByteArray();
	}

	/**
	 * The subject bytes are passed unchanged as CKA_SUBJECT, so the token's own comparison decides
	 * the match; the first matching certificate's CKA_VALUE is returned.
	 */
	public byte[] getCertificateBySubject(byte[] subject)
			throws PKCS11Exception
	{
		CK_ATTRIBUTE[] attrs = new CK_ATTRIBUTE[] {
				new CK_ATTRIBUTE(CKA_CLASS, CKO_CERTIFICATE),
				new CK_ATTRIBUTE(CKA_SUBJECT, subject)
		};

		pkcs11.C_FindObjectsInit(hSession, attrs);
		long[] hs = pkcs11.C_FindObjects(hSession, 1);
		pkcs11.C_FindObjectsFinal(hSession);

		if(hs.length != 1)
			throw new PKCS11Exception(CKR_OBJECT_HANDLE_INVALID, null);

		attrs = new CK_ATTRIBUTE[1];
		attrs[0] = new CK_ATTRIBUTE(CKA_VALUE);
		pkcs11.C_GetAttributeValue(hSession, hs[0], attrs);

		return attrs[0].getByteArray();
	}

	public void setCertificateForKey(long keyhandle, byte[] certificate) throws PKCS11Exception {

		// Removes any certificate already bound to the key by CKA_ID. Both a failed lookup (no
		// certificate) and a failed destroy are ignored, so the new certificate is still created.
		try {
			destroyObject(getBindedObjectHandle(keyhandle, CKO_CERTIFICATE));
		}
		catch (PKCS11Exception e) {
			;
		}

		// Label, ID and token flag are copied from the key. This lets the new certificate share
		// the key's CKA_ID for later binding lookups and be stored the same way, on the token or
		// only for the session.
		CK_ATTRIBUTE[] tattr = new CK_ATTRIBUTE[]{
				new CK_ATTRIBUTE(CKA_LABEL),
				new CK_ATTRIBUTE(CKA_ID),
				new CK_ATTRIBUTE(CKA_TOKEN)
		};

		getAttributeValue(keyhandle, tattr);

		CK_ATTRIBUTE[] attr = new CK_ATTRIBUTE[]{
				tattr[0],
				tattr[1],
				tattr[2],
				new CK_ATTRIBUTE(CKA_CLASS, CKO_CERTIFICATE),
				new CK_ATTRIBUTE(CKA_VALUE, certificate),
		};

		this.createObject(attr);
	}

	/**
	 * Fills the caller's array in place; its length sets how many random bytes are produced.
	 */
	public void generateRandom(byte[] randomData)
			throws PKCS11Exception
	{
		pkcs11.C_GenerateRandom(hSession, randomData);
	}

	public long[] generateKeyPair(long mechanism,
								  CK_ATTRIBUTE[] publicKeyAttributes, CK_ATTRIBUTE[] privateKeyAttributes)
			throws PKCS11Exception
	{
		CK_MECHANISM mech = new CK_MECHANISM(mechanism);
		return pkcs11.C_GenerateKeyPair(hSession, mech, publicKeyAttributes,
				privateKeyAttributes);
	}

	/**
	 * Makes a session-only (CKA_TOKEN false) key pair that can be used for derivation, on the
	 * curve given by ecParams. The same template is passed for the public and private halves.
	 */
	public long[] generateEphemeralKeyPair(long mechanism, byte[] ecParams)
			throws PKCS11Exception
	{
		CK_MECHANISM mech = new CK_MECHANISM(mechanism);
		CK_ATTRIBUTE[] attributes = new CK_ATTRIBUTE[]{
				new CK_ATTRIBUTE(CKA_TOKEN, false),
				new CK_ATTRIBUTE(CKA_DERIVE, true),
				new CK_ATTRIBUTE(CKA_PRIVATE, true),
				new CK_ATTRIBUTE(CKA_EC_PARAMS, ecParams)
		};

		return pkcs11.C_GenerateKeyPair(hSession, mech, attributes, attributes);
	}

	/**
	 * Makes a session secret key. When diversika is non-null, the key is created non-sensitive so
	 * its CKA_VALUE can be read, and that value is copied into the start of diversika, which must
	 * be at least as long as the key. When diversika is null, the key is sensitive and nothing is
	 * exported.
	 */
	public long generateSecretKey(long mechanism, long keyType, byte[] diversika)
			throws PKCS11Exception
	{
		CK_MECHANISM mech = new CK_MECHANISM(mechanism);

		CK_ATTRIBUTE[] attrs = new CK_ATTRIBUTE[] {
				new CK_ATTRIBUTE(CKA_CLASS, CKO_SECRET_KEY),
				new CK_ATTRIBUTE(CKA_TOKEN, false),
				new CK_ATTRIBUTE(CKA_EXTRACTABLE, true),
				new CK_ATTRIBUTE(CKA_SENSITIVE, (diversika == null)),
				new CK_ATTRIBUTE(CKA_KEY_TYPE, keyType)
		};

		long h = pkcs11.C_GenerateKey(hSession, mech, attrs);
		if(diversika != null) {
			CK_ATTRIBUTE[] tattrs = new CK_ATTRIBUTE[] {new CK_ATTRIBUTE(CKA_VALUE)};
			pkcs11.C_GetAttributeValue(hSession, h, tattrs);
			System.arraycopy(tattrs[0].getByteArray(), 0, diversika, 0, tattrs[0].getByteArray().length);
		}
		return h;
	}

	public byte[] wrapKey(long mechanism, long wrappingKey, long key)
			throws PKCS11Exception
	{
		CK_MECHANISM mech = new CK_MECHANISM(mechanism);
		return pkcs11.C_WrapKey(hSession, mech, wrappingKey, key);
	}

	public long unwrapKey(long mechanism, long unwrappingKey, byte[] wrappedKey, long keyType, boolean binded)
			throws PKCS11Exception
	{
		CK_ATTRIBUTE[] attrs;
		CK_MECHANISM mech = new CK_MECHANISM(mechanism);

		// With binded set, the unwrapped key is made non-sensitive and extractable, so its value
		// can be read or wrapped later. Otherwise those flags are left to the token's defaults.
		if(binded) {
			attrs = new CK_ATTRIBUTE[] {
					new CK_ATTRIBUTE(CKA_CLASS, CKO_SECRET_KEY),
					new CK_ATTRIBUTE(CKA_TOKEN, false),
					new CK_ATTRIBUTE(CKA_KEY_TYPE, keyType),
					new CK_ATTRIBUTE(CKA_SENSITIVE, false),
					new CK_ATTRIBUTE(CKA_EXTRACTABLE, true)
			};
		}
		else {
			attrs = new CK_ATTRIBUTE[] {
					new CK_ATTRIBUTE(CKA_CLASS, CKO_SECRET_KEY),
					new CK_ATTRIBUTE(CKA_TOKEN, false),
					new CK_ATTRIBUTE(CKA_KEY_TYPE, keyType)
			};
		}

		return pkcs11.C_UnwrapKey(hSession, mech, unwrappingKey, wrappedKey, attrs);
	}

	/**
	 * The caller builds the mechanism, because derivation needs parameters. The result is a
	 * session secret key allowed to wrap and unwrap.
	 */
	public long deriveKey(CK_MECHANISM mech, long baseKey, long keyType)
			throws PKCS11Exception
	{
		CK_ATTRIBUTE[] attrs = new CK_ATTRIBUTE[] {
				new CK_ATTRIBUTE(CKA_CLASS, CKO_SECRET_KEY),
				new CK_ATTRIBUTE(CKA_TOKEN, false),
				new CK_ATTRIBUTE(CKA_KEY_TYPE, keyType),
				new CK_ATTRIBUTE(CKA_WRAP, true),
				new CK_ATTRIBUTE(CKA_UNWRAP, true)
		};
		return pkcs11.C_DeriveKey(hSession, mech, baseKey, attrs);
	}

	public void digestInit(long mechanism, byte[] param)
			throws PKCS11Exception
	{
		CK_MECHANISM mech = new CK_MECHANISM(mechanism, param);
		pkcs11.C_DigestInit(hSession, mech);
	}

	public void signInit(long mechanism, long key)
			throws PKCS11Exception
	{
		CK_MECHANISM mech = new CK_MECHANISM(mechanism);
		pkcs11.C_SignInit(hSession, mech, key);
	}

	public void verifyInit(long mechanism, long key)
			throws PKCS11Exception
	{
		CK_MECHANISM mech = new CK_MECHANISM(mechanism);
		pkcs11.C_VerifyInit(hSession, mech, key);
	}

	public void encryptInit(long mechanism, long key, byte[] param)
			throws PKCS11Exception
	{
		CK_MECHANISM mech = new CK_MECHANISM(mechanism, param);
		pkcs11.C_EncryptInit(hSession, mech, key);
	}

	public void decryptInit(long mechanism, long key, byte[] param)
			throws PKCS11Exception
	{
		CK_MECHANISM mech = new CK_MECHANISM(mechanism, param);
		pkcs11.C_DecryptInit(hSession, mech, key);
	}

	/**
	 * The 0 passed as the direct-address argument makes the wrapper read from the Java array; the
	 * same holds for the other update calls below.
	 */
	public void digestUpdate(byte[] data)
			throws PKCS11Exception
	{
		pkcs11.C_DigestUpdate(hSession, 0, data, 0, data.length);
	}

	public void digestUpdate(byte[] data, int offset, int length)
			throws PKCS11Exception
	{
		pkcs11.C_DigestUpdate(hSession, 0, data, offset, length);
	}

	/**
	 * The digest must fit in 64 bytes; the buffer is trimmed to the reported length, so a 32-byte
	 * hash comes back as a 32-byte array.
	 */
	public byte[] digestFinal()
			throws PKCS11Exception
	{
		byte[] buffer = new byte[64];
		int savedLength = pkcs11.C_DigestFinal(hSession, buffer, 0,
				buffer.length);
		byte[] result = new byte[savedLength];
		System.arraycopy(buffer, 0, result, 0, savedLength);
		return result;
	}

	/**
	 * Needs a prior digestInit. It uses update then final, so it also ends the operation.
	 */
	public byte[] digest(byte[] data)
			throws PKCS11Exception
	{
		digestUpdate(data);
		return digestFinal();
	}

	public void signUpdate(byte[] data)
			throws PKCS11Exception
	{
		pkcs11.C_SignUpdate(hSession, 0, data, 0, data.length);
	}

	public void signUpdate(byte[] data, int offset, int length)
			throws PKCS11Exception
	{
		pkcs11.C_SignUpdate(hSession, 0, data, offset, length);
	}

	public byte[] signFinal()
			throws PKCS11Exception {
		return pkcs11.C_SignFinal(hSession, 0);
	}

	/**
	 * Single-shot signing after signInit; it finishes the operation, so no signFinal follows.
	 */
	public byte[] sign(byte[] in) throws PKCS11Exception {
		return pkcs11.C_Sign(hSession, in);
	}

	public void verifyUpdate(byte[] data) throws PKCS11Exception {
		pkcs11.C_VerifyUpdate(hSession, 0, data, 0, data.length);
	}

	public void verifyUpdate(byte[] data, int offset, int length)
			throws PKCS11Exception {
		pkcs11.C_VerifyUpdate(hSession, 0, data, offset, length);
	}

	/**
	 * Returns nothing; a bad signature is reported as a PKCS11Exception.
	 */
	public void verifyFinal(byte[] signature) throws PKCS11Exception {
		pkcs11.C_VerifyFinal(hSession, signature);
	}

	public void verify(byte[] data, byte[] signature) throws PKCS11Exception {
		pkcs11.C_Verify(hSession, data, signature);
	}

	/**
	 * A 1000-byte input gets a 1512-byte buffer; the bytes the token writes are copied out.
	 */
	public byte[] encryptUpdate(byte[] in) throws PKCS11Exception {
		byte[] out = new byte[in.length + paddingE];
		int size = pkcs11.C_EncryptUpdate(hSession, 0, in, 0, in.length, 0,
				out, 0, out.length);

		byte[] result = new byte[size];
		System.arraycopy(out, 0, result, 0, size);
		return result;
	}

	public byte[] encryptUpdate(byte[] in, int offset, int inLen) throws PKCS11Exception {
		byte[] out = new byte[inLen + paddingE];
		int size = pkcs11.C_EncryptUpdate(hSession, 0, in, offset, inLen, 0,
				out, 0, out.length);

		byte[] result = new byte[size];
		System.arraycopy(out, 0, result, 0, size);
		return result;
	}

	/**
	 * Any remaining output, such as a final padded block, must fit in paddingE bytes.
	 */
	public byte[] encryptFinal() throws PKCS11Exception {
		byte[] buffer = new byte[paddingE];
		int savedLength = pkcs11.C_EncryptFinal(hSession, 0, buffer, 0,
				buffer.length);
		byte[] result = new byte[savedLength];
		System.arraycopy(buffer, 0, result, 0, savedLength);
		return result;
	}

	public byte[] encrypt(byte[] in) throws PKCS11Exception {
		byte[] out = new byte[in.length + paddingE];
		int size = pkcs11.C_Encrypt(hSession, 0L, in, 0, in.length, 0L, out, 0,
				out.length);

		byte[] result = new byte[size];
		System.arraycopy(out, 0, result, 0, size);
		return result;
	}

	public byte[] decryptUpdate(byte[] in) throws PKCS11Exception {
		byte[] out = new byte[in.length + paddingD];
		int size = pkcs11.C_DecryptUpdate(hSession, 0, in, 0, in.length, 0,
				out, 0, out.length);

		byte[] result = new byte[size];
		System.arraycopy(out, 0, result, 0, size);
		return result;
	}

	public byte[] decryptUpdate(byte[] in, int offset, int len)
			throws PKCS11Exception
	{
		byte[] out = new byte[len + paddingD];
		int size = pkcs11.C_DecryptUpdate(hSession, 0, in, offset, len, 0,
				out, 0, out.length);

		byte[] result = new byte[size];
		System.arraycopy(out, 0, result, 0, size);
		return result;
	}

	/**
	 * Remaining plaintext must fit in paddingD bytes; the result is trimmed to what the token
	 * wrote.
	 */
	public byte[] decryptFinal() throws PKCS11Exception {
		byte[] buffer = new byte[paddingD];
		int savedLength = pkcs11.C_DecryptFinal(hSession, 0, buffer, 0,
				buffer.length);
		byte[] result = new byte[savedLength];
		System.arraycopy(buffer, 0, result, 0, savedLength);
		return result;
	}

	public byte[] decrypt(byte[] in) throws PKCS11Exception {
		byte[] out = new byte[in.length + paddingD];
		int size = pkcs11.C_Decrypt(hSession, 0L, in, 0, in.length, 0L, out, 0,
				out.length);

		byte[] result = new byte[size];
		System.arraycopy(out, 0, result, 0, size);
		return result;
	}
}
