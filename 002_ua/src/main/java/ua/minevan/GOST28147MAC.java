/*
 * Computes a 4-byte GOST 28147 imitation insert behind the JCA Mac API. engineInit chooses an
 * S-box and a sync from the key and the parameters, then builds a Gost28147 engine and loads that
 * sync. Each update feeds bytes to the engine's MAC, and engineDoFinal reads the 4 bytes and
 * reloads the init's sync so the next message starts afresh. engine stays null until engineInit
 * succeeds, so updates need an earlier init.
 */
package ua.minevan;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;
import javax.crypto.spec.IvParameterSpec;

import ua.jalnedex.author.cryptolib.Gost28147;

/**
 * GOST 28147 MAC (imitation insert), 4 bytes. Key and parameters as GOST28147Cipher takes them:
 * a GOST28147Key or SecretKeySpec "GOST28147"; a GOST28147AlgorithmParameterSpec (S-box and sync)
 * or IvParameterSpec (sync); no parameters means Consts.keyBytesA and a zero sync.
 */
public final class GOST28147MAC extends MacSpi {
    private Gost28147 engine = null;
    private byte[] syncIv = new byte[8];

    @Override
    protected int engineGetMacLength() {
        return 4;
    }

    @Override
    protected void engineInit(Key key, AlgorithmParameterSpec spec)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        // The S-box is taken by priority: the default first, then the spec's, then the key's own
        // table, which is checked after the spec and so wins over it.
        byte[] sBox = Consts.keyBytesA;
        // A fresh zero sync on every init stops an earlier init's sync from carrying over when no
        // parameters are given.
        syncIv = new byte[8];
        if (spec instanceof GOST28147AlgorithmParameterSpec) {
            sBox = ((GOST28147AlgorithmParameterSpec) spec).getSBox();
            syncIv = ((GOST28147AlgorithmParameterSpec) spec).getSync();
        } else if (spec instanceof IvParameterSpec && ((IvParameterSpec) spec).getIV().length == 8) {
            // An IvParameterSpec of any other length falls through to the next branch and is
            // refused, because spec is not null.
            syncIv = ((IvParameterSpec) spec).getIV();
        } else if (spec != null) {
            throw new InvalidAlgorithmParameterException(Consts.GetMsgError(16));
        }
        if (key instanceof GOST28147Key && ((GOST28147Key) key).pSBox != null)
            sBox = ((GOST28147Key) key).pSBox;
        byte[] raw = key == null ? null : key.getEncoded();
        // A null key gives a null raw value, so getAlgorithm is reached only for a non-null key.
        // The key must encode to exactly 32 bytes.
        if (raw == null || raw.length != 32 || !key.getAlgorithm().equalsIgnoreCase(Consts.gostAlgorithmName))
            throw new InvalidKeyException(Consts.GetMsgError(7));
        engine = new Gost28147(sBox, raw);
        engine.SetSync(syncIv);
    }

    @Override
    protected void engineUpdate(byte input) {
        engine.MAC(new byte[] { input }, 0, 1);
    }

    @Override
    protected void engineUpdate(byte[] input, int offset, int len) {
        engine.MAC(input, offset, len);
    }

    @Override
    protected byte[] engineDoFinal() {
        byte[] mac = new byte[4];
        engine.GetMAC4(mac);
        // Reloading the sync makes the same instance give the same MAC for the same message again.
        engine.SetSync(syncIv);
        return mac;
    }

    @Override
    protected void engineReset() {
        // Before any init there is no engine, so reset does nothing.
        if (engine != null)
            engine.SetSync(syncIv);
    }
}
