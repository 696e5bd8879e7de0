package ua.minevan.DsLib.PrivateKeys;

import java.io.UnsupportedEncodingException;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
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

/**
 * RSA private key that stays inside a PKCS#11 token. privKey is a handle that is valid only within
 * session.
 */
public class PrivateKeyRsa extends PrivateKeyRsaAbstract {
    protected Pkcs11Session session;
    protected long privKey;

    protected boolean digestInitialized;
    protected boolean signInitialized;

    protected long ckmDigest = 544L; // CKM_SHA_1
    protected long ckmSignature = 6L; // CKM_SHA1_RSA_PKCS

    private boolean cloned = false;

    protected PrivateKeyRsa(){
        digestInitialized = false;
        signInitialized = false;
    }

    /**
     * Инициализация по открытому ключу в DER-виде.
     * @param session ссылка на сессию pkcs#11 токена.
     * @param rawPkcs8 двоичное представления.
     * @throws DsDataNotFoundException
     * @throws PKCS11Exception
     */
    public PrivateKeyRsa(Pkcs11Session session, byte[] rawPkcs8) throws DsDataNotFoundException, PKCS11Exception {
        this.session = session;
        byte[] bgID;
        try {
            // Проверить наличие OID алгоритма
            Ddec.DerGetElementOid(rawPkcs8, "SSD");
            // Reads the RSA modulus from the public key info. The key is then found on the token
            // by its CKA_MODULUS.
            bgID = Ddec.DerGetElementBuf(rawPkcs8, "SsG=SI");
        }
        catch (DdecException ex){
            throw new DsDataNotFoundException();
        }
        // Drops the DER sign byte so the modulus matches the unsigned value the token stores.
        if (bgID.length > 1 && bgID[0] == 0) {
            // Удалить initial зеро
            byte[] bufTemp = new byte[bgID.length - 1];
            System.arraycopy(bgID, 1, bufTemp, 0, bufTemp.length);
            bgID = bufTemp;
        }
        try{
            privKey = session.getPrivateKeyHandle(null, 288L /* CKA_MODULUS */, bgID);
        }
        catch (PKCS11Exception ex){
            // Only CKR_OBJECT_HANDLE_INVALID gets the public-key lookup. That lookup's own error
            // is thrown if it fails, and otherwise the constructor still throws
            // CKR_KEY_HANDLE_INVALID.
            if (ex.getErrorCode() != 130L) // CKR_OBJECT_HANDLE_INVALID
                throw ex;
            // Пытаться искать ключ через открытый ключ
            session.getPublicKeyHandle(null, 288L /* CKA_MODULUS */, bgID);
            // тут ключ на каюк!
            throw new PKCS11Exception(96L, null); // CKR_KEY_HANDLE_INVALID
        }
        digestInitialized = false;
        signInitialized = false;
    }

    /**
     * Использовать уже существующий контекст приватного ключа (в тч. из другой сессии).
     * @param session ссылка на сессию pkcs#11 токена.
     * @param privKeyContext Идентифаер ключа.
     * @throws PKCS11Exception
     */
    public PrivateKeyRsa(Pkcs11Session session, long privKeyContext) throws PKCS11Exception {
        this.session = session;
        // Проверить, является ли этот дескриптор приватным ключом
        CK_ATTRIBUTE[] attrs = {
            new CK_ATTRIBUTE(0L) // CKA_CLASS
        };
        session.getAttributeValue(privKeyContext, attrs);
        // A handle that is not a private key is mapped to the private key bound to it.
        if (attrs[0].getLong() == 3L){ // CKO_PRIVATE_KEY
            privKey = privKeyContext;
        }
        else {
            // Найти по нему приватный контекст
            privKey = session.getBindedObjectHandle(privKeyContext, 3L /* CKO_PRIVATE_KEY */);
        }
        digestInitialized = false;
        signInitialized = false;
    }

    /**
     * Сгенерировать новый ключ.
     * @param session ссылка на сессию pkcs#11 токена.
     * @param isTokenObject сохранить ключ на токене?.
     * @param label метка ключа.
     * @param size длинна ключа.
     * @param params параметры криптосистемы.
     * @throws PKCS11Exception
     */
    public PrivateKeyRsa(Pkcs11Session session, boolean isTokenObject, String label, int size, byte[] params) throws PKCS11Exception {
        this.session = session;
        generateKey(isTokenObject, true, label,size, params);
        digestInitialized = false;
        signInitialized = false;
    }

    /**
     * Сгенерировать ключи в хранилище.
     * @param store ссылка на хранилище ключей.
     * @param hStore ссылка на сессию pkcs#11 хранилища.
     * @param session ссылка на сессию pkcs#11 токена.
     * @param privKeyCopy хендл существующего приватного ключа или 0 для генерации нового.
     * @param label метка ключа.
     * @param isTokenObject ключ является объектом токена.
     * @param password пароль доступа к ключу.
     * @param size длинна ключа.
     * @param params параметры криптосистемы.
     * @throws DsException
     * @throws PKCS11Exception
     */
    public PrivateKeyRsa(KeyStore store, long hStore, Pkcs11Session session, long privKeyCopy, String label, boolean isTokenObject,
                         String password, int size, byte[] params) throws DsException, PKCS11Exception {
        // Works on its own new session, which cleanup closes because cloned is true. A privKeyCopy
        // of 0 generates a new key, where the first argument is CKA_TOKEN and the second
        // CKA_PRIVATE for the public template.
        this.session = session.newSession();
        privKey = privKeyCopy;
        cloned = true;
        try {
            if (privKeyCopy == 0)
                generateKey(true, isTokenObject, label, size, params);
        }
        catch (PKCS11Exception ex){
            cleanup();
            throw ex;
        }
        digestInitialized = false;
        signInitialized = false;
    }

    @Override
    protected void finalize() throws Throwable {
        if (session != null)
            cleanup();
        super.finalize();
    }

    @Override
    public PrivateKey clone() {
        // A clone shares the key handle but gets a new session. If opening the session fails, the
        // clone keeps the original session with privKey 0 and cloned false, so it never closes
        // that shared session.
        PrivateKeyRsa newK = new PrivateKeyRsa();
        newK.privKey = privKey;
        newK.digestOid = digestOid;
        newK.digestWithSignOid = digestWithSignOid;
        newK.digestWithSignParams = digestWithSignParams;
        newK.ckmDigest = ckmDigest;
        newK.ckmSignature = ckmSignature;
        try {
            newK.session = session.newSession();
            newK.cloned = true;
        } catch (PKCS11Exception ex) {
            newK.session = this.session;
            newK.privKey = 0;
        }
        return newK;
    }

    @Override
    public void cleanup() {
        // Only sessions this object opened are closed. A session passed in by the caller stays
        // open.
        if (cloned) {
            session.closeSilent();
            session = null;
        }
    }

    protected void generateKey(boolean isTokenObject, boolean isTokenPrivate, String label, int size, byte[] params) throws PKCS11Exception {
        // Сгенерировать машинную метку
        if (label == null) {
            // The default label uses the last 8 hex digits of nanoTime shifted right by 20 bits,
            // which steps about once every millisecond. Labels made within the same step repeat.
            String hex = "00000000" + Long.toString(System.nanoTime() >> 20, 16);
            String timeStamp = hex.substring(hex.length() - 8);
            label = "cl3keyr" + timeStamp;
        }
        // Сгенерировать ключ
        CK_ATTRIBUTE[] publicKeyTemplate = new CK_ATTRIBUTE[0];
        CK_ATTRIBUTE[] privateKeyTemplate = new CK_ATTRIBUTE[0];
        try{
            // Общая часть
            CK_ATTRIBUTE[] pubTemplate, privTemplate;
            pubTemplate = new CK_ATTRIBUTE[]{
                new CK_ATTRIBUTE(1L, isTokenObject),                 // CKA_TOKEN
                new CK_ATTRIBUTE(3L, label.getBytes("UTF8")),        // CKA_LABEL
                new CK_ATTRIBUTE(289L, size),                        // CKA_MODULUS_BITS
                new CK_ATTRIBUTE(290L, new byte[]{1,0,1})            // CKA_PUBLIC_EXPONENT
            };
            privTemplate = new CK_ATTRIBUTE[]{
                new CK_ATTRIBUTE(1L, isTokenObject),                 // CKA_TOKEN
                new CK_ATTRIBUTE(3L, label.getBytes("UTF8")),        // CKA_LABEL
                new CK_ATTRIBUTE(2L, new byte[]{1}),                 // CKA_PRIVATE
                new CK_ATTRIBUTE(259L, new byte[]{1}),               // CKA_SENSITIVE
                new CK_ATTRIBUTE(354L, new byte[]{0}),               // CKA_EXTRACTABLE
                new CK_ATTRIBUTE(264L, new byte[]{1}),               // CKA_SIGN
                new CK_ATTRIBUTE(261L, new byte[]{1}),               // CKA_DECRYPT
                new CK_ATTRIBUTE(263L, new byte[]{1})                // CKA_UNWRAP
            };
            publicKeyTemplate = pubTemplate;
            privateKeyTemplate = privTemplate;
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalArgumentException(ex);
        }
        // Генерировать
        long[] keys;
        keys = session.generateKeyPair(0L, publicKeyTemplate, privateKeyTemplate);
        // Изменить ключ
        long pubKey = keys[0];
        long property;
        property = keys[1];
        privKey = property;
        // Считать модуль и взять его последние 8 байтов как CKA_ID
        CK_ATTRIBUTE[] attrs = {new CK_ATTRIBUTE(288L)}; // CKA_MODULUS
        session.getAttributeValue(pubKey, attrs);
        byte[] keyId = new byte[8];
        byte[] modulus = attrs[0].getByteArray();
        // The last 8 bytes of the big-endian modulus become CKA_ID on both keys so the pair can be
        // matched later. A modulus shorter than 8 bytes would throw.
        System.arraycopy(modulus,modulus.length-8,keyId,0,8);
        CK_ATTRIBUTE attr = new CK_ATTRIBUTE(258L, keyId); // CKA_ID
        session.setAttributeValue(privKey, new CK_ATTRIBUTE[]{attr});
        session.setAttributeValue(pubKey, new CK_ATTRIBUTE[]{attr});
    }

    /**
     * Установка алгоритма вычисления диджеста.
     * @param digestOid OID вычисления дайджеста
     * @param digestParams параметры дайджеста
     * @throws DsException
     */
    @Override
    public void setDigestAlg(String digestOid, byte[] digestParams) throws DsException {
        // The digest and signature mechanisms are kept in pairs so that digestUpdate and
        // signatureUpdate use the same hash. An unknown OID throws before any field changes.
        if (digestOid.equals("1.3.14.3.2.26")){
            ckmDigest = 544L;    // CKM_SHA_1
            ckmSignature = 6L;   // CKM_SHA1_RSA_PKCS
        }
        else if(digestOid.equals("2.16.840.1.101.3.4.2.1")){
            ckmDigest = 592L;    // CKM_SHA256
            ckmSignature = 64L;  // CKM_SHA256_RSA_PKCS
        }
        else if(digestOid.equals("2.16.840.1.101.3.4.2.2")){
            ckmDigest = 608L;    // CKM_SHA384
            ckmSignature = 65L;  // CKM_SHA384_RSA_PKCS
        }
        else if(digestOid.equals("2.16.840.1.101.3.4.2.3")){
            ckmDigest = 624L;    // CKM_SHA512
            ckmSignature = 66L;  // CKM_SHA512_RSA_PKCS
        }
        else if(digestOid.equals("2.16.840.1.101.3.4.2.4")){
            ckmDigest = 597L;    // CKM_SHA224
            ckmSignature = 70L;  // CKM_SHA224_RSA_PKCS
        }
        else
            throw new DsAlgorithmException();
        super.setDigestAlg(digestOid, digestParams);
    }

    /**
     * Возвращает открытый ключ.
     * @return бинарное представление открытого ключа.
     */
    @Override
    public byte[] getPublicKeyInfo() throws DsException {
        CK_ATTRIBUTE[] attrs = {
            new CK_ATTRIBUTE(288L), // CKA_MODULUS
            new CK_ATTRIBUTE(290L)  // CKA_PUBLIC_EXPONENT
        };
        try {
            session.getAttributeValue(privKey, attrs);
        } catch (PKCS11Exception ex) {
            // Error codes of the token are hidden behind a fixed library error code.
            throw new DsException(1879048195);
        }
        byte[] modulus = attrs[0].getByteArray();
        byte[] exponent = attrs[1].getByteArray();
        // Сформировать ключ
        DerEncoder pubKey = new DerEncoder();
        pubKey.SeqBegin();
            pubKey.SeqBegin();
                pubKey.addOid(getSignatureOid());
                pubKey.addNull();
            pubKey.SeqEnd();
            pubKey.BitstringBegin();
                pubKey.SeqBegin();
                    pubKey.addBigintMSB(modulus);
                    pubKey.addBigintMSB(exponent);
                pubKey.SeqEnd();
            pubKey.BitstringEnd();
        pubKey.SeqEnd();
        return pubKey.getEncoded();
    }

    @Override
    public void deleteContainer() throws DsException {
        // Связанные объекты
        long pubObj = 0;
        long certObj = 0;

        try{
            // Lookup failures are ignored, so only the bound objects that were found get deleted.
            // The private key is destroyed first.
            pubObj = session.getBindedObjectHandle(privKey, 2L); // CKO_PUBLIC_KEY
        }
        catch (PKCS11Exception ex){ }

        try{
            certObj = session.getBindedObjectHandle(privKey, 1L); // CKO_CERTIFICATE
        }
        catch (PKCS11Exception ex){ }

        try {
            session.destroyObject(privKey);
            privKey = 0;
            if (pubObj != 0)
                session.destroyObject(pubObj);
            if (certObj != 0)
                session.destroyObject(certObj);
        } catch (PKCS11Exception ex){
            throw new DsInvalidParamException("", ex);
        }
        cleanup();
    }

    @Override
    public void digestUpdate(byte[] inData) throws DsException {
        try{
            if (!digestInitialized){
                // The token holds one digest operation per session, so digest and sign streams on
                // the same session must not overlap.
                session.digestInit(ckmDigest, null);
                digestInitialized = true;
            }
            session.digestUpdate(inData);
        }
        catch (PKCS11Exception ex){
            throw new DsInvalidParamException("", ex);
        }
    }

    @Override
    public byte[] digestGet() throws DsException {
        // The flag is reset before digestFinal, so a failed final still starts a new operation on
        // the next update.
        digestInitialized = false;
        try {
            return session.digestFinal();
        } catch (PKCS11Exception ex) {
            throw new DsInvalidParamException("", ex);
        }
    }

    @Override
    public void signatureUpdate(byte[] inData) throws DsException {
        try{
            if (!signInitialized){
                session.signInit(ckmSignature, privKey);
                signInitialized = true;
            }
            session.signUpdate(inData);
        }
        catch (PKCS11Exception ex){
            throw new DsInvalidParamException("", ex);
        }
    }

    @Override
    public byte[] signatureGet() throws DsException {
        signInitialized = false;
        try {
            return session.signFinal();
        } catch (PKCS11Exception ex) {
            throw new DsInvalidParamException("", ex);
        }
    }

    @Override
    public byte[] decryptSessionKey(String ksOid, byte[] ksParams, byte[] encKey, String pubKeyBufOid, byte[] pubKeyBuf, byte[] ukm) throws DsException {
        long mechType = 0;
        if (ksOid.equals("1.2.840.113549.1.1.1"))
            mechType = 1L; // CKM_RSA_PKCS
        if (mechType == 0)
            throw new DsAlgorithmException();
        try {
            session.decryptInit(mechType, privKey, null);
            return session.decrypt(encKey);
        } catch (PKCS11Exception ex) {
            throw new DsInvalidParamException("", ex);
        }
    }

    /**
     * Возвращет хендл токена контекста ключа (может отличаться от значения этого поля у другой сессии).
     * @return хендл токена контекста ключа
     */
    public long getHandle(){
        return privKey;
    }
}
