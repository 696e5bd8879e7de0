/*
 * Defines three user type codes as long constants, numbered 0 to 2.
 */
package ua.minevan.DsLib.PrivateKeys.PKCS11Utils;

public final class CKU {
    public static final long 	SO = 0;
    public static final long 	USER = 1;
    public static final long 	CONTEXT_SPECIFIC =2;
}
