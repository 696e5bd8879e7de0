/*
 * Adapts a GOST28147AlgorithmParameterSpec to the JCA AlgorithmParameters service. Each engineInit
 * variant stores one spec in the shared field, and the getters read that field back, so an init
 * call must come first.
 */
package ua.minevan;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public final class GOST28147AlgorithmParameters extends AlgorithmParametersSpi {
    GOST28147AlgorithmParameterSpec spec;

    @Override
    protected void engineInit(AlgorithmParameterSpec algorithmParameterSpec)
            throws InvalidParameterSpecException {
        // A spec of this exact type is kept as is. Any other kind goes through copyInstance, and a
        // null result is reported as InvalidParameterSpecException.
        if (algorithmParameterSpec instanceof GOST28147AlgorithmParameterSpec)
            spec = (GOST28147AlgorithmParameterSpec) algorithmParameterSpec;
        else
        {   spec = GOST28147AlgorithmParameterSpec.copyInstance(algorithmParameterSpec);
            if (spec==null) {
                throw new InvalidParameterSpecException(Consts.GetMsgError(16));
            }
        }
    }

    @Override
    protected void engineInit(byte[] bytes) throws IOException {
        // Null or empty input gives a spec built from two nulls rather than an error. Non-empty
        // bytes are parsed by the spec constructor, and its IllegalArgumentException is rethrown
        // as IOException.
        if ((bytes==null)||(bytes.length==0)) {
            spec = new GOST28147AlgorithmParameterSpec(null, null);
        } else {
            try {
                spec = new GOST28147AlgorithmParameterSpec(bytes);
            } catch (IllegalArgumentException ex) {
                throw new IOException(Consts.GetMsgError(10));
            }
        }
    }

    @Override
    protected void engineInit(byte[] bytes, String s) throws IOException {
        // The format name is ignored, so every format uses the single DER form.
        this.engineInit(bytes);
    }

    @Override
    protected AlgorithmParameterSpec engineGetParameterSpec(Class aClass)
            throws InvalidParameterSpecException {
        // Returns the stored spec whatever class is requested.
        return spec;
    }

    @Override
    protected byte[] engineGetEncoded() throws IOException {
        return spec.getDerEncoded();
    }

    @Override
    protected byte[] engineGetEncoded(String s) throws IOException {
        return this.engineGetEncoded();
    }

    @Override
    protected String engineToString() {
        return "GOST28147";
    }
}
