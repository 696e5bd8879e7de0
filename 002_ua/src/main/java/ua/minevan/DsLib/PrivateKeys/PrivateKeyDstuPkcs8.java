/*
 * Keeps an elliptic-curve private key with its algorithm OID and DER curve parameters, either
 * parsed from a PKCS#8 structure or freshly generated, and uses it to hash and sign data and to
 * unwrap session keys. Both constructor paths configure the shared Ecc4145 instance through
 * initializeEccByParams before the key is read or generated, and every later operation depends on
 * that curve setup. Key bytes are held big-endian in memory and reversed on the way into and out
 * of the PKCS#8 encoding. Signing reuses the single Gost34311 hash state fed by digestUpdate.
 * Session-key decryption derives a key-encryption key by ECDH and unwraps with Gost28147 under a
 * fixed S-box.
 */
package ua.minevan.DsLib.PrivateKeys;

import java.math.BigInteger;

import ua.minevan.DsLib.DsAlgorithmException;
import ua.minevan.DsLib.DsDataCorruptedException;
import ua.minevan.DsLib.DsException;
import ua.minevan.DsLib.DsInvalidParamException;
import ua.minevan.DsLib.Utils.ArrayUtil;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DdecException;
import ua.minevan.DsLib.Utils.DerEncoder;
import ua.jalnedex.author.cryptolib.EcDHKD;
import ua.jalnedex.author.cryptolib.EcPoint;
import ua.jalnedex.author.cryptolib.Ecc4145;
import ua.jalnedex.author.cryptolib.Gost28147;
import ua.jalnedex.author.cryptolib.Gost34311;
import ua.jalnedex.author.cryptolib.Prng4145A;

public class PrivateKeyDstuPkcs8 extends PrivateKeyDstuAbstract {
    // Общие члены для ключей PKCS8
    private String algOid;
    private byte[] algParams;
    /**
     * Big-endian once construction finishes on either path: the parsing path reverses the
     * little-endian PKCS#8 octets, and getEncoded reverses them back.
     */
    private byte[] keyBytesMsb; // ключ в MSB порядке байтов - как принято в нормальном мире
    // Для подписи и расшифрования
    Ecc4145 ecc = null;
    EcDHKD ecdh = null;
    // Для подписи
    BigInteger privKey;
    protected Gost34311 digest = null;
    /**
     * Tells digestUpdate whether the hash must be cleared first; digestGet sets it back to false
     * so the next message starts from a clean state.
     */
    protected boolean digestInitialized = false;

    /**
     * Configures ecc in place from an algorithm OID and DER parameters, returning false instead of
     * throwing on an unknown OID or any decode failure, so ecc may be left partly configured. The
     * two accepted OIDs differ only in how field elements are read: the longer one uses
     * fromByteArrayEl, the shorter one fromByteArrayLsbEl.
     */
    public static boolean initializeEccByParams(String oid, byte[] params, Ecc4145 ecc){
        boolean elOid;
        if (oid.equals("1.2.804.2.1.1.1.1.3.1.1"))
            elOid = false;
        else if (oid.equals("1.2.804.2.1.1.1.1.3.1.1.1.1"))
            elOid = true;
        else
            return false;
        // A standard-curve reference in the parameters takes priority; the explicit field, curve
        // and base point are read only when it is absent.
        byte[] buf = Ddec.TryGetElementBuf(params, "Sd");
        if (buf != null){
            // Стандартные параметры
            if (!ecc.SetStdParamsByEncodedOid(buf, 0))
                return false;
            return true;
        }
        // Проверить поле
        int m, k1 = 0, k2 = 0, k3 = 0;
        try{
            m = (int)Ddec.DerGetElementInt(params, "SSoe0SI");
            if (Ddec.DerIsElementPresent(params, "SSoe0SiI")){
                // Трехчлен
                k1 = (int)Ddec.DerGetElementInt(params, "SSoe0SiI");
            } else if (Ddec.DerIsElementPresent(params, "SSoe0SiSI")){
                // Пятичлен
                k3 = (int)Ddec.DerGetElementInt(params, "SSoe0SiSI");
                k2 = (int)Ddec.DerGetElementInt(params, "SSoe0SiSiI");
                k1 = (int)Ddec.DerGetElementInt(params, "SSoe0SiSiiI");
            }
        }
        catch (DdecException ex){
            return false;
        }
        if (!ecc.SetBaseField(m, k1, k2, k3))
            return false;
        // Установить кривую
        int[] a;
        BigInteger q;
        try {
            int s = (int)Ddec.DerGetElementInt(params, "SSoe0sI");
            buf = Ddec.DerGetElementBuf(params, "SSoe0siQ");
            if (elOid)
                a = ecc.fromByteArrayEl(buf);
            else
                a = ecc.fromByteArrayLsbEl(buf);
            buf = Ddec.DerGetElementBuf(params, "SSoe0siqI");
            // DER integers carry a leading zero byte when the top bit is set, so this signed
            // conversion yields a positive q for well-formed input.
            q = new BigInteger(buf);
            if (!ecc.SetCurve(s, a, q))
                return false;
        } catch (DdecException ex){
            return false;
        }
        try {
            // The base point is stored compressed and is expanded to full coordinates before
            // SetBasePoint.
            buf = Ddec.DerGetElementBuf(params, "SSoe0siqiQ");
            int[] xy;
            if (elOid)
                xy = ecc.fromByteArrayEl(buf);
            else
                xy = ecc.fromByteArrayLsbEl(buf);
            if (!ecc.SetBasePoint(ecc.ExpandPoint(xy)))
                return false;
        } catch (DdecException ex){
            return false;
        }
        return true;
    }

    /**
     * Fixed substitution table passed to Gost28147 when unwrapping session keys in
     * decryptSessionKey.
     */
    public static byte[] gostSBox114n1 = {
        /* 00 */
        (byte)0xa9, (byte)0xd6, (byte)0xeb, 0x45, (byte)0xf1, 0x3c, 0x70, (byte)0x82,
        /* 08 */
        (byte) 0x80, (byte)0xc4, (byte)0x96, 0x7b, 0x23, 0x1f, 0x5e, (byte)0xad,
        /* 10 */
        (byte)0xf6, 0x58, (byte)0xeb, (byte)0xa4, (byte)0xc0, 0x37, 0x29, 0x1d,
        /* 18 */
        0x38, (byte)0xd9, 0x6b, (byte)0xf0, 0x25, (byte)0xca, 0x4e, 0x17,
        /* 20 */
        (byte)0xf8, (byte)0xe9, 0x72, 0x0d, (byte)0xc6, 0x15, (byte)0xb4, 0x3a,
        /* 28 */
        0x28, (byte)0x97, 0x5f, 0x0b, (byte)0xc1, (byte)0xde, (byte)0xa3, 0x64,
        /* 30 */
        0x38, (byte)0xb5, 0x64, (byte)0xea, 0x2c, 0x17, (byte)0x9f, (byte)0xd0,
        /* 38 */
        0x12, 0x3e, 0x6d, (byte)0xb8, (byte)0xfa, (byte)0xc5, 0x79, 0x04
    };

    /**
     * With rawPkcs8 given, the other arguments are ignored and the key is parsed. With null, a new
     * key is generated on the curve chosen by algOid and params: a null algOid falls back to the
     * superclass signature OID, and null params are built from keySize. An unsupported curve
     * throws DsAlgorithmException on both paths.
     */
    public PrivateKeyDstuPkcs8(byte[] rawPkcs8, String algOid, int keySize, byte[] params) throws DsException {
        super();
        ecc = new Ecc4145(new Prng4145A());
        if (rawPkcs8 != null) {
            // Разобрать данные
            try{
                // Версию пока просто выкидываем
                this.algOid = Ddec.DerGetElementOid(rawPkcs8, "SiSD");
                algParams = Ddec.DerGetElementBuf(rawPkcs8, "SiSdx");
                keyBytesMsb = Ddec.DerGetElementBuf(rawPkcs8, "SisQ"); // little-endian
            }
            catch (DdecException ex){
                throw new DsInvalidParamException("pkcs8 format", ex);
            }
            if (!initializeEccByParams(this.algOid, algParams, ecc))
                throw new DsAlgorithmException();
            ArrayUtil.reverse(keyBytesMsb); // перейте к порядку байтов, используемому BigInteger
            // Signum 1 keeps the key non-negative even when its top byte is 0x80 or higher.
            privKey = new BigInteger(1, keyBytesMsb);
        }
        else {
            if (algOid == null)
                algOid = super.getSignatureOid();
            this.algOid = algOid;
            this.algParams = params;
            if (algParams == null)
                this.algParams = getParamsByKeylen(keySize);
            if (!initializeEccByParams(this.algOid, algParams, ecc))
                throw new DsAlgorithmException();
            // OK, теперь сгенерировать ключи
            privKey = ecc.GeneratePrivateKey();
            // Преобразовать в массив байтов
            keyBytesMsb = privKey.toByteArray();
            // toByteArray gives the minimal form, so a small key can be shorter than SignSize / 2;
            // with SignSize 64, for example, a 31-byte result is widened to 32 bytes to keep the
            // encoded width fixed.
            if (keyBytesMsb.length < ecc.SignSize / 2){
                // Дополнить спереди нулевыми байтами до SignSize / 2
                ArrayUtil.reverse(keyBytesMsb);
                keyBytesMsb = ArrayUtil.resizeOf(keyBytesMsb, ecc.SignSize / 2);
                ArrayUtil.reverse(keyBytesMsb);
            }
        }
        // Инициализировать хеш-класс
        byte[] bufDgstOid = Ddec.TryGetElementBuf(algParams, "SxQ");
        digest = new Gost34311(bufDgstOid, null, true);
    }

    @Override
    protected void finalize() throws Throwable {
        // After cleanup privKey is null, so wiping is not repeated.
        if (privKey != null)
            cleanup();
        super.finalize();
    }

    /**
     * Builds DER curve parameters whose byte at index 16, the last one, is set to the position of
     * keySize in ks. Only a content byte changes, so the length fields stay valid. For example,
     * keySize 257 gives index 6, the same as the default byte, and keySize 0 keeps the default. A
     * size not in ks throws DsInvalidParamException.
     */
    protected byte[] getParamsByKeylen(int keySize) throws DsException {
        final int[] ks = { 163, 167, 173, 179, 191, 233, 257, 307, 367, 431, };
        byte[] encParams = { 0x30, 0x0F, 0x06, 0x0D, 0x2A, (byte) 0x86, 0x24, 0x02, 0x01, 0x01, 0x01, 0x01, 0x03, 0x01, 0x01, 0x02, 0x06, };
        if (keySize != 0){
            int idx = -1;
            for (int i=0; i<ks.length; ++i){
                if (ks[i] == keySize)
                    idx = i;
            }
            if (idx < 0)
                throw new DsInvalidParamException();
            encParams[16] = (byte)idx;
        }
        return encParams;
    }

    @Override
    public String getSignatureOid(){
        return algOid;
    }

    @Override
    public PrivateKey clone() {
        try {
            return new PrivateKeyDstuPkcs8(getEncoded(), null, 0, null);
        } catch (DsException ex) {
            return null;
        }
    }

    @Override
    public void cleanup() {
        // A second call does nothing because privKey is already null; the key bytes are zeroed in
        // place rather than merely dropped.
        if (privKey != null){
            privKey = null;
            ArrayUtil.clear(keyBytesMsb);
        }
    }

    @Override
    public byte[] getEncoded() {
        // Writes version 0, then the algorithm sequence with its parameters, then the key octets
        // reversed back to little-endian, which is the form the parsing constructor reads.
        DerEncoder pkcs8 = new DerEncoder();
        pkcs8.SeqBegin();
        pkcs8.addInteger(0);  // version
        pkcs8.SeqBegin();
        pkcs8.addOid(getSignatureOid());
        pkcs8.addDerParams(algParams);
        pkcs8.SeqEnd();
        pkcs8.addOctetsReverse(keyBytesMsb);
        pkcs8.SeqEnd();
        return pkcs8.getEncoded();
    }

    @Override
    public byte[] getPublicKeyInfo() {
        DerEncoder pub = new DerEncoder();
        pub.SeqBegin();
            pub.SeqBegin();
                pub.addOid(getSignatureOid());
                pub.addObject(algParams);
            pub.SeqEnd();
            pub.BitstringBegin();
                // The public point is recomputed from privKey on every call and compressed before
                // encoding.
                EcPoint W = ecc.CalcPublicKey(privKey);
                byte[] Wbytes = ecc.toByteArray(ecc.ShrinkPoint(W));
                // Формировать little-endian порядок байтов
                if (!getSignatureOid().equals("1.2.804.2.1.1.1.1.3.1.1.1.1"))
                    ArrayUtil.reverse(Wbytes);
                pub.addOctets(Wbytes);
            pub.BitstringEnd();
        pub.SeqEnd();
        return pub.getEncoded();
    }

    @Override
    public void digestUpdate(byte[] inData) {
        // The hash is cleared lazily on the first update after construction or after digestGet, so
        // a message split across several calls keeps accumulating.
        if (!digestInitialized){
            digest.Clear();
            digestInitialized = true;
        }
        digest.Hash(inData, inData.length);
    }

    @Override
    public byte[] digestGet() {
        digestInitialized = false;
        return digest.HashEnd();
    }

    @Override
    public void signatureUpdate(byte[] inData) {
        // Signing shares the digest state with digestUpdate, so data passed through either method
        // ends up in the same hash.
        digestUpdate(inData);
    }

    @Override
    public byte[] signatureGet() {
        // Finishing the digest resets digestInitialized, so the next signatureUpdate starts a new
        // message.
        byte[] dgst = digestGet();
        byte[] sig = ecc.Sign(privKey, dgst);
        // In international mode the raw signature is wrapped as a DER OCTET STRING: tag 0x04 with
        // a short-form length below 128, and the 0x81 long form otherwise. A 64-byte signature
        // becomes 04 40 followed by 64 bytes; a 128-byte one becomes 04 81 80 followed by 128
        // bytes.
        if (internationalMode) {
            int len = sig.length;
            if (len < 128) {
                sig = ArrayUtil.resizeOf(sig, len + 2);
                // System.arraycopy copies overlapping ranges as if through a temporary array, so
                // the signature can be shifted right within the same array.
                System.arraycopy(sig, 0, sig, 2, len);
                sig[0] = (byte) 0x04;
                sig[1] = (byte) len;
            } else {
                sig = ArrayUtil.resizeOf(sig, len + 3);
                System.arraycopy(sig, 0, sig, 3, len);
                sig[0] = (byte) 0x04;
                sig[1] = (byte) 0x81;
                sig[2] = (byte) len;
            }
        }
        return sig;
    }

    @Override
    public byte[] decryptSessionKey(String ksOid, byte[] ksParams, byte[] encKey, String keyOid, byte[] bufEphKey, byte[] bufUkm) throws DsException {
        // Each key-transport OID selects a derivation mode for DeriveKeyEx; any other OID throws
        // DsAlgorithmException.
        int mode = -1;
        if (ksOid.equals("1.2.804.2.1.1.1.1.3.4"))
            mode = 3;
        if (ksOid.equals("1.2.804.2.1.1.1.1.3.5"))
            mode = 2;
        if (mode < 0)
            throw new DsAlgorithmException();
        if (bufEphKey.length > 68 || bufEphKey[1] > 0x40)
            throw new DsAlgorithmException();
        // The clone leaves the caller's buffer untouched. Reversing and then cutting two bytes
        // from the end drops the first two received bytes and leaves the rest in reversed order;
        // for the second OID they are reversed again into their received order.
        byte[] ekey = (byte[])bufEphKey.clone();
        ArrayUtil.reverse(ekey);
        ekey = ArrayUtil.resizeOf(ekey, ekey.length - 2);
        if (keyOid.equals("1.2.804.2.1.1.1.1.3.1.1.1.1"))
            ArrayUtil.reverse(ekey);
        int[] v = ecc.fromByteArrayEl(ekey);
        EcPoint pubKey = ecc.ExpandPoint(v);
        // Проверить алгоритм ключа
        String keyAlg = Ddec.TryGetElementOid(ksParams, "SD");
        if (keyAlg == null)
            throw new DsAlgorithmException();
        if (!keyAlg.equals("1.2.804.2.1.1.1.1.1.1.5"))
            throw new DsAlgorithmException();
        // Built on first use with the digest OID from the key's parameters, then cached and reused
        // by later calls.
        if (ecdh == null){
            byte[] bufDgstOid = Ddec.TryGetElementBuf(algParams, "SxQ");
            ecdh = new EcDHKD(ecc, bufDgstOid, true);
        }
        byte[] kek = ecdh.DeriveKeyEx(pubKey, privKey, mode, bufUkm);
        Gost28147 gost = new Gost28147(gostSBox114n1, kek, true);
        byte[] key = gost.UnwrapKey(encKey, 0, encKey.length);
        // A null result from UnwrapKey means the unwrap failed under the derived key, and it is
        // reported as corrupted data.
        if (key == null)
            throw new DsDataCorruptedException("unwrap");
        return key;
    }
}
