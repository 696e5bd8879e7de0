/*
 * KeyStoreException subtype whose constructors pass straight through to the parent's matching
 * constructors.
 */
package ua.minevan.DsLib.KeyStores;

public class KeyStoreNotFoundException extends KeyStoreException {
  public KeyStoreNotFoundException() { super(); }
  public KeyStoreNotFoundException(String message, Throwable cause) { super(message, cause); }
}
