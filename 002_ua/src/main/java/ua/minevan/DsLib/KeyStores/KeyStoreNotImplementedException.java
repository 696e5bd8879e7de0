/*
 * Thrown by every base KeyStore method except setSlotProperty; it carries no message or cause.
 */
package ua.minevan.DsLib.KeyStores;

public class KeyStoreNotImplementedException extends KeyStoreException {
}
