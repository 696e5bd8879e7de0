package ua.minevan.DsLib.Algorithms;

/**
 * Абстрактный класс алгоритма шифрования / расшифровывания контента. 
 * Непосредственные реализации - это {@link ContentEncryptionAes ContentEncryptionAes} и {@link ContentEncryptionDes ContentEncryptionDes}.
 * Шифрование и расшифровывание выполняются на месте, в переданном буфере.
 */
public abstract class ContentEncryptionAlg {

	public abstract String getOid();
	public abstract byte[] getParams();
	public abstract byte[] getKeyOctets();
	public abstract int getKeySize();

	public abstract int encrypt( byte[] data, int dataPos, int dataSize);
	public abstract int encryptFinal( byte[] data, int dataPos, int dataSize);
	public abstract int decrypt( byte[] data, int dataPos, int dataSize);
	public abstract int decryptFinal( byte[] data, int dataPos, int dataSize);
}
