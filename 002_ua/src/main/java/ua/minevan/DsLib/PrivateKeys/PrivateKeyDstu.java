/*
 * Wraps a private key object on a PKCS#11 token, reached through a Pkcs11Session and an object
 * handle. The constructors find the key by its public value, take an existing handle, or generate
 * a new pair, and each then calls refreshParams to load derSBox from the key's parameter
 * attribute. Digesting and signing are streamed: the first update call starts the token operation
 * and the matching Get call finishes it and clears the flag. cleanup closes the session only when
 * this object opened it itself, so a session passed in by a caller stays open.
 */
package ua.minevan.DsLib.PrivateKeys;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;
import static ua.minevan.DsLib.PrivateKeys.PKCS11Utils.PKCS11ConstantsUa.*;

import java.io.UnsupportedEncodingException;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_ECDH1_DERIVE_PARAMS;
import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.PKCS11Exception;

import ua.minevan.DsLib.DsAlgorithmException;
import ua.minevan.DsLib.DsDataNotFoundException;
import ua.minevan.DsLib.DsException;
import ua.minevan.DsLib.DsInvalidParamException;
import ua.minevan.DsLib.KeyStores.KeyStore;
import ua.minevan.DsLib.PrivateKeys.PKCS11Utils.Pkcs11Session;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DdecException;
import ua.minevan.DsLib.Utils.DerEncoder;

public class PrivateKeyDstu extends PrivateKeyDstuAbstract {

    /**
     * All token calls go through this session; cleanup closes it and sets it to null only when
     * cloned is true.
     */
    protected Pkcs11Session session;
    /**
     * Token handle of the private key; it is 0 after deleteContainer, and also in a clone that
     * could not open its own session.
     */
    protected long privKey;
    /**
     * Element read by refreshParams from the key's parameter attribute; when it is empty,
     * digestInit gets no parameters.
     */
    protected byte[] derSBox = new byte[0];
    /**
     * Set by the first digestUpdate and cleared by digestGet; signInitialized does the same for
     * signatureUpdate and signatureGet.
     */
    protected boolean digestInitialized;
    protected boolean signInitialized;

    /**
     * Reverses dstLen bytes of buf in place, starting at dstOffset, by way of a temporary copy;
     * for example {1,2,3,4} with offset 1 and length 3 becomes {1,4,3,2}, and bytes outside the
     * range stay put.
     */
    static void byteReverse(byte[] buf, int dstOffset, int dstLen) {
        byte[] temp = new byte[dstLen];
        for (int i = 0; i < dstLen; i++) {
            temp[dstLen - i - 1] = buf[dstOffset + i];
        }
        System.arraycopy(temp, 0, buf, dstOffset, dstLen);
    }

    /**
     * Used only by clone, which fills the fields itself; session and privKey are left unset here.
     */
    protected PrivateKeyDstu() {
        digestInitialized = false;
        signInitialized = false;
    }

    /**
     * Finds the token's private key by matching the public value taken from the DER element at
     * path SsG of _publicKey.
     */
    public PrivateKeyDstu(Pkcs11Session session, byte[] _publicKey) throws DsException, PKCS11Exception {
        this.session = session;
        byte[] publicKey;
        try {
            publicKey = Ddec.DerGetElementForward(_publicKey, "SsG");
            // The element must start with 0x04, and its second byte must not exceed 0x40;
            // otherwise the key is rejected before any token lookup.
            if (publicKey[0] != 0x04 || publicKey[1] > 0x40) {
                throw new DsException(1879048196);
            }
            String oid = Ddec.DerGetElementOid(_publicKey, "SSD");
            // For this OID the bytes after the two-byte header are flipped before the lookup, as
            // decryptSessionKey also does for a sender key.
            if (oid.equals("1.2.804.2.1.1.1.1.3.1.1.1.1")) {
                byteReverse(publicKey, 2, publicKey.length - 2);
            }
        } catch (DdecException e) {
            throw new DsDataNotFoundException();
        }
        try {
            privKey = session.getPrivateKeyHandle(null, 385L, publicKey);
        } catch (PKCS11Exception e) {
            // When no private key matches, the public key is looked up too, and any exception from
            // that lookup propagates. If it returns, the caller gets CKR_KEY_HANDLE_INVALID
            // instead, so a public key without its private key is reported differently.
            if (e.getErrorCode() == CKR_OBJECT_HANDLE_INVALID) {
                session.getPublicKeyHandle(null, 385L, publicKey);
                throw new PKCS11Exception(CKR_KEY_HANDLE_INVALID, null);
            }
            throw e;
        }
        refreshParams();
        digestInitialized = false;
        signInitialized = false;
    }

    /**
     * Takes either a private-key handle or the handle of another object, telling them apart by
     * reading CKA_CLASS; for any other class the bound private key is looked up through the
     * session.
     */
    public PrivateKeyDstu(Pkcs11Session session, long handle) throws PKCS11Exception, DsException {
        this.session = session;
        CK_ATTRIBUTE[] template = {
            new CK_ATTRIBUTE(CKA_CLASS)
        };
        session.getAttributeValue(handle, template);
        if (template[0].getLong() == CKO_PRIVATE_KEY) {
            this.privKey = handle;
        } else {
            this.privKey = session.getBindedObjectHandle(handle, CKO_PRIVATE_KEY);
        }
        refreshParams();
        digestInitialized = false;
        signInitialized = false;
    }

    /**
     * Generates a new key pair on the given session; that session stays the caller's because
     * cloned remains false.
     */
    public PrivateKeyDstu(Pkcs11Session session, boolean isPermanent, String label, int keySize, byte[] params) throws DsException, PKCS11Exception {
        this.session = session;
        generateKey(isPermanent, true, label, keySize, params);
        refreshParams();
        digestInitialized = false;
        signInitialized = false;
    }

    /**
     * True when this object opened its own session with newSession and so must close it in
     * cleanup.
     */
    private boolean cloned = false;

    /**
     * Opens a fresh session that this object owns. With hOldKey 0 a permanent key pair labelled
     * contName is generated; otherwise the given handle is used as the private key.
     */
    public PrivateKeyDstu(KeyStore ks, long slotID, Pkcs11Session session, long hOldKey, String contName, boolean useSignature, String objectLabel, int keySize, byte[] params) throws DsException, PKCS11Exception {
        this.session = session.newSession();
        this.privKey = hOldKey;
        cloned = true;
        try {
            if (hOldKey == 0) {
                generateKey(true, useSignature, contName, keySize, params);
            }
            refreshParams();
        } catch (PKCS11Exception e) {
            cleanup();
            throw e;
        } catch (DsException e) {
            cleanup();
            throw e;
        }
        digestInitialized = false;
        signInitialized = false;
    }

    @Override
    protected void finalize() throws Throwable {
        // cleanup sets session to null when it closes it, so a key that has already been cleaned
        // up is not closed again here.
        if (session != null) {
            cleanup();
        }
        super.finalize();
    }

    @Override
    public PrivateKey clone() {
        // The copy shares the handle and the same derSBox array but gets its own session, so
        // digest and sign runs on the copy and on the original stay apart; both flags start false.
        PrivateKeyDstu pkClone = new PrivateKeyDstu();
        pkClone.privKey = privKey;
        pkClone.derSBox = derSBox;
        pkClone.internationalMode = internationalMode;
        try {
            pkClone.session = session.newSession();
            pkClone.cloned = true;
        } catch (PKCS11Exception e) {
            //возможно сессия нужна только для pkcs11 dll
            pkClone.session = session;
            // When no new session can be opened, the copy shares the original's session with
            // handle 0 and cloned false, so its cleanup never closes the shared session.
            pkClone.privKey = 0;
        }
        return pkClone;
    }

    @Override
    public void cleanup() {
        // A session passed in by a caller is left open; only a session this object opened itself
        // is closed.
        if (cloned) {
            session.closeSilent();
            session = null;
        }
    }

    /**
     * Creates a key pair whose public template carries the chosen parameters, then gives both
     * objects the same CKA_ID built from 8 bytes of the public value.
     */
    protected void generateKey(boolean isToken, boolean use_signature, String containerName, int keySize, byte[] params) throws DsException, PKCS11Exception {
        //generating label
        if (containerName == null) {
            // Without a name, the label comes from the clock: (t >> 20) ^ t in hex, left-padded
            // with zeros and cut to its last 8 digits; for example, hex 1a2b gives
            // cl3keyd00001A2B.
            long t = System.nanoTime();
            String label_sfx = "0000000" + Long.toString(t >> 20 ^ t, 16);
            label_sfx = label_sfx.substring(label_sfx.length() - 8);
            containerName = "cl3keyd" + label_sfx.toUpperCase();
        }

        //check for keysize
        int[] dstu_gf2_sizes = {163, 167, 173, 179, 191, 233, 257, 307, 367, 431};
        //if params not present - generating it
        byte[] dstu_params_default = {0x30, 0x0f, 0x06, 0x0d, 0x2a, (byte) 0x86, 0x24, 0x02, 0x01, 0x01, 0x01, 0x01, 0x03, 0x01, 0x01, 0x02, 0x06};

        // Caller params take precedence. Otherwise keySize is found by its position in the size
        // list and that position is written into the last byte of the default encoding, so 257 is
        // at index 6 and byte 16 becomes 6. keySize 0 keeps the default, and a size not in the
        // list throws.
        if (params != null) {
            dstu_params_default = params;
        } else {
            if (keySize != 0) {
                int index = -1;
                for (int i = 0; i < dstu_gf2_sizes.length; i++) {
                    if (dstu_gf2_sizes[i] == keySize) {
                        index = i;
                    }
                }
                if (index < 0) {
                    throw new DsInvalidParamException();
                }
                dstu_params_default[16] = (byte) index;
            }
        }

        //creating pairs templates
        CK_ATTRIBUTE[] pubKeyTemplate = new CK_ATTRIBUTE[0];
        CK_ATTRIBUTE[] privKeyTemplate = new CK_ATTRIBUTE[0];
        try {
            pubKeyTemplate = new CK_ATTRIBUTE[]{
                new CK_ATTRIBUTE(CKA_TOKEN, isToken),
                new CK_ATTRIBUTE(CKA_LABEL, containerName.getBytes("UTF8")),
                new CK_ATTRIBUTE(384L, dstu_params_default)
            };

            // The private key is sensitive and non-extractable but may sign and derive, which
            // signInit in signatureUpdate and deriveKey in decryptSessionKey need.
            privKeyTemplate = new CK_ATTRIBUTE[]{
                new CK_ATTRIBUTE(CKA_TOKEN, isToken),
                new CK_ATTRIBUTE(CKA_LABEL, containerName.getBytes("UTF8")),
                new CK_ATTRIBUTE(CKA_PRIVATE, true),
                new CK_ATTRIBUTE(CKA_SENSITIVE, true),
                new CK_ATTRIBUTE(CKA_EXTRACTABLE, false),
                new CK_ATTRIBUTE(CKA_SIGN, true),
                new CK_ATTRIBUTE(CKA_DERIVE, true)
            };
        } catch (UnsupportedEncodingException ex) {
            // Every Java runtime must support the UTF8 charset, so this is not a normal failure
            // path.
            throw new IllegalArgumentException(ex);
        }
        //generating
        long[] keys = session.generateKeyPair(2151809090L, pubKeyTemplate, privKeyTemplate);
        //set id
        long pubKey = keys[0];
        privKey = keys[1];
        CK_ATTRIBUTE[] pub_attrs = {new CK_ATTRIBUTE(385L)};
        session.getAttributeValue(pubKey, pub_attrs);
        byte[] keyId = new byte[8];
        // The value attribute must be at least 10 bytes long: bytes 2 to 9, after its two-byte
        // header, become the shared ID, and a shorter value makes arraycopy throw.
        System.arraycopy(pub_attrs[0].getByteArray(), 2, keyId, 0, 8);
        CK_ATTRIBUTE ctrId = new CK_ATTRIBUTE(CKA_ID, keyId);
        session.setAttributeValue(privKey, new CK_ATTRIBUTE[]{ctrId});
        session.setAttributeValue(pubKey, new CK_ATTRIBUTE[]{ctrId});
    }

    /**
     * <pre>
     * <SubjectPublicKeyInfo> ::= SEQUENCE {
     * <AlgorithmIdentifier>   algorithm,
     * <BIT STRING>            subjectPublicKey
     * }
     * </pre>
     *
     * @return Открытый ключ в формате DER-кодированной структуры SEQUENCE,
     * состоящей из идентификатора алгоритма (OID и параметры) и значения открытого ключа.
     * @throws DsException
     */
    @Override
    public byte[] getPublicKeyInfo() throws DsException {
        // Reads the public key bound to this private key and builds the structure from its value
        // and parameter attributes; a failed lookup or read becomes DsException with code
        // 1879048195.
        long pubKey;
        try {
            pubKey = session.getBindedObjectHandle(privKey, CKO_PUBLIC_KEY);
        } catch (PKCS11Exception e) {
            throw new DsException(1879048195, e);
        }
        CK_ATTRIBUTE[] template = {
            new CK_ATTRIBUTE(385L),
            new CK_ATTRIBUTE(384L),};
        try {
            session.getAttributeValue(pubKey, template);
        } catch (PKCS11Exception e) {
            throw new DsException(1879048195, e);
        }
        byte[] dstuPublicValue = template[0].getByteArray();

        DerEncoder enc = new DerEncoder();
        enc.SeqBegin();
        enc.SeqBegin();
        // The algorithm identifier holds the signature OID followed by the parameter attribute
        // bytes as read from the token.
        enc.addOid(getSignatureOid());
        enc.addObject(template[1].getByteArray());
        enc.SeqEnd();
        // The public value attribute is placed inside the BIT STRING unchanged.
        enc.BitstringBegin();
        enc.addObject(dstuPublicValue);
        enc.BitstringEnd();
        enc.SeqEnd();
        return enc.getEncoded();
    }

    /**
     * Удалить контейнер
     *
     * @throws DsException
     */
    @Override
    public void deleteContainer() throws DsException {
        // 0 marks a public key or certificate that was not found, so it is skipped below.
        long pubKey = 0, cert = 0;
        //связанные открытый ключ и сертификат могут отсутствовать, ошибки поиска игнорируются
        try {
            pubKey = session.getBindedObjectHandle(privKey, CKO_PUBLIC_KEY);
        } catch (PKCS11Exception e) {
        }
        try {
            cert = session.getBindedObjectHandle(privKey, CKO_CERTIFICATE);
        } catch (PKCS11Exception e) {
        }
        try {
            // The private key is destroyed first and privKey is cleared at once, so if destroying
            // the public key or certificate then fails, the private key is already gone.
            session.destroyObject(privKey);
            privKey = 0;
            if (pubKey != 0) {
                session.destroyObject(pubKey);
            }
            if (cert != 0) {
                session.destroyObject(cert);
            }
        } catch (PKCS11Exception e) {
            throw new DsInvalidParamException("", e);
        }
        // Closes the session only if this object owns it.
        cleanup();
    }

    @Override
    public void digestUpdate(byte[] sData) throws DsException {
        try {
            // The first call after construction, or after digestGet, starts a token digest,
            // passing derSBox when refreshParams found one and no parameters otherwise.
            if (!digestInitialized) {
                if (derSBox.length != 0) {
                    session.digestInit(2151809057L, derSBox);
                } else {
                    session.digestInit(2151809057L, null);
                }
                digestInitialized = true;
            }
            session.digestUpdate(sData);
        } catch (PKCS11Exception e) {
            throw new DsInvalidParamException("", e);
        }
    }

    @Override
    public byte[] digestGet() throws DsException {
        // Cleared before digestFinal, so the next digestUpdate starts a new digest even when
        // finishing fails.
        digestInitialized = false;
        try {
            return session.digestFinal();
        } catch (PKCS11Exception e) {
            throw new DsInvalidParamException("", e);
        }
    }

    @Override
    public void signatureUpdate(byte[] sData) throws DsException {
        try {
            // The sign operation starts lazily with this key's handle, and all data up to
            // signatureGet goes into that one operation.
            if (!signInitialized) {
                session.signInit(2151809074L, privKey);
                signInitialized = true;
            }
            session.signUpdate(sData);
        } catch (PKCS11Exception e) {
            throw new DsInvalidParamException("", e);
        }
    }

    @Override
    public byte[] signatureGet() throws DsException {
        byte[] tmp = null;
        // Cleared first, as in digestGet, so a failed finish does not block the next signature.
        signInitialized = false;
        try {
            tmp = session.signFinal();
        } catch (PKCS11Exception e) {
            throw new DsInvalidParamException("", e);
        }

        // In international mode the raw signature gets a DER OCTET STRING header: a 64-byte result
        // becomes 04 40 followed by the 64 bytes, and from 128 bytes on the long form 04 81 length
        // is used.
        if (internationalMode) {
            int iLen = tmp.length;
            if (iLen < 128) {
                byte[] dst = new byte[iLen + 2];
                System.arraycopy(tmp, 0, dst, 2, iLen);
                dst[0] = 0x04;
                dst[1] = (byte) iLen;
                return dst;
            } else {
                byte[] dst = new byte[iLen + 3];
                System.arraycopy(tmp, 0, dst, 3, iLen);
                dst[0] = 0x04;
                dst[1] = (byte) 0x81;
                dst[2] = (byte) iLen;
                return dst;
            }
        }
        // Outside international mode the token output is returned as it is, and
        // signatureGetAsRequest adds the header instead.
        return tmp;
    }

    @Override
    public byte[] decryptSessionKey(String encryptionAlgOid, byte[] encryptionParams,
            byte[] transcryptedKey, String senderPublicKeyAlgOid, byte[] senderPublicKey, byte[] UKM)
            throws DsException {
        // Only two encryption OIDs are accepted, each selecting its own derive mechanism; anything
        // else throws before the token is touched.
        long dkmech = 0;
        if (encryptionAlgOid.equals("1.2.804.2.1.1.1.1.3.4")) {
            dkmech = 2151809092L;
        }
        if (encryptionAlgOid.equals("1.2.804.2.1.1.1.1.3.5")) {
            dkmech = 2151809091L;
        }
        if (dkmech == 0) {
            throw new DsAlgorithmException();
        }
        // The sender key must be at most 68 bytes long, with a second byte not above 0x40, and it
        // needs at least 2 bytes for this check to run.
        if (senderPublicKey.length > 68 || senderPublicKey[1] > 0x40) {
            throw new DsAlgorithmException();
        }
        // Copied so that the reversal below does not change the caller's array.
        senderPublicKey = senderPublicKey.clone();
        if (senderPublicKeyAlgOid.equals("1.2.804.2.1.1.1.1.3.1.1.1.1")) {
            byteReverse(senderPublicKey, 2, senderPublicKey.length - 2);
        }
        try {
            // The OID at path SD of encryptionParams must equal this one value, and an unparsable
            // block is treated the same as a wrong OID.
            String pcOid = Ddec.DerGetElementOid(encryptionParams, "SD");
            if (!pcOid.equals("1.2.804.2.1.1.1.1.1.1.5")) {
                throw new DsAlgorithmException();
            }
        } catch (DdecException e) {
            throw new DsAlgorithmException();
        }
        long temp;
        byte[] encKey;
        // Derives a temporary key from this private key, the UKM and the sender key, and uses it
        // to unwrap transcryptedKey. The unwrapped value is then read out, and both token objects
        // are destroyed before the bytes are returned.
        CK_ECDH1_DERIVE_PARAMS params = new CK_ECDH1_DERIVE_PARAMS(2151809553L, UKM, senderPublicKey);
        CK_MECHANISM dm;
        try {
            dm = new CK_MECHANISM(dkmech, params);
            temp = session.deriveKey(dm, privKey, 2151809297L);
            long key = session.unwrapKey(2151809046L, temp, transcryptedKey, 2151809297L, true);
            CK_ATTRIBUTE[] template = {new CK_ATTRIBUTE(CKA_VALUE)};
            session.getAttributeValue(key, template);
            encKey = template[0].getByteArray();
            session.destroyObject(temp);
            session.destroyObject(key);
        } catch (PKCS11Exception e) {
            throw new DsInvalidParamException("", e);
        }
        return encKey;
    }

    /**
     * Returns 0 once the container is deleted, or in a clone that has no session of its own.
     */
    public long getHandle() {
        return privKey;
    }

    /**
     * Выполняет чтение sbox-а из параметров ключа
     *
     * @throws DsException
     */
    protected void refreshParams() throws DsException {
        // Reset first, so a key without a usable element at path Sxq ends with an empty derSBox
        // rather than a value from before.
        derSBox = new byte[0];
        CK_ATTRIBUTE[] params = {
            new CK_ATTRIBUTE(384L)
        };

        try {
            session.getAttributeValue(privKey, params);
        } catch (PKCS11Exception e) {
            throw new DsException(1879048195, e);
        }

        byte[] paramsDer = params[0].getByteArray();
        byte[] dstuParams = null;

        // A parse failure is ignored, which leaves derSBox empty so that digests start without
        // parameters.
        try {
            dstuParams = Ddec.DerGetElementBuf(paramsDer, "Sxq");
        } catch (DdecException e) {
        }
        if (dstuParams != null) {
            derSBox = dstuParams;
        }
    }
}
