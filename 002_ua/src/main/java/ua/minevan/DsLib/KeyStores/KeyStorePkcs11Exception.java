/*
 * Wraps a PKCS#11 wrapper exception as a KeyStoreException whose message carries its error code in
 * hexadecimal plus its text.
 */
package ua.minevan.DsLib.KeyStores;

import sun.security.pkcs11.wrapper.PKCS11Exception;

public class KeyStorePkcs11Exception extends KeyStoreException {
    public KeyStorePkcs11Exception(PKCS11Exception exc) {
        super("PKCS11 Error " + Long.toHexString(exc.getErrorCode()) + " " + exc.getMessage(), exc);
    }
}
