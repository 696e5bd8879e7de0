package ua.minevan;

import ua.jalnedex.author.cryptolib.Gost34311;

/**
 * GOST 34.311 digest, 32 bytes. An update with offset -1 loads an S-box (64 bytes as Gost34311
 * takes it, or the DER OCTET STRING of a packed DKE as certificates carry it) and restarts the
 * hash; DSTU4145Signature sends the key's Uz this way after each reset.
 */
public final class GOST34311MessageDigest extends java.security.MessageDigest implements Cloneable {
  private Gost34311 engine = new Gost34311();

  public GOST34311MessageDigest() {
    super("GOST34311");
  }

  @Override
  protected int engineGetDigestLength() {
    return 32;
  }

  @Override
  protected void engineReset() {
    engine.Clear();
  }

  @Override
  protected void engineUpdate(byte input) {
    engine.Hash(new byte[] { input }, 0, 1);
  }

  @Override
  protected void engineUpdate(byte[] input, int offset, int len) {
    // With offset -1, the whole array is the S-box and len is ignored.
    if (offset == -1) {
      GOST34311AlgorithmParameterSpec spec = new GOST34311AlgorithmParameterSpec(null, input);
      // The new engine replaces the old one, so data hashed before is dropped.
      engine = new Gost34311(spec.getSBox(), spec.getIv());
      return;
    }
    engine.Hash(input, offset, len);
  }

  @Override
  protected byte[] engineDigest() {
    return engine.HashEnd();
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    GOST34311MessageDigest copy = (GOST34311MessageDigest) super.clone();
    // The engine is cloned so that the copy keeps its own hash state.
    copy.engine = (Gost34311) engine.clone();
    return copy;
  }
}
