package ua.minevan.DsLib.Algorithms;

/**
 * Абстрактный класс проверки подписи: данные подаются через update, затем verify(подпись).
 */
public abstract class MessageVerifierAlg {

	public abstract void update( byte[] data);
	/**
	 * Takes the signature once all data has gone through update.
	 */
	public abstract boolean verify( byte[] signature);
}
