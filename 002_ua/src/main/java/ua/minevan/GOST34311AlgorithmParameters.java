/*
 * Holds a GOST34311AlgorithmParameterSpec for the JCA AlgorithmParameters API. It starts with the
 * default spec, which encodes as DER NULL (05 00). Byte input of length 0 or null also gives the
 * defaults; any other input is parsed as DER NULL or an OCTET STRING, and parse failures come out
 * as IOException.
 */
package ua.minevan;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * GOST34311AlgorithmParameterSpec behind the JCA AlgorithmParameters "GOST34311"; its encoded form
 * is what AvCmsSigner puts in the digest AlgorithmIdentifier.
 */
public final class GOST34311AlgorithmParameters extends AlgorithmParametersSpi {
    private GOST34311AlgorithmParameterSpec spec = new GOST34311AlgorithmParameterSpec(null, null);

    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
        if (!(paramSpec instanceof GOST34311AlgorithmParameterSpec))
            throw new InvalidParameterSpecException(Consts.GetMsgError(16));
        spec = (GOST34311AlgorithmParameterSpec) paramSpec;
    }

    @Override
    protected void engineInit(byte[] params, String format) throws IOException {
        // The format name is ignored, so every format is decoded the same way.
        engineInit(params);
    }

    @Override
    protected void engineInit(byte[] params) throws IOException {
        try {
            // A 1-byte input would make the spec constructor throw "data missing", which the catch
            // turns into IOException.
            spec = (params == null || params.length == 0) ? new GOST34311AlgorithmParameterSpec(null, null)
                    : new GOST34311AlgorithmParameterSpec(params);
        } catch (IllegalArgumentException e) {
            throw new IOException(Consts.GetMsgError(10));
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec) {
        // The held spec object itself is returned, whatever class is asked for.
        return (T) spec;
    }

    @Override
    protected byte[] engineGetEncoded(String format) {
        // Only the S-box is encoded, as NULL or a 66-byte OCTET STRING; the 32-byte starting
        // vector is not part of the encoding.
        return spec.getDerEncoded();
    }

    @Override
    protected byte[] engineGetEncoded() {
        return spec.getDerEncoded();
    }

    @Override
    protected String engineToString() {
        return "GOST34311";
    }
}
