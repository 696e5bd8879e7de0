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

	/**
	 * All these forms work in place. The return value is the number of octets written from
	 * dataPos, and it can differ from dataSize when padding is added or removed.
	 */
	public abstract int encrypt( byte[] data, int dataPos, int dataSize);
	public abstract int encryptFinal( byte[] data, int dataPos, int dataSize);
	public abstract int decrypt( byte[] data, int dataPos, int dataSize);
	public abstract int decryptFinal( byte[] data, int dataPos, int dataSize);

	// Forms with a separate output buffer: the data is copied there and processed in place.
	public int encrypt( byte[] in, int inPos, int size, byte[] out, int outPos) {System.arraycopy(in, inPos, out, outPos, size); return encrypt(out, outPos, size);}
	/**
	 * The result is written over the copy, so out must also have room for the padding that the
	 * final encryption step adds.
	 */
	public int encryptFinal( byte[] in, int inPos, int size, byte[] out, int outPos) {System.arraycopy(in, inPos, out, outPos, size); return encryptFinal(out, outPos, size);}
	public int decrypt( byte[] in, int inPos, int size, byte[] out, int outPos) {System.arraycopy(in, inPos, out, outPos, size); return decrypt(out, outPos, size);}
	public int decryptFinal( byte[] in, int inPos, int size, byte[] out, int outPos) {System.arraycopy(in, inPos, out, outPos, size); return decryptFinal(out, outPos, size);}
}
