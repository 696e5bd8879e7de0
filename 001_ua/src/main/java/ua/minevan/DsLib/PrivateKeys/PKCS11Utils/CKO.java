package ua.minevan.DsLib.PrivateKeys.PKCS11Utils;

/**
 * Object class values, stored under CKA.CLASS.
 */
public class CKO {
   public static final long DATA = 0;
   public static final long CERTIFICATE= 1;
   public static final long PUBLIC_KEY= 2;
   public static final long PRIVATE_KEY= 3;
   public static final long SECRET_KEY= 4;
   public static final long HW_FEATURE= 5;
   public static final long DOMAIN_PARAMETERS= 6;
   public static final long MECHANISM= 7;
   /**
    * Like CKA.VENDOR_DEFINED, this is a long literal, so it keeps the value 0x80000000.
    */
   public static final long VENDOR_DEFINED= 0x80000000L;
}
