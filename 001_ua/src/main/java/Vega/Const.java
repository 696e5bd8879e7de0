package Vega;

import java.nio.charset.StandardCharsets;

/**
 * CFGKey is hashed by CFGfile.ReadCFG to derive the config decryption key. Changing it makes
 * existing config files fail with Verr 20683. CFGMT (64 bytes) is the substitution table for that
 * decryption.
 */
public class Const {

	/** Version. */
	public final static int Vega_Vers = 6;

	/**
	 * Количество секретных ключей VS сессии.
	 */
	public final static int MaxSecKey = 4;

	// Параметры для настройки кэш-памяти сертификатов (основного)
	/** Размер кэша. */
	public final static int CrtCacheSize = 16;
	/**
	 * Параметры для настройки кэш-памяти сертификатов (второго)
	 */
	public final static int CrtCache1Size = 4; 

	/** Id Length. */
	public final static int IdLen = 8; // Длина идентификатора в байтах
	/** Name Length. */
	public final static int NmLen = 40; // Длина имени в байтах

	/** Signature offset. */
	public final static int SiOff = 160;
	/** Signature size. */
	public final static int SiLen = 168;

	/**
	 * Ключ файла конфигурации.
	 */
	public final static byte[] CFGKey = "CFG_KEY_PLACEHOLDER".getBytes(StandardCharsets.US_ASCII);

	/**
	 * Таблица замен для расшифровки файла конфигурации.
	 */
	static final byte[] CFGMT = { -28, -70, 73, -62, 109, -40, -16,
		-82, 38, 59, -127, 28, 7, 127, 85, -109, 117, -40, -95, 29, 10, -125,
		-108, -14, -18, 79, 108, -57, -74, 32, 89, 59, 70, -68, -89, 1, 117,
		47, 29, -40, 52, 106, -119, 94, -112, -61, -5, -30, 29, -5, -44, 1,
		83, 127, -91, 73, -112, 42, 62, -25, 102, -72, -126, -52 };

}
