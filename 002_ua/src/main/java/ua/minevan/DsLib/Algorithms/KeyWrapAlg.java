package ua.minevan.DsLib.Algorithms;

/**
 * Абстрактный класс зашифрования ключа контента (CEK) для получателя.
 * getEphemeralKey() == null - транспорт ключа, иначе - согласование ключа.
 */
public abstract class KeyWrapAlg {

	public abstract String getOid();
	public abstract byte[] getParams();

	/**
	 * Returns false when the key cannot be wrapped; the getters are read only after a successful
	 * call.
	 */
	public abstract boolean wrap( byte[] cek);
	public abstract byte[] getWrappedKey();
	public abstract byte[] getEphemeralKey();
}
