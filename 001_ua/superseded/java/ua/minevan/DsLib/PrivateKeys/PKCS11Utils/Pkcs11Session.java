/*
 * Wraps one open PKCS#11 session handle and forwards object search, key management, digest, sign,
 * verify, encrypt and decrypt calls to the PKCS11 object it shares with its module. The lookup
 * helpers build attribute templates and run a FindObjectsInit, FindObjects, FindObjectsFinal cycle
 * that asks for at most one result, and they turn an empty result into CKR_OBJECT_HANDLE_INVALID.
 * Keys and certificates are linked through a shared CKA_ID, which getBindedObjectHandle follows
 * from one object to its partner. Multi-part crypto calls need their matching Init method first on
 * the same session. Their output buffers are sized from the input length plus a fixed padding and
 * then trimmed to the length the token reports.
 */
package ua.minevan.DsLib.PrivateKeys.PKCS11Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.CK_SESSION_INFO;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.PKCS11Exception;

/**
 * This class is wrapper to PKCS11 hSession object.
 * It uses PKCS11 object from the module, does not close pkcs11 while closing hSession.
 */
public class Pkcs11Session {
    /**
     * Extra output room in bytes for cipher buffers: encryptUpdate on a 100-byte part allocates
     * 356 bytes, and the final calls allocate 256 bytes for whatever the token still holds.
     */
    final int padding = 256;
    protected Pkcs11Module p11module;
    protected long hSession;
    protected PKCS11 pkcs11;

    /**
     * Takes a session handle the module has already opened and reuses the module's PKCS11 object
     * instead of creating one.
     */
    public Pkcs11Session(Pkcs11Module module, long handle) {
        p11module = module;
        pkcs11 = p11module.pkcs11;
        hSession = handle;
    }

    /**
     * Asks the token which slot this session belongs to, then has the module open a separate
     * session on that same slot; this session stays open.
     */
    public Pkcs11Session newSession() throws PKCS11Exception {
        CK_SESSION_INFO si = pkcs11.C_GetSessionInfo(hSession);
        return p11module.newSession(si.slotID);
    }

    public PKCS11 getHandle() {
        return pkcs11;
    }

    public void close() throws PKCS11Exception {
        pkcs11.C_CloseSession(hSession);
    }

    /**
     * Logs in as the normal user (CKU_USER). In PKCS#11 the login state belongs to the application
     * on that token, so other open sessions see it too.
     */
    public void login(String password) throws PKCS11Exception {
        pkcs11.C_Login(hSession, PKCS11Constants.CKU_USER, password.toCharArray());
    }

    public void logout() throws PKCS11Exception {
        pkcs11.C_Logout(hSession);
    }

    /**
     * Does not talk to the token; every call fails with CKR_FUNCTION_NOT_SUPPORTED.
     */
    public void changePin(String oldPassword, String newPassword) throws PKCS11Exception {
        throw new PKCS11Exception(PKCS11Constants.CKR_FUNCTION_NOT_SUPPORTED);
    }

    /**
     * Starts a search that callers must end with findObjectsFinal before beginning another,
     * including the searches run by the lookup helpers below on this same session.
     */
    public void findObjectsInit(CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception {
        pkcs11.C_FindObjectsInit(hSession, pTemplate);
    }
    
    public long[] findObjects(int maxCount) throws PKCS11Exception {
        return pkcs11.C_FindObjects(hSession, maxCount);
    }
    public void findObjectsFinal() throws PKCS11Exception {
        pkcs11.C_FindObjectsFinal(hSession);
    }
    public void getAttributeValue(long obj, CK_ATTRIBUTE[] attrs) throws PKCS11Exception {
        pkcs11.C_GetAttributeValue(hSession, obj, attrs);
    }
    public void setAttributeValue(long obj, CK_ATTRIBUTE[] attrs) throws PKCS11Exception {
        pkcs11.C_SetAttributeValue(hSession, obj, attrs);
    }
        
    public long createObject(CK_ATTRIBUTE[] attribs) throws PKCS11Exception {
        return pkcs11.C_CreateObject(hSession, attribs);      
    }

    public void destroyObject(long obj) throws PKCS11Exception {
        pkcs11.C_DestroyObject(hSession, obj);      
    }

    /**
     * Reads the base object's CKA_ID and searches for an object of targetClass with the same ID.
     * Only one handle is requested, so with several matches the token picks which one comes back;
     * with none, CKR_OBJECT_HANDLE_INVALID is thrown.
     */
    public long getBindedObjectHandle(long baseHandle, long targetClass) throws PKCS11Exception {
        CK_ATTRIBUTE[] akid = new CK_ATTRIBUTE[1];
        akid[0] = new CK_ATTRIBUTE(PKCS11Constants.CKA_ID);
        pkcs11.C_GetAttributeValue(hSession, baseHandle, akid);
        
        // The ID attribute filled in by the read above is reused directly as the match value in
        // the search template.
        CK_ATTRIBUTE[] attribs = new CK_ATTRIBUTE[] {
            new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, targetClass),
            akid[0]
        };
        pkcs11.C_FindObjectsInit(hSession, attribs);
        
        long[] obj = pkcs11.C_FindObjects(hSession, 1);
        

        // The search is ended before the result is checked, so a no-match still leaves the session
        // free for a new search.
        pkcs11.C_FindObjectsFinal(hSession);
        
        if (obj.length != 1) {
            throw new PKCS11Exception(PKCS11Constants.CKR_OBJECT_HANDLE_INVALID);
        }
        return obj[0];
    }

    /**
     * Matches only token (persistent) public keys. Label and publicKey narrow the search only when
     * non-null, so with both null the first public key the token returns is used. publicType names
     * the attribute that publicKey's bytes are compared against.
     */
    public long getPublicKeyHandle(String label, long publicType, byte[] publicKey) throws PKCS11Exception {
        ArrayList<CK_ATTRIBUTE> attribs = new ArrayList<>();
        attribs.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_PUBLIC_KEY));
        attribs.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_TOKEN, true));

        if(label != null)
            try {
                attribs.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL, label.getBytes("UTF8")));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        if(publicKey != null)
            attribs.add(new CK_ATTRIBUTE(publicType, publicKey));
        
        CK_ATTRIBUTE[] attrs = new CK_ATTRIBUTE[attribs.size()];
        for (int i = 0; i < attrs.length; i++) attrs[i] = attribs.get(i);
        pkcs11.C_FindObjectsInit(hSession, attrs); 
                
        long[] obj = pkcs11.C_FindObjects(hSession, 1);
        pkcs11.C_FindObjectsFinal(hSession);
        
        if (obj.length != 1) {
            throw new PKCS11Exception(PKCS11Constants.CKR_OBJECT_HANDLE_INVALID);
        }
        return obj[0];
    }

    /**
     * Finds the public key first, then follows its CKA_ID to the private key; either step throws
     * CKR_OBJECT_HANDLE_INVALID if nothing matches.
     */
    public long getPrivateKeyHandle(String label, long publicType, byte[] publicKey) throws PKCS11Exception {
        long pkobj = getPublicKeyHandle(label, publicType, publicKey);
        return getBindedObjectHandle(pkobj, PKCS11Constants.CKO_PRIVATE_KEY);
        
    }

    /**
     * Finds one data object by an optional label and an optional application, both UTF-8 encoded,
     * and returns its CKA_VALUE bytes. With both arguments null, any data object can match.
     */
    public byte[] getDataValue(String label, String app) throws PKCS11Exception {
        ArrayList<CK_ATTRIBUTE> attribs = new ArrayList<>();
        attribs.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_DATA));
        
        if(label != null) 
            try {
                attribs.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL, label.getBytes("UTF8")));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        if(app != null)
            try {
                attribs.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_APPLICATION, app.getBytes("UTF8")));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        CK_ATTRIBUTE[] attrs = new CK_ATTRIBUTE[attribs.size()];
        for (int i = 0; i < attrs.length; i++) attrs[i] = attribs.get(i);
        
        
        pkcs11.C_FindObjectsInit(hSession, attrs);
        long[] obj = pkcs11.C_FindObjects(hSession, 1);
        pkcs11.C_FindObjectsFinal(hSession);
        
        if (obj.length != 1)
            throw new PKCS11Exception(PKCS11Constants.CKR_OBJECT_HANDLE_INVALID);
        
        // A second call reads the value from the found handle; the wrapper fills this attribute
        // with the value bytes.
        CK_ATTRIBUTE[] attrValue = new CK_ATTRIBUTE[1];
        attrValue[0] = new CK_ATTRIBUTE(PKCS11Constants.CKA_VALUE);
        pkcs11.C_GetAttributeValue(hSession, obj[0], attrValue);
        
        return attrValue[0].getByteArray();
        
    }

    /**
     * Returns the value of one certificate whose CKA_SUBJECT equals the given bytes, compared as
     * raw bytes by the token.
     */
    public byte[] getCertificateBySubject(byte[] subject) throws PKCS11Exception {
        CK_ATTRIBUTE[] attribs = new CK_ATTRIBUTE[] {
            new CK_ATTRIBUTE (PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_CERTIFICATE),
            new CK_ATTRIBUTE (PKCS11Constants.CKA_SUBJECT, subject)
        };
        
        pkcs11.C_FindObjectsInit(hSession, attribs);
        long[] obj = pkcs11.C_FindObjects(hSession, 1);
        pkcs11.C_FindObjectsFinal(hSession);
        
        if (obj.length != 1)
            throw new PKCS11Exception(PKCS11Constants.CKR_OBJECT_HANDLE_INVALID);

        CK_ATTRIBUTE[] attrValue = new CK_ATTRIBUTE[1];
        attrValue[0] = new CK_ATTRIBUTE(PKCS11Constants.CKA_VALUE);
        pkcs11.C_GetAttributeValue(hSession, obj[0], attrValue);
        
        return attrValue[0].getByteArray();
        
    }

    /**
     * Replaces the certificate bound to a key. Any certificate with the key's CKA_ID is destroyed,
     * then a new one is created with the key's label, ID and token flag, so getBindedObjectHandle
     * can later find it from the key.
     */
    public void setCertificateForKey(long keyHandle, byte[] certValue) throws PKCS11Exception {
        // Any PKCS11Exception from the lookup or the delete is ignored, not only the no-match
        // case, and creation still goes ahead.
        try {
            long hCert = getBindedObjectHandle(keyHandle, PKCS11Constants.CKO_CERTIFICATE);
            destroyObject(hCert);
        } catch (PKCS11Exception ex) {
            //if no bound certificate exists, just skip delete step
        }
        
        
        //copy key-pair info from the key:
        CK_ATTRIBUTE[] attribs = new CK_ATTRIBUTE[] {
            new CK_ATTRIBUTE (PKCS11Constants.CKA_LABEL), //0x03
            new CK_ATTRIBUTE (PKCS11Constants.CKA_ID), //0x0102
            new CK_ATTRIBUTE (PKCS11Constants.CKA_TOKEN) //0x01
        };
        // The three attributes are filled from the key and passed on unchanged, so the new
        // certificate is persistent only if the key is.
        getAttributeValue(keyHandle, attribs);
        CK_ATTRIBUTE[] attribs2 = new CK_ATTRIBUTE[] {
            attribs[0],
            attribs[1],
            attribs[2],
            new CK_ATTRIBUTE (PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_CERTIFICATE),
            new CK_ATTRIBUTE (PKCS11Constants.CKA_VALUE, certValue)
        };
        createObject(attribs2);
    }


    public void generateRandom(byte[] pBuf) throws PKCS11Exception {
        pkcs11.C_GenerateRandom(hSession, pBuf);
    }


    /**
     * The mechanism carries no parameter; both templates go to the token as given, and the wrapper
     * returns the new handles.
     */
    public long[] generateKeyPair(long mtype, CK_ATTRIBUTE[] pubTpl, CK_ATTRIBUTE[] privTpl) throws PKCS11Exception {
        CK_MECHANISM mechanism = new CK_MECHANISM(mtype);
        return pkcs11.C_GenerateKeyPair(hSession, mechanism, pubTpl, privTpl);
    }

    /**
     * Creates a session-only key pair marked for derivation. The same template is passed for both
     * the public and the private half, with ecParams as the curve parameters.
     */
    public long[] generateEphemeralKeyPair(long mtype, byte[] ecParams) throws PKCS11Exception {
        CK_MECHANISM mechanism = new CK_MECHANISM(mtype);
        CK_ATTRIBUTE[] attribs = new CK_ATTRIBUTE[]{
            new CK_ATTRIBUTE (PKCS11Constants.CKA_TOKEN, false),
            new CK_ATTRIBUTE (PKCS11Constants.CKA_DERIVE, true),
            new CK_ATTRIBUTE (PKCS11Constants.CKA_PRIVATE, true),
            new CK_ATTRIBUTE (PKCS11Constants.CKA_EC_PARAMS, ecParams)
        };
        return pkcs11.C_GenerateKeyPair(hSession, mechanism, attribs, attribs);  
    }

    /**
     * Generates an extractable session secret key that is marked sensitive only when body is null.
     * When body is given, the key value is read back and copied into the start of body. Body must
     * be at least the key length or arraycopy throws: a 32-byte key needs a body of 32 bytes or
     * more.
     */
    public long generateSecretKey(long mtype, long keytype, byte[] body) throws PKCS11Exception {
        CK_MECHANISM mechanism = new CK_MECHANISM(mtype);
        CK_ATTRIBUTE[] attribs = new CK_ATTRIBUTE[]{
            new CK_ATTRIBUTE (PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_SECRET_KEY),
            new CK_ATTRIBUTE (PKCS11Constants.CKA_TOKEN, false),
            new CK_ATTRIBUTE (PKCS11Constants.CKA_EXTRACTABLE, true),
            new CK_ATTRIBUTE (PKCS11Constants.CKA_SENSITIVE, body == null),
            new CK_ATTRIBUTE (PKCS11Constants.CKA_KEY_TYPE, keytype)
        };
        long hKey = pkcs11.C_GenerateKey(hSession, mechanism, attribs);
        if(body != null) {
            CK_ATTRIBUTE[] attribsValue = new CK_ATTRIBUTE[1];
            attribsValue[0] = new CK_ATTRIBUTE(PKCS11Constants.CKA_VALUE);
            pkcs11.C_GetAttributeValue(hSession, hKey, attribsValue);
            System.arraycopy(attribsValue[0].getByteArray(), 0, body, 0, attribsValue[0].getByteArray().length);            
        }
        return hKey;
    }

    public byte[] wrapKey(long mtype, long wrappingKey, long hKey) throws PKCS11Exception {
        CK_MECHANISM mechanism = new CK_MECHANISM(mtype);
        return pkcs11.C_WrapKey(hSession, mechanism, wrappingKey, hKey); 
    }

    /**
     * Unwraps into a session secret key. With extractable set, the key is also non-sensitive and
     * extractable so its value can be read; otherwise those two flags are left to the token's
     * defaults.
     */
    public long unwrapKey(long mtype, long wrappingKey, byte[] wrappedKey, long keytype, boolean extractable) throws PKCS11Exception {
        CK_MECHANISM mechanism = new CK_MECHANISM(mtype);
        CK_ATTRIBUTE[] attribs;
        if(extractable)
            attribs = new CK_ATTRIBUTE[]{
                new CK_ATTRIBUTE (PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_SECRET_KEY),
                new CK_ATTRIBUTE (PKCS11Constants.CKA_TOKEN, false),
                new CK_ATTRIBUTE (PKCS11Constants.CKA_KEY_TYPE, keytype),
                new CK_ATTRIBUTE (PKCS11Constants.CKA_SENSITIVE, false),
                new CK_ATTRIBUTE (PKCS11Constants.CKA_EXTRACTABLE, true)
            };
        else 
            attribs = new CK_ATTRIBUTE[]{
                new CK_ATTRIBUTE (PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_SECRET_KEY),
                new CK_ATTRIBUTE (PKCS11Constants.CKA_TOKEN, false),
                new CK_ATTRIBUTE (PKCS11Constants.CKA_KEY_TYPE, keytype)
            };
        return pkcs11.C_UnwrapKey(hSession, mechanism, wrappingKey, wrappedKey, attribs);
    }

    /**
     * The caller builds mech with any parameters it needs; the derived session key is allowed to
     * encrypt and decrypt.
     */
    public long deriveKey(CK_MECHANISM mech, long objPriv, long keytype) throws PKCS11Exception {
        CK_ATTRIBUTE[] attribs = new CK_ATTRIBUTE[]{
            new CK_ATTRIBUTE (PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_SECRET_KEY),
            new CK_ATTRIBUTE (PKCS11Constants.CKA_TOKEN, false),
            new CK_ATTRIBUTE (PKCS11Constants.CKA_KEY_TYPE, keytype),
            new CK_ATTRIBUTE (PKCS11Constants.CKA_ENCRYPT, true),
            new CK_ATTRIBUTE (PKCS11Constants.CKA_DECRYPT, true)
        };
        return pkcs11.C_DeriveKey(hSession, mech, objPriv, attribs);
    }

    //--- Digest
    public void digestInit(long mtype, byte[] mParam) throws PKCS11Exception {
        // mParam becomes the mechanism parameter; digestUpdate, digestFinal and digest all need
        // this call first.
        CK_MECHANISM mechanism = new CK_MECHANISM(mtype, mParam);
        pkcs11.C_DigestInit(hSession, mechanism);
    }

    //--- Sign
    public void signInit(long mtype, long key) throws PKCS11Exception {
        // Starts a signing operation with the given key; this is required before signUpdate,
        // signFinal or sign.
        CK_MECHANISM mechanism = new CK_MECHANISM(mtype);
        pkcs11.C_SignInit(hSession, mechanism, key);
    }

    public void verifyInit(long mtype, long key) throws PKCS11Exception {
        CK_MECHANISM mechanism = new CK_MECHANISM(mtype);
        pkcs11.C_VerifyInit(hSession, mechanism, key);
    }

    //--- Encrypt
    public void encryptInit(long mtype, long key, byte[] IV) throws PKCS11Exception {
        // IV becomes the mechanism parameter of the cipher operation that encryptUpdate,
        // encryptFinal or encrypt then uses.
        CK_MECHANISM mechanism = new CK_MECHANISM(mtype, IV);
        pkcs11.C_EncryptInit(hSession, mechanism, key);
    }

    public void decryptInit(long mtype, long key, byte[] IV) throws PKCS11Exception {
        CK_MECHANISM mechanism = new CK_MECHANISM(mtype, IV);
        pkcs11.C_DecryptInit(hSession, mechanism, key);
    }

    //--- Digest
    public void digestUpdate(byte[] part) throws PKCS11Exception {
        // Feeds the whole array as one part; it may be called repeatedly before digestFinal.
        pkcs11.C_DigestUpdate(hSession, 0, part, 0, part.length);
    }

    public byte[] digestFinal() throws PKCS11Exception {
        // The result is trimmed to the length the token reports, so a 32-byte hash comes back as
        // 32 bytes. A digest longer than 64 bytes does not fit this buffer.
        byte[] buf = new byte[64];
        int len = pkcs11.C_DigestFinal(hSession, buf, 0, buf.length);
        byte[] pDigest = new byte[len];
        System.arraycopy(buf, 0, pDigest, 0, len);
        return pDigest;
    }

    /**
     * Runs an update and then the final step, so any parts already fed since digestInit are
     * included in the result.
     */
    public byte[] digest(byte[] data) throws PKCS11Exception {
        digestUpdate(data);
        return digestFinal();
    }

    //--- Sign
    public void signUpdate(byte[] part) throws PKCS11Exception {
        pkcs11.C_SignUpdate(hSession, 0, part, 0, part.length);
    }

    public byte[] signFinal() throws PKCS11Exception {
        return pkcs11.C_SignFinal(hSession, 0);
    }
    
    /**
     * Single-part signing finishes the operation started by signInit, so it is used instead of
     * signUpdate and signFinal, not after them.
     */
    public byte[] sign(byte[] data) throws PKCS11Exception {
        return pkcs11.C_Sign(hSession, data);
    }


    public void verifyUpdate(byte[] part) throws PKCS11Exception {
        pkcs11.C_VerifyUpdate(hSession, 0, part, 0, part.length);
    }

    /**
     * Throws PKCS11Exception when the signature does not match; returning normally means the
     * signature verified.
     */
    public void verifyFinal(byte[] pSignature) throws PKCS11Exception {
        pkcs11.C_VerifyFinal(hSession, pSignature);
    }
    
    public void verify(byte[] data, byte[] pSignature) throws PKCS11Exception {
         pkcs11.C_Verify(hSession, data, pSignature);
    }

    //--- Encrypt
    public byte[] encryptUpdate(byte[] part) throws PKCS11Exception {
        // Output can differ from the input length because the token may hold back or release
        // buffered bytes. Only the reported len bytes are returned, which can be zero.
        byte[] buf = new byte[part.length + padding];
        int len = pkcs11.C_EncryptUpdate(hSession, 0, part, 0, part.length, 0, buf, 0, buf.length);
        byte[] encpart = new byte[len];
        System.arraycopy(buf, 0, encpart, 0, len);
        return encpart;
    }

    public byte[] encryptFinal() throws PKCS11Exception {
        // Returns whatever the token still has buffered for the operation; it must fit in padding
        // bytes.
        byte[] buf = new byte[padding];
        int len = pkcs11.C_EncryptFinal(hSession, 0, buf, 0, buf.length);
        byte[] pLastPart = new byte[len];
        System.arraycopy(buf, 0, pLastPart, 0, len);
        return pLastPart;
    }

    public byte[] encrypt(byte[] part) throws PKCS11Exception {
        // Single-part encryption of the whole array after encryptInit; the buffer allows the
        // output to be up to padding bytes longer than the input.
        byte[] buf = new byte[part.length + padding];
        int len = pkcs11.C_Encrypt(hSession,  part, 0, part.length, buf, 0, buf.length);
        byte[] encpart = new byte[len];
        System.arraycopy(buf, 0, encpart, 0, len);
        return encpart;
    }
 
    public byte[] decryptUpdate(byte[] part) throws PKCS11Exception {
        // Mirrors encryptUpdate: the returned plaintext may be shorter than the part, or empty,
        // when the token keeps bytes back for later.
        byte[] buf = new byte[part.length + padding];
        int len = pkcs11.C_DecryptUpdate(hSession, 0, part, 0, part.length, 0, buf, 0, buf.length);
        byte[] plainpart = new byte[len];
        System.arraycopy(buf, 0, plainpart, 0, len);
        return plainpart;
    }
    
    public byte[] decryptFinal() throws PKCS11Exception {
        // Returns the plaintext still buffered by the token, which must fit in padding bytes.
        byte[] buf = new byte[padding];
        int len = pkcs11.C_DecryptFinal(hSession, 0, buf, 0, buf.length);
        byte[] pLastPart  = new byte[len];
        System.arraycopy(buf, 0, pLastPart, 0, len);
        return pLastPart;
    }

    public byte[] decrypt(byte[] part) throws PKCS11Exception {
        // Single-part decryption after decryptInit; the result is trimmed to the length the token
        // reports.
        byte[] buf = new byte[part.length + padding];
        int len = pkcs11.C_Decrypt(hSession, part, 0, part.length, buf, 0, buf.length);
        byte[] plainpart = new byte[len];
        System.arraycopy(buf, 0, plainpart, 0, len);
        return plainpart;
    }

}
