package ua.minevan;

import java.io.InputStream;
import java.util.Properties;

/**
 * Provider settings: PC/SC reader name, message language, card timeout and PIN-cache lifetime.
 * The stream, when given, is read as java.util.Properties with the keys ReaderName, Language,
 * Timeout (ms) and CertCount (PIN-cache lifetime in ms, negative = no expiry). A missing or
 * unreadable stream leaves the defaults; a non-empty readerName wins over the stream's. Nothing
 * here throws.
 */
final class InitFile {
	private String readerName = "";
	private String language = null;
	private long timeout = 500;
	private long certCount = -1;

	InitFile(String readerName, InputStream cfg) {
		Properties p = new Properties();
		try {
			if (cfg != null)
				p.load(cfg);
		} catch (Exception e) {}
		this.readerName = p.getProperty("ReaderName", this.readerName);
		// A null or empty argument keeps the stream's ReaderName, or "" when the stream has none.
		if (readerName != null && !readerName.isEmpty())
			this.readerName = readerName;
		setLanguage(p.getProperty("Language"));
		timeout = toLong(p.getProperty("Timeout"), timeout);
		certCount = toLong(p.getProperty("CertCount"), certCount);
	}

	private static long toLong(String s, long def) {
		try {
			// Surrounding spaces are trimmed. A missing key or text such as "5s" keeps the default
			// instead of throwing.
			return s == null ? def : Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	boolean hasLanguage() {
		return language != null;
	}

	String getLanguage() {
		return language;
	}

	void setLanguage(String lang) {
		// Whitespace-only text counts as unset, so hasLanguage then returns false.
		language = (lang == null || lang.trim().isEmpty()) ? null : lang.trim();
	}

	String getReaderName() {
		return readerName;
	}

	long getTimeout() {
		return timeout;
	}

	long getCertCount() {
		return certCount;
	}
}
