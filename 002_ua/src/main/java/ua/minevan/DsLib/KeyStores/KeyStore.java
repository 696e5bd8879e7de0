/*
 * Defines a key-store API of slot, private-key and certificate operations, each addressed by an
 * int slot number, plus bit flags for certificate usage. Every method in this base class throws
 * KeyStoreNotImplementedException except setSlotProperty, which returns false. A concrete store
 * must override each operation it supports. Because that exception is a KeyStoreException subtype,
 * callers can catch it on its own to tell an absent operation apart from one that failed.
 */
package ua.minevan.DsLib.KeyStores;

import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.PrivateKeys.PrivateKey;

public class KeyStore {
  /**
   * Zero sets none of the flag bits below, so it differs from every combination of them.
   */
  static public final int USAGE_ALL = 0;
  /**
   * The usage flags use separate bits and can be combined with OR; for example, USAGE_SIGN |
   * USAGE_CA is 0x0005.
   */
  static public final int USAGE_SIGN = 0x0001;
  static public final int USAGE_ENCRYPT = 0x0002;
  static public final int USAGE_CA = 0x0004;

  /**************************************************************************/
  /* Managing slots */
  /**************************************************************************/

  public void login(int slot, String password) throws KeyStoreException { throw new KeyStoreNotImplementedException(); }
  public void logout(int slot) throws KeyStoreException { throw new KeyStoreNotImplementedException(); }
  public boolean isLoggedIn(int slot) throws KeyStoreException { throw new KeyStoreNotImplementedException(); }
  public void changePassword(int slot, String old_password, String new_password) throws KeyStoreException { throw new KeyStoreNotImplementedException(); }

  /**
   * The three findSlot overloads find a slot by label, by certificate or by a byte identifier;
   * every base version throws.
   */
  public int findSlot(String label) throws KeyStoreException { throw new KeyStoreNotImplementedException(); }
  public int findSlot(Certificate cert) throws KeyStoreException { throw new KeyStoreNotImplementedException(); }
  public int findSlot(byte[] id) throws KeyStoreException { throw new KeyStoreNotImplementedException(); }
  public int[] enumSlots(boolean present_only) throws KeyStoreException { throw new KeyStoreNotImplementedException(); }
  public String[] enumLabels(int slot) throws KeyStoreException { throw new KeyStoreNotImplementedException(); }

  /**
   * Unlike every other method here, this one returns false instead of throwing. Callers must
   * therefore check the result, not catch an exception, to detect a property the store does not
   * accept.
   */
  public boolean setSlotProperty(int slot, String name, String value) { return false; }
  public SlotInfo getSlotInfo(int slot) throws KeyStoreException { throw new KeyStoreNotImplementedException(); }

  /**************************************************************************/
  /* Managing private keys */
  /**************************************************************************/

  public PrivateKey getPrivateKey(int slot, Certificate cert) throws KeyStoreException { throw new KeyStoreNotImplementedException(); }
  public PrivateKey getPrivateKey(int slot, byte[] id) throws KeyStoreException { throw new KeyStoreNotImplementedException(); }
  public PrivateKey getPrivateKey(int slot, String label) throws KeyStoreException { throw new KeyStoreNotImplementedException(); }

  public PrivateKey generatePrivateKey(int slot, String tokenLabel,
      boolean isPrivate,
      String algorithm, int keyLength, byte[] param) throws KeyStoreException { throw new KeyStoreNotImplementedException(); }
  public PrivateKey generatePrivateKeyByTemplate(int slot, String tokenLabel, Certificate cert) throws KeyStoreException { throw new KeyStoreNotImplementedException(); }

  public void deleteKeyEntry(int slot, PrivateKey key) throws KeyStoreException { throw new KeyStoreNotImplementedException(); }

  /**************************************************************************/
  /* Managing certificates */
  /**************************************************************************/

  public Certificate[] getCertificates(int slot, boolean decoded, int usage, String label) throws KeyStoreException { throw new KeyStoreNotImplementedException(); }
  /**
   * This takes only a certificate and no slot, unlike the other certificate methods.
   */
  public Certificate[] getCertificateChain(Certificate cert) throws KeyStoreException { throw new KeyStoreNotImplementedException(); }

  /**
   * Both setters take a slot and a PrivateKey, so certificates are tied to a key rather than
   * stored alone.
   */
  public void setCertificate(int slot, PrivateKey key, Certificate cert) throws KeyStoreException { throw new KeyStoreNotImplementedException(); }
  public void setCertificateChain(int slot, PrivateKey key, Certificate[] chain) throws KeyStoreException { throw new KeyStoreNotImplementedException(); }

}
