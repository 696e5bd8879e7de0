package ua.minevan.DsLib.Algorithms;

/**
 * Абстрактный класс алгоритма хеширования.
 * getDigest() возвращает хеш и сбрасывает состояние, так что можно хешировать дальше.
 */
public abstract class MessageDigestAlg {

	public abstract String getOid();
	public abstract byte[] getParams();
	/**
	 * Block size in bytes; HMAC pads its key to it.
	 */
	public abstract int getBlockSize();

	public abstract void update( byte[] data);
	public abstract byte[] getDigest();
}
