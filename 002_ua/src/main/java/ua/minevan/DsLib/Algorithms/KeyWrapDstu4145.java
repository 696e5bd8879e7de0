/*
 * Wraps a content key for one recipient by key agreement on the recipient's DSTU 4145 curve. The
 * constructor reads the curve and the public point from the recipient's certificate and builds the
 * key-derivation object. Each wrap call makes a new ephemeral private key, derives the
 * key-encryption key against the recipient's point, and wraps the content key with GOST 28147
 * under a random 8-byte IV. It then stores the wrapped key and the encoded ephemeral public point
 * for the getters. Both getters return null until the first successful wrap, and each successful
 * wrap replaces both values.
 */
package ua.minevan.DsLib.Algorithms;

import java.math.BigInteger;
import java.util.Arrays;

import ua.jalnedex.author.cryptolib.EcDHKD;
import ua.jalnedex.author.cryptolib.EcPoint;
import ua.jalnedex.author.cryptolib.Ecc4145;
import ua.jalnedex.author.cryptolib.Gost28147;
import ua.jalnedex.author.cryptolib.Prng4145A;
import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.DsAlgorithmException;
import ua.minevan.DsLib.PrivateKeys.PrivateKeyDstuPkcs8;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DerEncoder;

/**
 * Key agreement on the recipient's DSTU 4145 curve, the sender's side of
 * PrivateKeyDstuPkcs8.decryptSessionKey: a new ephemeral key pair, the key-encryption key from
 * EcDHKD.DeriveKeyEx, and the content key wrapped with GOST 28147.
 * Mode 2 is standard Diffie-Hellman (1.2.804.2.1.1.1.1.3.5), 3 cofactor Diffie-Hellman (...3.4).
 */
public class KeyWrapDstu4145 extends KeyWrapAlg {
    private int mode;
    private String keyOid;
    private Ecc4145 ecc = new Ecc4145(new Prng4145A());
    private EcPoint recipientKey;
    private EcDHKD ecdh;
    private CryptoAlgorithmFactory algs;
    private byte[] wrappedKey, ephemeralKey;

    /**
     * Only modes 2 and 3 are accepted; any other value is rejected with its number as the message,
     * before the certificate is read.
     */
    KeyWrapDstu4145(int wrapMode, boolean altSbox, Certificate cert, CryptoAlgorithmFactory algs) {
        if (wrapMode != 2 && wrapMode != 3)
            throw new DsAlgorithmException(Integer.toString(wrapMode));
        mode = wrapMode;
        this.algs = algs;
        keyOid = cert.getPublicKeyAlgOid();
        byte[] params = cert.getPublicKeyAlgParams();
        // The curve must be set up from the key's parameters before the point is decoded, because
        // decodePoint expands the compressed point on this same curve object.
        if (!PrivateKeyDstuPkcs8.initializeEccByParams(keyOid, params, ecc))
            throw new DsAlgorithmException(keyOid);
        recipientKey = MessageVerifierDstu4145.decodePoint(ecc, keyOid, cert.getPublicKey());
        // The derivation object shares the curve object set up above, so it works on the
        // recipient's curve.
        ecdh = new EcDHKD(ecc, Ddec.TryGetElementBuf(params, "SxQ"), altSbox);
    }

    public String getOid() {
        return mode == 3 ? "1.2.804.2.1.1.1.1.3.4" : "1.2.804.2.1.1.1.1.3.5";
    }

    public byte[] getParams() {
        DerEncoder e = new DerEncoder();
        e.SeqBegin();
        e.addOid("1.2.804.2.1.1.1.1.1.1.5");
        e.SeqEnd();
        return e.getEncoded();
    }

    public boolean wrap(byte[] cek) {
        BigInteger d = ecc.GeneratePrivateKey();
        byte[] kek = ecdh.DeriveKeyEx(recipientKey, d, mode, null);
        // A null key-encryption key makes wrap report failure and leaves any wrapped and ephemeral
        // keys from an earlier call in place.
        if (kek == null)
            return false;
        byte[] iv = new byte[8];
        algs.generateRandom(iv);
        // the S-box PrivateKeyDstuPkcs8 unwraps with
        wrappedKey = new Gost28147(PrivateKeyDstuPkcs8.gostSBox114n1, kek, true).WrapKey(iv, cek, 0, cek.length);
        ephemeralKey = MessageVerifierDstu4145.encodePoint(ecc, keyOid, ecc.CalcPublicKey(d));
        // The key-encryption key is zeroed only after both outputs are built; the ephemeral
        // private key d lives only in this call.
        Arrays.fill(kek, (byte) 0);
        return true;
    }

    public byte[] getWrappedKey() {
        return wrappedKey;
    }

    public byte[] getEphemeralKey() {
        return ephemeralKey;
    }
}
