/*
 * Declares a password-based scheme: its OID and DER parameters, the cipher or MAC it yields, and,
 * for PBES2, the PRF and encryption OIDs.
 */
package ua.minevan.DsLib.Algorithms;

/**
 * Абстрактный класс шифрования на пароле (PBES1 / PBES2).
 */
public abstract class PasswordBasedAlg {

	public abstract String getOid();
	public abstract byte[] getParams();

	public abstract ContentEncryptionAlg getEncryptor();
	public abstract MessageDigestAlg getDigester();
	public abstract String getKdf2PrfOid();
	public abstract String getPbe2EncOid();
}
