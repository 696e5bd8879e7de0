/*
 * Base JCA KeyAgreementSpi for DSTU4145 keys that gathers the inputs for a key agreement. The
 * derivation itself is left to engineGenerateSecret(String), which KeyAgreementSpi declares and a
 * subclass supplies. engineInit must come first: it stores the private key and takes its curve and
 * 64-byte Uz. When a parameter spec is given, it also checks the spec's base point and Uz against
 * the key and copies its ukm. engineDoPhase then stores a single peer key after checking that it
 * shares the same Uz and base point. Both byte-array secret methods go through the String variant,
 * using the name given to the constructor.
 */
package ua.minevan;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.ShortBufferException;

import ua.jalnedex.author.cryptolib.Ecc4145;

abstract class KeyAgreementBase extends KeyAgreementSpi {
  protected DSTU4145PrivateKey privateKey = null;
  protected DSTU4145PublicKey peerKey = null;
  protected Ecc4145 curve = null;
  /**
   * Always 64 bytes. It is copied from the private key and compared whole against each peer key's
   * uz.
   */
  protected byte[] uzValue = new byte[64];
  /**
   * Null unless the parameter spec carries a ukm, which is then zero-padded to 64 bytes.
   */
  protected byte[] userKeyMaterial = null;
  protected String algorithmName;

  protected KeyAgreementBase(String keyAlg) {
    algorithmName = keyAlg;
  };

  @Override
  protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException {
    // The two-argument init runs without parameters. An InvalidKeyException is rewrapped with the
    // original as its cause, and any other failure becomes a ProviderException.
    try {
      engineInit(key, null, random);
    } catch (InvalidKeyException e) {
      throw new InvalidKeyException(e);
    } catch (Exception e) {
      throw new ProviderException(e);
    }
  }

  @Override
  protected void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    if (!(key instanceof DSTU4145PrivateKey)) {
      throw new InvalidKeyException(Consts.GetMsgError(7));
    }
    privateKey = (DSTU4145PrivateKey) key;
    DSTU4145AlgorithmParameterSpec aps = null;
    if (params != null) {
      if (params instanceof DSTU4145AlgorithmParameterSpec) {
        aps = (DSTU4145AlgorithmParameterSpec) params;
      } else {
        // Specs of another class are converted. A null result means the spec cannot be converted,
        // which is reported as error 16.
        aps = DSTU4145AlgorithmParameterSpec.copyInstance(params);
        if (aps == null) {
          throw new InvalidAlgorithmParameterException(Consts.GetMsgError(16));
        }
      }
    }

    if (aps == null) {
      if (privateKey.ecc == null) {
        throw new InvalidKeyException(Consts.GetMsgError(7));
      }
      curve = privateKey.ecc;

      if (privateKey.Uz == null) {
        throw new InvalidKeyException(Consts.GetMsgError(7));
      }
      // Uz must hold at least 64 bytes; only the first 64 are kept.
      System.arraycopy(privateKey.Uz, 0, uzValue, 0, uzValue.length);
    } else {
      if (privateKey.ecc == null) {
        throw new InvalidKeyException(Consts.GetMsgError(7));
      }
      // The spec never supplies the curve. It must match the key's base point and Uz exactly, and
      // the curve is still taken from the key.
      if (!aps.ec.GetBasePoint().equals(privateKey.ecc.GetBasePoint())) {
        throw new InvalidAlgorithmParameterException(Consts.GetMsgError(10));
      }
      curve = privateKey.ecc;

      if (privateKey.Uz == null) {
        throw new InvalidKeyException(Consts.GetMsgError(7));
      }
      if (!Arrays.equals(aps.uz, privateKey.Uz)) {
        throw new InvalidAlgorithmParameterException(Consts.GetMsgError(10));
      }
      System.arraycopy(privateKey.Uz, 0, uzValue, 0, uzValue.length);

      if (aps.ukm != null) {
        userKeyMaterial = new byte[64];
        // A ukm shorter than 64 bytes leaves the rest zero, so a 32-byte ukm fills positions 0 to
        // 31. A ukm longer than 64 bytes throws.
        System.arraycopy(aps.ukm, 0, userKeyMaterial, 0, aps.ukm.length);
      }
    }
  }

  @Override
  protected Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException, IllegalStateException {
    // curve is set only by a successful engineInit, so this check confirms that init ran.
    if (curve == null) {
      throw new IllegalStateException(Consts.GetMsgError(19));
    }
    if (!(key instanceof DSTU4145PublicKey)) {
      // Keys of another class are rebuilt from their encoding.
      key = new DSTU4145PublicKey(key.getEncoded());
    }
    if (!Arrays.equals(((DSTU4145PublicKey)key).uz, uzValue)) {
      throw new InvalidKeyException(Consts.GetMsgError(7));
    }
    if (!curve.GetBasePoint().equals(((DSTU4145PublicKey)key).ec.GetBasePoint())) {
      throw new InvalidKeyException(Consts.GetMsgError(7));
    }
    peerKey = (DSTU4145PublicKey)key;
    // lastPhase is ignored and no intermediate key is returned, so a single phase is expected. A
    // later call replaces peerKey.
    return null;
  }

  @Override
  protected byte[] engineGenerateSecret() throws IllegalStateException {
    try {
      byte[] encoded = engineGenerateSecret(algorithmName).getEncoded();
      return encoded;
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    } catch (InvalidKeyException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  protected int engineGenerateSecret(byte[] sharedSecret, int offset) throws IllegalStateException, ShortBufferException {
    byte[] secret = engineGenerateSecret();
    // The secret is computed before the space check. For a 32-byte secret, a 40-byte buffer and
    // offset 10, only 30 bytes remain, so ShortBufferException is thrown.
    if (secret.length > (sharedSecret.length - offset))
      throw new ShortBufferException();
    System.arraycopy(secret, 0, sharedSecret, offset, secret.length);
    return secret.length;
  }
}
