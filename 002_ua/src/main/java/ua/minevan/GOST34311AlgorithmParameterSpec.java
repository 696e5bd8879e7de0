package ua.minevan;

import java.io.IOException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import sun.security.util.DerInputStream;

/**
 * GOST 34.311 parameters: the 64-byte S-box and the 32-byte starting vector Gost34311 takes. A
 * null S-box stands for Gost34311's own table, a null vector for zeros.
 */
public final class GOST34311AlgorithmParameterSpec implements AlgorithmParameterSpec {
  byte[] sBox = null;
  byte[] iv = new byte[32];

  /**
   * The S-box is taken as GOST28147AlgorithmParameterSpec takes it: 64 bytes raw, 66 or 131 bytes
   * (a DER OCTET STRING of a packed table) unpacked.
   */
  public GOST34311AlgorithmParameterSpec(byte[] iv, byte[] sbox) {
    if (iv != null)
      System.arraycopy(iv, 0, this.iv, 0, 32);
    if (sbox != null)
      this.sBox = new GOST28147AlgorithmParameterSpec(null, sbox).getSBox();
  }

  /**
   * Accepts DER NULL (05 00) for the defaults or an OCTET STRING of a packed 64- or 128-byte
   * S-box. Malformed input becomes IllegalArgumentException.
   */
  public GOST34311AlgorithmParameterSpec(byte[] data) {
    if ((data == null) || (data.length < 2))
      throw new IllegalArgumentException("data missing");
    // Exactly 05 00 keeps the defaults.
    if ((data.length == 2) && (data[0] == 5) && (data[1] == 0))
      return;
    try {
      // Any read error or unusable table ends as IllegalArgumentException.
      sBox = DSTU4145PublicKey.UnPackUz(new DerInputStream(data).getOctetString());
    } catch (IOException e) {
      sBox = null;
    }
    if (sBox == null)
      throw new IllegalArgumentException("bad data format");
  }

  byte[] getSBox() {
    // Returns copies, so callers cannot change the stored arrays.
    return sBox == null ? null : sBox.clone();
  }

  byte[] getIv() {
    return iv.clone();
  }

  /** DER NULL for the default table, else an OCTET STRING of the packed S-box (66 bytes). */
  public byte[] getDerEncoded() {
    if (sBox == null)
      return new byte[] { 5, 0 };
    // Header 04 40, then the 64 packed octets.
    byte[] enc = Arrays.copyOf(new byte[] { 4, 64 }, 66);
    System.arraycopy(DSTU4145PublicKey.UzCrlToCert(sBox), 0, enc, 2, 64);
    return enc;
  }
}
