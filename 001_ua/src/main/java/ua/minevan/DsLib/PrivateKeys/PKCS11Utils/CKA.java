/*
 * Defines attribute type codes as public long constants, grouped by hex range. Object and
 * certificate fields sit below 0x100, key fields start at 0x100, and hardware and display features
 * sit at 0x300 and 0x400. Mechanism and CMS fields sit at 0x500, and the auth and wrap fields sit
 * at 0x200 to 0x212. A few codes carry the 0x40000000 flag that the inline comments mark as
 * array-valued, and VENDOR_DEFINED opens the vendor range. The class has no methods, so callers
 * read the values directly.
 */
package ua.minevan.DsLib.PrivateKeys.PKCS11Utils;

public class CKA {
  /**
   * Each field is a compile-time constant, so javac copies its value into every class that reads
   * it. After changing a value here, recompile those classes too, or they keep the old number.
   */
  public static final long CLASS = 0;
  public static final long TOKEN = 1;
  public static final long PRIVATE = 2;
  public static final long LABEL = 3;
  public static final long APPLICATION = 0x10;
  public static final long VALUE = 0x11;             //Value
  public static final long OBJECT_ID = 0x12;           //Object ID
  public static final long CERTIFICATE_TYPE = 0x80;
  public static final long ISSUER = 0x81;          //Issuer
  public static final long SERIAL_NUMBER = 0x82;            // Certificate serial number
  public static final long AC_ISSUER = 0x83;        // Attribute Certificate Issuer
  public static final long OWNER = 0x84;            // Attribute Certificate Owner
  public static final long ATTR_TYPES = 0x85;
  public static final long TRUSTED = 0x86;
  public static final long CERTIFICATE_CATEGORY = 0x87;
  public static final long JAVA_MIDP_SECURITY_DOMAIN = 0x88;
  public static final long URL = 0x89;
  public static final long HASH_OF_SUBJECT_PUBLIC_KEY = 0x8A;
  public static final long HASH_OF_ISSUER_PUBLIC_KEY = 0x8B;

  /**
   * The usage flags ENCRYPT through DERIVE run from 0x104 to 0x10C in steps of one. The RSA fields
   * MODULUS through COEFFICIENT run from 0x120 to 0x128.
   */
  public static final long KEY_TYPE = 0x100;
  public static final long SUBJECT = 0x101;
  public static final long ID = 0x102;
  public static final long SENSITIVE = 0x103;
  public static final long ENCRYPT = 0x104;
  public static final long DECRYPT = 0x105;
  public static final long WRAP = 0x106;
  public static final long UNWRAP = 0x107;
  public static final long SIGN = 0x108;
  public static final long SIGN_RECOVER = 0x109;
  public static final long VERIFY = 0x10A;
  public static final long VERIFY_RECOVER = 0x10B;
  public static final long DERIVE = 0x10C;
  public static final long START_DATE = 0x110;
  public static final long END_DATE = 0x111;
  public static final long MODULUS = 0x120;
  public static final long MODULUS_BITS = 0x121;
  public static final long PUBLIC_EXPONENT = 0x122;
  public static final long PRIVATE_EXPONENT = 0x123;
  public static final long PRIME_1 = 0x124;
  public static final long PRIME_2 = 0x125;
  public static final long EXPONENT_1 = 0x126;
  public static final long EXPONENT_2 = 0x127;
  public static final long COEFFICIENT = 0x128;
  public static final long PRIME = 0x130;
  public static final long SUBPRIME = 0x131;
  public static final long BASE = 0x132;

  public static final long PRIME_BITS = 0x133;
  public static final long SUBPRIME_BITS = 0x134;
  public static final long VALUE_BITS = 0x160;
  public static final long VALUE_LEN = 0x161;
  public static final long EXTRACTABLE = 0x162;
  public static final long LOCAL = 0x163;
  public static final long NEVER_EXTRACTABLE = 0x164;
  public static final long ALWAYS_SENSITIVE = 0x165;
  public static final long KEY_GEN_MECHANISM = 0x166;

  public static final long MODIFIABLE = 0x170;

  /**
   * Codes from this value upward belong to the token vendor. The literal is a long, so it keeps
   * the value 0x80000000 and is not sign-extended to 0xFFFFFFFF80000000.
   */
  public static final long VENDOR_DEFINED = 0x80000000L;

  public static final long HW_FEATURE_TYPE = 0x300;
  public static final long RESET_ON_INIT = 0x301;
  public static final long HAS_RESET = 0x302;

  public static final long PIXEL_X = 0x400;
  public static final long PIXEL_Y = 0x401;
  public static final long RESOLUTION = 0x402;
  public static final long CHAR_ROWS = 0x403;
  public static final long CHAR_COLUMNS = 0x404;
  public static final long COLOR = 0x405;
  public static final long BITS_PER_PIXEL = 0x406;
  public static final long CHAR_SETS = 0x480;
  public static final long ENCODING_METHODS = 0x481;
  public static final long MIME_TYPES = 0x482;
  public static final long 	MECHANISM_TYPE = 0x500;
  public static final long 	DEFAULT_CMS_ATTRIBUTES = 0x502;
  /**
   * REQUIRED (0x501) is declared after DEFAULT (0x502). Each value comes only from its own
   * literal, so the order of these lines changes nothing.
   */
  public static final long 	REQUIRED_CMS_ATTRIBUTES = 0x501;
  public static final long 	SUPPORTED_CMS_ATTRIBUTES = 0x503;
  // Array-valued attribute (0x40000000 flag set)
  public static final long 	ALLOWED_MECHANISMS = (0x40000000 | 0x600);

  public static final long 	ALWAYS_AUTHENTICATE = 0x202;
  public static final long 	AUTH_PIN_FLAGS = 0x201;
  public static final long 	SECONDARY_AUTH = 0x200;
  public static final long 	WRAP_WITH_TRUSTED = 0x210;
  // Array-valued attributes (0x40000000 flag set)
  public static final long 	WRAP_TEMPLATE = (0x40000000 | 0x211);
  /**
   * As with WRAP_TEMPLATE and ALLOWED_MECHANISMS, the OR is done on int literals. 0x40000000 |
   * 0x212 gives 0x40000212, which is positive, so widening to long keeps it. A flag of 0x80000000
   * here would instead sign-extend to a negative long.
   */
  public static final long 	UNWRAP_TEMPLATE = (0x40000000 | 0x212);
  public static final long CHECK_VALUE  =  0x90;
  /**
   * ECDSA_PARAMS below is declared as this constant, so both names carry 0x180, and changing this
   * literal changes both.
   */
  public static final long EC_PARAMS    =  0x180;
  public static final long EC_POINT    =  0x181;
  // Alternate names
  public static final long ECDSA_PARAMS = EC_PARAMS;
}
