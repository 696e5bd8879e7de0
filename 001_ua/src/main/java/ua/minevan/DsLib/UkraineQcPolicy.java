package ua.minevan.DsLib;

/**
 * Політика кваліфікованих сертифікатів. Розширює {@link UkraineStdPolicy};
 * вимагає політику кваліфікованих сертифікатів, а пропуск перевірки списку
 * анульованих сертифікатів (CRL) ніколи не дозволяється.
 */
public class UkraineQcPolicy extends UkraineStdPolicy {
	/**
	 * Обязательная политика сертификатов - квалифицированные сертификаты.
	 */
	public String getObligePolicy() {return "1.2.804.2.1.1.1.2.2";}
	/**
	 * Пропуск проверки списка аннулированных сертификатов (CRL) для квалифицированных сертификатов не разрешается.
	 */
	public boolean allowBypassCrl(Certificate cert, int depth) 
	{
		// This applies whatever the certificate or depth, so the CRL is checked at every level of
		// the chain.
		return false;
	}
}
