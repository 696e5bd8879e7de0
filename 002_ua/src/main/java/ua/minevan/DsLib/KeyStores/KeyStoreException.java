/*
 * Root checked exception for key-store failures; the other key-store exceptions extend it.
 */
package ua.minevan.DsLib.KeyStores;

public class KeyStoreException extends Exception {
  public KeyStoreException() { super(); }
  public KeyStoreException(String message, Throwable cause) { super(message, cause); }
}
