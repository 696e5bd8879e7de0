/*
 * Declares PKCS#11 codes as long constants: one object attribute, two key types, cipher, MAC,
 * wrap, hash, signature, key-generation and key-derivation mechanisms, one derivation-function
 * identifier, and three return values. The interface has no methods, so code reads the values by
 * name or by implementing it.
 */
package ua.minevan.DsLib.PrivateKeys.PKCS11Utils;

public interface PKCS11ConstantsUa {
    /**
     * These are kept as long because the sun.security.pkcs11 wrapper carries attribute, key-type
     * and mechanism codes in long fields.
     */
    public static final long CKA_GOST_SBOXES            = 0x80420311L;
    
    public static final long CKK_GOST28147              = 0x80420111L;
    public static final long CKK_DSTU4145               = 0x80420131L;
    
    public static final long CKM_GOST28147_ECB          = 0x80420011L;
    public static final long CKM_GOST28147_CNT          = 0x80420012L;
    public static final long CKM_GOST28147_CFB          = 0x80420013L;
    public static final long CKM_GOST28147_MAC          = 0x80420014L;
    public static final long CKM_GOST28147_MAC_GENERAL  = 0x80420015L;
    public static final long CKM_GOST28147_WRAP         = 0x80420016L;
    public static final long CKM_GOST34311              = 0x80420021L;
    public static final long CKM_DSTU4145               = 0x80420031L;
    public static final long CKM_GOST34311_DSTU4145     = 0x80420032L;
    
    public static final long CKM_GOST28147_KEY_GEN      = 0x80420041L;
    public static final long CKM_DSTU4145_KEY_PAIR_GEN  = 0x80420042L;
    public static final long CKM_DSTUDH_DERIVE          = 0x80420043L;
    public static final long CKM_DSTUDH_COFACTOR_DERIVE = 0x80420044L;
    
    public static final long CKD_GOST34311_KDF          = 0x80420211L;

    /** Return values that the JDK's PKCS11Constants no longer carries. */
    public static final long CKR_FUNCTION_NOT_SUPPORTED = 0x54L;
    /**
     * These values are meant to be compared with the long error code that a PKCS11Exception
     * reports.
     */
    public static final long CKR_KEY_HANDLE_INVALID     = 0x60L;
    public static final long CKR_OBJECT_HANDLE_INVALID  = 0x82L;
}
