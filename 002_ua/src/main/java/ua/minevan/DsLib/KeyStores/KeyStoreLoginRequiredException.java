/*
 * KeyStoreException subtype with only the implicit no-argument constructor, so it carries no
 * message.
 */
package ua.minevan.DsLib.KeyStores;

public class KeyStoreLoginRequiredException extends KeyStoreException {
}
