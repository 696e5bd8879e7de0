/*
 * Provides a JCE cipher service for GOST 28147 on top of the Gost28147 engine, mapping ECB to the
 * engine's M1 calls, CNT to M2 and CFB to M3. It also offers two key-wrap formats, AVWRAP and
 * GOSTWRAP, which carry a MAC of the key. The expected order is set mode and padding, then init,
 * then any number of updates, then doFinal, or wrap and unwrap after a wrap or unwrap init. Init
 * chooses the s-box and sync from the parameter spec and the key and loads them together with the
 * key into the engine. ECB keeps incomplete blocks in pending between calls, while the CFB and CNT
 * paths reset the engine sync in doFinal so that the next message restarts from syncIv.
 */
package ua.minevan;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import ua.jalnedex.author.cryptolib.Gost28147;

/**
 * Each instance carries its own engine, mode, padding choice, s-box, sync and ECB buffer, so one
 * object must not be driven by two threads at once.
 */
public final class GOST28147Cipher extends CipherSpi {

    /**
     * One engine object is reused across every init; each init reloads its s-box, key and sync.
     */
    private Gost28147 engine = null;

    /**
     * These values equal Cipher.ENCRYPT_MODE, DECRYPT_MODE, WRAP_MODE and UNWRAP_MODE, so the
     * opMode passed in by Cipher can be compared to them directly.
     */
    public static final int ENCRYPT_MODE = 1;
    public static final int DECRYPT_MODE = 2;
    public static final int WRAP_MODE = 3;
    public static final int UNWRAP_MODE = 4;

    /**
     * Mode names are always compared case-insensitively against these strings.
     */
    private static String ecbMode = "ECB";
    private static String cfbMode = "CFB";
    private static String cntMode = "CNT";
    private static String avWrapMode = "AVWRAP";
    private static String gostWrapMode = "GOSTWRAP";

    /**
     * Remains 0 until init; the update and doFinal switches have no case for 0, 3 or 4, so those
     * values produce no output.
     */
    private int opMode = 0;
    private boolean usePadding = false;
    /**
     * 0 means no padding, 1 means PKCS5 and 2 means ISO10126; only the ECB path reads it.
     */
    private int paddingScheme = 0;
    private String modeName;
    private String label; // not used

    /**
     * The 64-byte substitution table, by default a copy of Consts.keyBytesA.
     */
    private byte[] sBox = new byte[64];
    /**
     * The 8-byte synchronisation value used as the IV by every mode and by wrapping.
     */
    private byte[] syncIv = new byte[8];

    /**
     * ECB bytes held between update calls, null when nothing is held; after an encrypt update it
     * holds fewer than 8 bytes, and after a decrypt update it holds 1 to 8.
     */
    private byte[] pending = null;


    /**
     * Defaults are CFB with no padding and the default s-box, with the engine given the freshly
     * allocated sync array.
     */
    public GOST28147Cipher() {
        System.arraycopy(Consts.keyBytesA, 0, sBox, 0, 64);
        engine = new Gost28147();
        engine.SetSBox(sBox);
        engine.SetSync(syncIv);

        modeName = cfbMode;
        usePadding = false;
        paddingScheme = 0;
    }


    @Override
    protected void engineSetMode(String modeName) throws NoSuchAlgorithmException {
        // Accepts only the five listed names and stores the caller's own spelling; every later
        // check is case-insensitive as well.
        if (modeName.equalsIgnoreCase(ecbMode)
            |modeName.equalsIgnoreCase(cfbMode)
            |modeName.equalsIgnoreCase(cntMode)
            |modeName.equalsIgnoreCase(avWrapMode)
            |modeName.equalsIgnoreCase(gostWrapMode))
            this.modeName = modeName;
        else {
            throw new NoSuchAlgorithmException(Consts.GetMsgError(11));
        }
    }

    @Override
    protected void engineSetPadding(String paddingName) throws NoSuchPaddingException {
        // Maps each accepted padding name to the usePadding flag and the scheme number.
        if (paddingName.equalsIgnoreCase("NOPADDING")) {
            usePadding = false;
            paddingScheme = 0;
        } else if (paddingName.equalsIgnoreCase("PKCS5PADDING")) {
            usePadding = true;
            paddingScheme = 1;
        } else if (paddingName.equalsIgnoreCase("ISO10126PADDING")){
            usePadding = true;
            paddingScheme = 2;
        } else {
            throw new NoSuchPaddingException(Consts.GetMsgError(11));
        }
    }

    @Override
    protected int engineGetBlockSize() {
        // Reports the count of held ECB bytes, and 0 in every other mode or when nothing is held.
        if (pending!=null&modeName.equalsIgnoreCase(ecbMode))
            return pending.length;
        else
            return 0;
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
        // Rounds the held plus new bytes up to the next multiple of 8, always adding room for
        // padding: 3 held plus 10 new is 13, 13 % 8 = 5, 13 + 8 - 5 = 16; an aligned 16 gives 24,
        // one full padding block.
        if (modeName.equalsIgnoreCase(ecbMode) && usePadding) {
            int tmp = 0;
            if (pending!=null)
                tmp = pending.length;
            tmp += inputLen;
            int i = tmp % 8;
            tmp = tmp + 8 - i;
            return tmp;
        } else if (modeName.equalsIgnoreCase(ecbMode) && pending!=null)
            return pending.length + inputLen;
        else
            return inputLen;
    }

    @Override
    protected byte[] engineGetIV() {
        // Returns the field array itself, so a caller that changes it also changes syncIv.
        return syncIv;
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        // Packs the current sync and s-box, including a sync generated at encrypt init, into
        // parameters from the named provider; any failure yields null.
        try {
            AlgorithmParameters algParams;
            algParams = AlgorithmParameters.getInstance("GOST28147", "AvtorJcaProv");
            algParams.init(new GOST28147AlgorithmParameterSpec(syncIv, sBox));
            return algParams;
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    protected void engineInit(int opMode, Key key, AlgorithmParameterSpec spec, SecureRandom algorithmParameterSpec) throws InvalidKeyException, InvalidAlgorithmParameterException {
        // Drops any ECB bytes left from an earlier operation before anything else is checked.
        pending = null;
        // The wrap-only modes refuse plain encryption or decryption.
        if ((modeName.equalsIgnoreCase(avWrapMode) || modeName.equalsIgnoreCase(gostWrapMode))
                &&(opMode==ENCRYPT_MODE||opMode==DECRYPT_MODE))
            throw new InvalidKeyException(Consts.GetMsgError(6));
        this.opMode = opMode;
        boolean explicitSAtEncrypt = false;
        // With no spec the default s-box is used, the sync becomes zero, and only encryption draws
        // a random sync; a decryptor therefore needs the sender's sync passed in a spec.
        if (spec==null) {
            System.arraycopy(Consts.keyBytesA, 0, sBox, 0, 64);
            Arrays.fill(syncIv, (byte) 0);
            if (opMode==ENCRYPT_MODE) // a new sync for each message, given on by getIV and getParameters
                RandomSource.fillRandom(syncIv, 0, 8);
        } else if (spec instanceof GOST28147AlgorithmParameterSpec){
            // explicitSBox records that the spec supplied its own s-box, which the key's s-box may
            // not then override.
            syncIv = ((GOST28147AlgorithmParameterSpec) spec).getSync();
            sBox = ((GOST28147AlgorithmParameterSpec) spec).getSBox();
            explicitSAtEncrypt =((GOST28147AlgorithmParameterSpec)spec).explicitSBox;
        } else if (spec instanceof IvParameterSpec) {
            byte [] tmpIv = ((IvParameterSpec)spec).getIV();
            // Only an 8-byte IV is accepted; it is copied into the existing sync array and the
            // default s-box is restored.
            if (tmpIv.length!=8)
                throw new InvalidAlgorithmParameterException(Consts.GetMsgError(16));
            System.arraycopy(tmpIv, 0, syncIv, 0, 8);
            System.arraycopy(Consts.keyBytesA, 0, sBox, 0, 64);
        } else {
            // Any other spec type is converted through copyInstance, and a null result marks it as
            // unsupported.
            GOST28147AlgorithmParameterSpec ap = GOST28147AlgorithmParameterSpec.copyInstance(spec);
            if (ap==null) {
                throw new InvalidAlgorithmParameterException(Consts.GetMsgError(16));
            }
            syncIv = ap.getSync();
            sBox = ap.getSBox();
            explicitSAtEncrypt =ap.explicitSBox;
        }

        // A key carrying its own s-box replaces the one chosen above, unless the spec set one
        // explicitly, in which case the double setting is rejected.
        if (key instanceof GOST28147Key) {
            GOST28147Key gostKey = (GOST28147Key) key;
            if (gostKey.pSBox!=null) {
                if (explicitSAtEncrypt)
                    throw new InvalidAlgorithmParameterException("Double s-box setting");
                System.arraycopy(gostKey.pSBox, 0, sBox, 0, 64);
            }
            engine.SetSBox(sBox);
            engine.SetKey(gostKey.keyData);
            engine.SetSync(syncIv);
        } else if (key instanceof SecretKeySpec) {
            // A plain SecretKeySpec is accepted only when its algorithm is named GOST28147; its
            // encoded bytes become the key.
            if (!key.getAlgorithm().equalsIgnoreCase("GOST28147"))
                throw new InvalidKeyException(Consts.GetMsgError(7));
            engine.SetSBox(sBox);
            engine.SetKey(key.getEncoded());
            engine.SetSync(syncIv);
        } else {
            throw new InvalidKeyException(Consts.GetMsgError(7));
        }
    }

    @Override
    protected void engineInit(int opMode, Key key, SecureRandom algorithmParameterSpec) throws InvalidKeyException {
        try {
            engineInit(opMode, key, (AlgorithmParameterSpec)null, algorithmParameterSpec);
        } catch (InvalidAlgorithmParameterException ignored) {}
    }

    @Override
    protected void engineInit(int opMode, Key key, AlgorithmParameters algorithmParametersSpec, SecureRandom secureRandom) throws InvalidKeyException, InvalidAlgorithmParameterException {
        // Null parameters fall through to the null-spec path, and extraction failures become
        // InvalidAlgorithmParameterException.
        AlgorithmParameterSpec spec = null;
        try {
            if (algorithmParametersSpec!=null)
                spec = algorithmParametersSpec.getParameterSpec(null);
        } catch (InvalidParameterSpecException ex) {
            throw new InvalidAlgorithmParameterException(Consts.GetMsgError(10));
        }
        engineInit(opMode, key, spec, secureRandom);
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int offset, int inputLen) {
        // An empty input returns null and leaves pending and the engine untouched.
        if (inputLen==0)
            return null;
        if (modeName.equalsIgnoreCase(ecbMode)) {
            int pendingLen = 0;
            int alignedLen = 0;
            int remainder = 0;
            if (pending!=null)
                 pendingLen = pending.length;
            alignedLen = pendingLen + inputLen;
            // Fewer than 8 bytes in total are only buffered: 3 held plus 2 new leaves 5 in pending
            // and returns null.
            if (alignedLen<8) {
                byte[] tmp = new byte[pendingLen + inputLen];
                if (pending!=null)
                    System.arraycopy(pending, 0, tmp, 0, pendingLen);
                System.arraycopy(input, offset, tmp, pendingLen, inputLen);
                pending = new byte[alignedLen];
                System.arraycopy(tmp, 0, pending, 0, alignedLen);
                return null;
            } else {
                // Because pending holds fewer than 8 bytes when encrypting, remainder is always
                // smaller than inputLen, so the tail split below stays within the input.
                remainder = alignedLen % 8;
            }
            byte[] res = null;
            switch(opMode) {
                case ENCRYPT_MODE: {
                    // Example: 5 held plus 12 new is 17 and remainder is 1, so 16 bytes (5 held
                    // plus 11 new) are encrypted and the last input byte becomes the new pending.
                    res = new byte[alignedLen - remainder];
                    if (pending!=null)
                        System.arraycopy(pending, 0, res, 0, pendingLen);
                    System.arraycopy(input, offset, res, pendingLen, inputLen - remainder);
                    if (remainder>0) {
                        pending = new byte[remainder];
                        System.arraycopy(input, offset + inputLen - remainder, pending, 0, remainder);
                    } else
                        pending = null;
                    engine.M1Enc(res, 0, res.length);
                    break;
                }
                case DECRYPT_MODE: {
                    // the last full block is held back until doFinal to strip padding
                    if (remainder==0)
                        remainder = 8;
                    // With 16 new bytes and none held, remainder becomes 8, so the first 8 are
                    // decrypted and the last 8 wait for doFinal, where padding is checked.
                    int dataLen = alignedLen - remainder;
                    // When everything fits into the held-back block, for example 3 held plus 5
                    // new, all 8 bytes move to pending and nothing is output.
                    if (dataLen==0) {
                        byte[] tmp = new byte[remainder];
                        if (pending!=null)
                            System.arraycopy(pending, 0, tmp, 0, pendingLen);
                        System.arraycopy(input, offset, tmp, pendingLen, inputLen);
                        pending = tmp;
                        return null;
                    }
                    res = new byte[dataLen];
                    if (pending!=null)
                        System.arraycopy(pending, 0, res, 0, pendingLen);
                    System.arraycopy(input, offset, res, pendingLen, inputLen - remainder);
                    pending = new byte[remainder];
                    System.arraycopy(input, offset + inputLen - remainder, pending, 0, remainder);
                    engine.M1Dec(res, 0, res.length);
                    break;
                }
            }
            return res;
        } else {
            // The stream modes work on a copy of the input and output the same length; the engine
            // sync is not reset between update calls, only in doFinal.
            byte[] res = new byte[inputLen];
            System.arraycopy(input, offset, res,0, inputLen);
            if (modeName.equalsIgnoreCase(cfbMode)) {
                switch(opMode) {
                    case ENCRYPT_MODE:
                        engine.M3Enc(res, 0, inputLen);
                        break;
                    case DECRYPT_MODE:
                        engine.M3Dec(res, 0, inputLen);
                        break;
                }
            } else if (modeName.equalsIgnoreCase(cntMode)) {
                switch(opMode) {
                    case ENCRYPT_MODE:
                        engine.M2Enc(res, 0, inputLen);
                        break;
                    case DECRYPT_MODE:
                        engine.M2Dec(res, 0, inputLen);
                        break;
                }
            }
            return res;
        }
    }

    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output) throws ShortBufferException {
        byte[] res = engineUpdate(input, inputOffset, inputLen);
        // A null result, meaning the bytes were buffered, is reported as 0 bytes written.
        if (res==null)
            return 0;
        if (output.length<res.length)
            throw new ShortBufferException();
        System.arraycopy(res, 0, output, 0, res.length);
        return res.length;
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
        byte[] res = engineUpdate(input, inputOffset, inputLen);
        if (res==null)
            return 0;
        if (output.length-outputOffset<res.length)
            throw new ShortBufferException();
        System.arraycopy(res, 0, output, outputOffset, res.length);
        return res.length;
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws BadPaddingException, IllegalBlockSizeException {
        // A call made without data after earlier updates is treated as an empty final chunk.
        if (input==null) // doFinal() after the updates
            input = new byte[0];
        byte[] res = null;
        if (modeName.equalsIgnoreCase(cfbMode)) {
            res = new byte[inputLen];
            System.arraycopy(input, inputOffset, res, 0, inputLen);
            switch(opMode) {
                case ENCRYPT_MODE:
                    engine.M3Enc(res, 0, inputLen);
                    break;
                case DECRYPT_MODE:
                    engine.M3Dec(res, 0, inputLen);
                    break;
            }
            // Reloading syncIv after the last chunk lets the same instance start a new message
            // from the same sync.
            engine.SetSync(syncIv);
            return res;
        } else if (modeName.equalsIgnoreCase(cntMode)) {
            res = new byte[inputLen];
            System.arraycopy(input, inputOffset, res, 0, inputLen);
            switch(opMode) {
                case ENCRYPT_MODE:
                    engine.M2Enc(res, 0, inputLen);
                    break;
                case DECRYPT_MODE:
                    engine.M2Dec(res, 0, inputLen);
                    break;
            }
            engine.SetSync(syncIv);
            return res;
        } else {
            switch(opMode) {
                case ENCRYPT_MODE: {
                    int tmp = 0;
                        if (usePadding) {
                            if (pending!=null)
                                tmp = pending.length;
                            // d is the length of the last partial block, and 8 - d padding bytes
                            // are added: 3 held plus 10 new gives d = 5, a 16-byte result and a
                            // pad count of 3; a total of 16 gives d = 0 and a full 8-byte padding
                            // block.
                            byte d = (byte)((inputLen + tmp) % 8);
                            res = new byte[inputLen + tmp + (8 - d)];
                            if (pending!=null)
                                System.arraycopy(pending, 0, res, 0, tmp);
                            System.arraycopy(input, inputOffset, res, tmp, inputLen);
                            // The last byte always holds the pad count, whichever scheme is used.
                            res[res.length-1] = (byte)(8 - d);
                            if (paddingScheme == 1) {
                                // PKCS5 fills every padding byte with the count; with length 16
                                // and d = 5, bytes 13 and 14 join byte 15.
                                for (int i=(res.length - 8 + d);i<res.length - 1;i++)
                                    res[i] = (byte)(8 - d);
                            } else {
                                // ISO10126 fills the 8 - d - 1 bytes before the count byte with
                                // random values.
                                RandomSource.fillRandom(res, res.length - 8 + d, 8 - d - 1);
                            }
                        } else {
                            // Without padding the held and new bytes together must form whole
                            // blocks.
                            if (pending==null) {
                                res = new byte[inputLen];
                                System.arraycopy(input,inputOffset,res,0,inputLen);
                            }
                            else
                            {
                                res = new byte[inputLen + pending.length];
                                System.arraycopy(pending,0,res,0,pending.length);
                                System.arraycopy(input,inputOffset,res,pending.length,inputLen);
                            }
                            if (res.length % 8 != 0) {
                                throw new IllegalBlockSizeException(Consts.GetMsgError(19));
                            }
                        }
                        engine.M1Enc(res, 0, res.length);
                        // ECB holds nothing once the final block has been produced.
                        pending = null;
                        return res;
                }
                case DECRYPT_MODE: {
                    int tmp = 0;
                    if (pending!=null)
                        tmp = pending.length;
                    res = new byte[tmp + inputLen];
                    if (pending!=null)
                        System.arraycopy(pending, 0, res, 0, tmp);
                    System.arraycopy(input, inputOffset, res, tmp, inputLen);
                    // The held-back block plus the final input must make whole 8-byte blocks
                    // before decryption.
                    if (res.length % 8 != 0) {
                            throw new IllegalBlockSizeException(Consts.GetMsgError(19));
                    }
                    pending = null;
                    engine.M1Dec(res, 0, res.length);
                    if (usePadding && (paddingScheme == 1 || paddingScheme == 2)) {
                        // The last plaintext byte gives the pad length, which must lie in 1 to 8;
                        // values of 0x80 and above turn negative as a byte and are rejected, and
                        // the bytes before it are not checked, so PKCS5 and ISO10126 are removed
                        // the same way.
                        byte pad = (byte)(res[res.length-1]&0xff);
                        if (pad<=0||pad>8)
                            throw new BadPaddingException(Consts.GetMsgError(13));
                        tmp = res.length - pad;
                        byte[] tmpres = new byte[tmp];
                        System.arraycopy(res, 0, tmpres, 0, tmpres.length);
                        res = tmpres;
                    } else {
                        // Without padding the whole decrypted buffer is returned as a new array.
                        byte[] tmpres = new byte[res.length];
                        System.arraycopy(res, 0, tmpres, 0, res.length);
                        res = tmpres;
                    }
                    return res;
                }
            }
            // Reached only when opMode is neither encrypt nor decrypt, giving null.
            return res;
        }
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException, BadPaddingException, IllegalBlockSizeException {
        // The byte-array doFinal does all the work, and the result is copied to the output only if
        // it fits after outputOffset.
        byte[] res = engineDoFinal(input, inputOffset, inputLen);
        if (res.length>output.length - outputOffset)
            throw new ShortBufferException();
        System.arraycopy(res, 0, output, outputOffset, res.length);
        return res.length;
    }

    @Override
    protected byte[] engineWrap(Key key) throws InvalidKeyException, IllegalBlockSizeException {
        // Only GOST28147Key can be wrapped, and its first 32 key bytes are what gets wrapped.
        byte[] res = null;
        if (key instanceof GOST28147Key) {
            GOST28147Key secretKey = (GOST28147Key)key;
            byte[] wKey = new byte[32];
            System.arraycopy(secretKey.keyData, 0, wKey, 0, 32);
            byte[] mac = new byte[8];
            byte[] emac4 = null;
            // AVWRAP computes an 8-byte MAC of the plain key from a cleared sync, then replaces
            // syncIv with a fresh random value and counter-encrypts the key under it.
            if (modeName.equalsIgnoreCase(avWrapMode)) {
                engine.ClearSync();
                engine.MAC(wKey, 0, 32);
                mac = new byte[8];
                engine.GetMAC8(mac);
                RandomSource.fillRandom(syncIv, 0, 8);
                engine.SetSync(syncIv);
                engine.M2Enc(wKey, 0, 32);
            } else if (modeName.equalsIgnoreCase(gostWrapMode)) {
                engine.ClearSync();
                engine.MAC(wKey, 0, 32);
                emac4 = new byte[4];
                engine.GetMAC4(emac4);

                // iv
                RandomSource.fillRandom(syncIv, 0, 8);
                engine.SetSync(syncIv);
                // k1k2k3k4k5k6k7k8 . emac4
                byte[] klyo = new byte[wKey.length + emac4.length];
                System.arraycopy(wKey, 0, klyo, 0, wKey.length);
                System.arraycopy(emac4, 0, klyo, wKey.length, emac4.length);

                // iv . k1k2k3k4k5k6k7k8 . emac4
                engine.M3Enc(klyo, 0, klyo.length);
                // iv . (k1k2k3k4k5k6k7k8)i |i=1..8 . emac4
                byte[] klio = new byte[klyo.length + syncIv.length];
                System.arraycopy(syncIv, 0, klio, 0, syncIv.length);
                System.arraycopy(klyo, 0, klio, syncIv.length, klyo.length);
                // (iv . (k1k2k3k4k5k6k7k8)i . emac4)i |i=1..12
                Consts.ByteReverse(klio, klio.length);

                // iv' = 4adda22c79e82105
                byte[] wrapIv = new byte[]{0x4a, (byte) 0xdd, (byte) 0xa2, 0x2c, 0x79,
                        (byte) 0xe8, 0x21, 0x05};
                engine.SetSync(wrapIv);
                // (iv . (k1k2k3k4k5k6k7k8)i . emac4)i' |i=1..12
                engine.M3Enc(klio, 0, klio.length);
                byte[] kekCyphered = new byte[klio.length];
                System.arraycopy(klio, 0, kekCyphered, 0, klio.length);
                return kekCyphered;
            } else if (modeName.equalsIgnoreCase(ecbMode)) {
                // The plain modes encrypt the 32 key bytes with the engine's current sync, without
                // reloading it first, and carry no MAC.
                engine.M1Enc(wKey, 0, 32);
            } else if (modeName.equalsIgnoreCase(cfbMode)) {
                engine.M3Enc(wKey, 0, 32);
            } else if (modeName.equalsIgnoreCase(cntMode)) {
                engine.M2Enc(wKey, 0, 32);
            }
            // The AVWRAP result is 48 bytes: sync at 0, encrypted key at 8 and MAC at 40; the
            // other plain modes return only the 32 encrypted bytes.
            if (modeName.equalsIgnoreCase(avWrapMode)) {
                res = new byte[48];
                System.arraycopy(syncIv, 0, res, 0, 8);
                System.arraycopy(wKey, 0, res, 8, 32);
                System.arraycopy(mac, 0, res, 40, 8);
            } else {
                res = new byte[32];
                System.arraycopy(wKey, 0, res, 0, 32);
            }
        } else {
            throw new InvalidKeyException(Consts.GetMsgError(7));
        }
        return res;
    }

    @Override
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
        // In AVWRAP the stored sync is copied into syncIv, the key is counter-decrypted under it,
        // and only the first 4 bytes of the stored MAC are compared against the first 4 bytes of
        // the recomputed 8-byte MAC.
        byte[] mac4recieved = new byte[4];
        byte[] wKey = new byte[32];
        if (modeName.equalsIgnoreCase(avWrapMode)) {
            System.arraycopy(wrappedKey, 0, syncIv, 0, 8);
            System.arraycopy(wrappedKey, 8, wKey, 0, 32);
            System.arraycopy(wrappedKey, 40, mac4recieved, 0, 4);
            engine.SetSync(syncIv);
            engine.M2Dec(wKey, 0, 32);
            engine.ClearSync();
            engine.MAC(wKey, 0, 32);
            byte[] mac8computed = new byte[8];
            engine.GetMAC8(mac8computed);
            if (!MessageDigest.isEqual(Arrays.copyOf(mac8computed, 4), mac4recieved))
                throw new InvalidKeyException(Consts.GetMsgError(13));
        } else if (modeName.equalsIgnoreCase(gostWrapMode)) {
            // GOSTWRAP undoes the outer CFB layer with the same fixed sync and reverses the bytes
            // back; the first 8 bytes then become syncIv for the inner CFB decryption.
            byte[] wrapIv = new byte[]{0x4a, (byte)0xdd, (byte)0xa2, 0x2c, 0x79,
                    (byte)0xe8, 0x21, 0x05};
            engine.SetSync(wrapIv);
            byte[] mainData = new byte[wrappedKey.length];
            System.arraycopy(wrappedKey, 0, mainData, 0, wrappedKey.length);
            engine.M3Dec(mainData, 0, mainData.length);
            Consts.ByteReverse(mainData, mainData.length);

            byte[] res = new byte[mainData.length - 8];
            System.arraycopy(mainData, 0, syncIv, 0, 8);
            System.arraycopy(mainData, 8, res, 0, res.length);
            engine.SetSync(syncIv);
            engine.M3Dec(res, 0, res.length);
            // For a 44-byte wrapped key, res holds 36 bytes: the first 32 are the key and the last
            // 4 are the MAC that is checked against a MAC recomputed from a cleared sync.
            System.arraycopy(res, 0, wKey, 0, res.length - mac4recieved.length);
            System.arraycopy(res, res.length - mac4recieved.length, mac4recieved, 0, mac4recieved.length);
            engine.ClearSync();
            engine.MAC(wKey, 0, wKey.length);
            if (!engine.CheckMAC4(mac4recieved))
                throw new InvalidKeyException(Consts.GetMsgError(13));
        } else {
            // The plain modes decrypt the first 32 bytes with the engine's current sync; nothing
            // confirms the key is correct.
            System.arraycopy(wrappedKey, 0, wKey, 0, 32);
            if (modeName.equalsIgnoreCase(ecbMode)) {
                engine.M1Dec(wKey, 0, 32);
            } else if (modeName.equalsIgnoreCase(cfbMode)) {
                engine.M3Dec(wKey, 0, 32);
            } else if (modeName.equalsIgnoreCase(cntMode)) {
                engine.M2Dec(wKey, 0, 32);
            }
        }
        GOST28147Key secretKey = null;
        try {
            // Any failure while building the key object is reported as InvalidKeyException.
            secretKey = new GOST28147Key(wKey);
        } catch (Exception e) {
            throw new InvalidKeyException(Consts.GetMsgError(7));
        }
        return secretKey;
    }

    @Override
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        // Every key is reported as 256 bits, which is the 32 key bytes used throughout, and the
        // key argument is not examined.
        return 256;
    }
}
