/*
 * Key-store exception for operations a store refuses, such as saving a slot without a backing
 * file.
 */
package ua.ELNEBEX.keystore;

import ua.minevan.DsLib.KeyStores.KeyStoreException;

public class KeyStoreInvalidOperationException extends KeyStoreException {

    public KeyStoreInvalidOperationException() {
        super();
    }

    public KeyStoreInvalidOperationException(String code, Throwable cause) {
        super(code, cause);
    }
}
