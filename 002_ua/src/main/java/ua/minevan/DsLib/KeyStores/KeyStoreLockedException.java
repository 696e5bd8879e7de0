/*
 * KeyStoreException subtype whose constructors pass straight through to the parent's matching
 * constructors.
 */
package ua.minevan.DsLib.KeyStores;

public class KeyStoreLockedException extends KeyStoreException {
  public KeyStoreLockedException() { super(); }
  public KeyStoreLockedException(String message, Throwable cause) { super(message, cause); }
}
