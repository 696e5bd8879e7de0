/*
 * Registers this package's classes as JCA provider entries, mapping algorithm names, OID aliases
 * and attributes to class names. The classes cover DSTU 4145 signatures, key pairs, key factory
 * and key agreements, the GOST 34.311 digest, the GOST 28147 cipher, key generator and MAC, a
 * secure random and a hardware key store. Each public constructor first runs the no-argument one,
 * which fills the entries and sets a default InitFile. The reader-name and stream constructors
 * then replace that InitFile with one built from their argument. The InitFile sits in a static
 * field, so every provider instance and getLocale read whichever one was built last.
 */
package ua.minevan;

import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.util.Locale;

/**
 * This is the provider class that must be specified when you initialise it explicitly.<p>
 * Пример использования (EXAMPLE):
 * <pre>
 * Security.addProvider(new AvtorJcaProv());
 * </pre>
 */
public final class AvtorJcaProv extends Provider {
	/**
	 * Shared by all instances; each constructor overwrites it, and getLocale creates one on demand
	 * if it is still null.
	 */
	static InitFile initF = null;
	private static final long serialVersionUID = 7965429092411149810L;

	/**
	 * Creates the provider and passes the given PC/SC reader name to InitFile.
	 * The reader name can be an empty string.<br>
	 * Пример использования (EXAMPLE):
	 * <pre>
	 * Security.addProvider(new AvtorJcaProv("name_of_your_PC/SC_reader"));
	 * </pre>
	 * @param csl_ident - PC/SC reader name or simply empty string("")
	 */
	
	public AvtorJcaProv(String csl_ident) {
		this();
		// Replaces the InitFile that this() has just built with one that carries the reader name;
		// an empty string is passed through as is.
		initF = new InitFile(csl_ident, null);
	}
	
	/**
	 * This is constructor of provider that takes special InputStream as parameter.<br> 
	 * The InitFile is initialized from this InputStream. <br>
	 * @param in - stream with configuration for InitFile, must not be null
	 */ 
    public AvtorJcaProv(InputStream in) {
        // this() runs before the null check below, so the entries and a default InitFile already
        // exist when a null stream is rejected.
        this();        
        initF = new InitFile("", (InputStream) requireNonNull(in));
    }

    /**
     * Throws NullPointerException for null, otherwise returns its argument unchanged so the check
     * can sit inline in an argument list.
     */
    private static Object requireNonNull(Object obj) {
        if (obj == null)
            throw new NullPointerException();
        return obj;
    }
	
	static String TmpDefReader = "";
	static String TmpDefPin = "";
	static boolean SilentMode = false;
	
    /**
     * Construct a new <code>AvtorJcaProv</code> object.
     */
    public AvtorJcaProv() {
        // Provider name, version number 1.18 and info string, as returned by getName, getVersion
        // and getInfo.
        super("AvtorJcaProv", 1.18, "AvtorJcaProv Provider (DSTU 4145, GOST 28147, GOST 34.311)");
        final Provider provider = this;
        initF = new InitFile(null, null);
        try {
        	// Runs the puts with this code's own permissions, so under a security manager the
        	// caller needs no permission to change provider properties; an exception from the
        	// block is caught and ignored, leaving whatever entries were put before it.
        	AccessController.doPrivileged (
        	new PrivilegedAction<Object> () {
				@Override
				public Object run() {
		                // Keys follow the JCA forms Type.Algorithm for an implementing class,
		                // Alg.Alias.Type.Alias for another name of an algorithm, and
		                // "Type.Algorithm Attribute" for an attribute; class names are loaded by
		                // reflection, and $ names a nested class.
		                provider.put("Signature.GOST34311withDSTU4145", "ua.minevan.DSTU4145Signature$G34311withDSTU");
		                provider.put("Alg.Alias.Signature.DSTU4145", "GOST34311withDSTU4145");
		                // Each OID alias is given with and without the OID. prefix, so a lookup by
		                // either spelling reaches the same signature.
		                provider.put("Alg.Alias.Signature.1.2.804.2.1.1.1.1.3.1.1", "GOST34311withDSTU4145");
		                provider.put("Alg.Alias.Signature.OID.1.2.804.2.1.1.1.1.3.1.1", "GOST34311withDSTU4145");
		                provider.put("Alg.Alias.Signature.DSTU4145withGOST34311", "GOST34311withDSTU4145");
		                // Both orders of the digest and signature OIDs joined by "with" resolve to
		                // this one signature.
		                provider.put("Alg.Alias.Signature.1.2.804.2.1.1.1.1.3.1.1with1.2.804.2.1.1.1.1.2.1", "GOST34311withDSTU4145");
		                provider.put("Alg.Alias.Signature.1.2.804.2.1.1.1.1.2.1with1.2.804.2.1.1.1.1.3.1.1", "GOST34311withDSTU4145");
		                provider.put("Signature.NONEwithDSTU4145", "ua.minevan.DSTU4145Signature$NONEwithDSTU");
		                provider.put("Alg.Alias.Signature.NONEwith1.2.804.2.1.1.1.1.3.1.1", "NONEwithDSTU4145");
		                provider.put("MessageDigest.GOST34311", "ua.minevan.GOST34311MessageDigest");
		                provider.put("Alg.Alias.MessageDigest.1.2.804.2.1.1.1.1.2.1", "GOST34311");
		                provider.put("Alg.Alias.MessageDigest.OID.1.2.804.2.1.1.1.1.2.1", "GOST34311");
		                provider.put("AlgorithmParameterSpec.GOST34311", "ua.minevan.GOST34311AlgorithmParameterSpec");
		                provider.put("AlgorithmParameters.GOST34311", "ua.minevan.GOST34311AlgorithmParameters");

		                provider.put("SecureRandom.DSTU4145A", "ua.minevan.DSTU4145ASecureRandom");
		                
		                provider.put("KeyPairGenerator.DSTU4145", "ua.minevan.DSTU4145KeyPairGenerator");
		                provider.put("Alg.Alias.KeyPairGenerator.1.2.804.2.1.1.1.1.3.1.1", "DSTU4145");
		                provider.put("Alg.Alias.KeyPairGenerator.OID.1.2.804.2.1.1.1.1.3.1.1", "DSTU4145");
		                provider.put("KeyPairGenerator.DSTU4145 KeySize", "191");

		                // хардварные ключи
	                	provider.put("KeyPairGenerator.DSTU4145_HW", "ua.minevan.DSTU4145_HWKeyPairGenerator");
		                // Provider.put replaces an existing value, so these two aliases, set a few
		                // lines above to DSTU4145, now resolve to DSTU4145_HW.
		                provider.put("Alg.Alias.KeyPairGenerator.1.2.804.2.1.1.1.1.3.1.1", "DSTU4145_HW");
		                provider.put("Alg.Alias.KeyPairGenerator.OID.1.2.804.2.1.1.1.1.3.1.1", "DSTU4145_HW");
		                provider.put("KeyPairGenerator.DSTU4145_HW KeySize", "191");
		                
		                provider.put("AlgorithmParameterSpec.DSTU4145", "ua.minevan.DSTU4145AlgorithmParameterSpec");
		                provider.put("AlgorithmParameters.DSTU4145", "ua.minevan.DSTU4145AlgorithmParameters");
		                provider.put("AlgorithmParameterSpec.DSTU4145_HW", "ua.minevan.DSTU4145_HWAlgorithmParameterSpec");
		                provider.put("AlgorithmParameters.DSTU4145_HW", "ua.minevan.DSTU4145_HWAlgorithmParameters");

		                provider.put("Cipher.GOST28147", "ua.minevan.GOST28147Cipher");
		                // JCA matches the mode and padding parts of a transformation such as
		                // "GOST28147/CFB/NoPadding" against these pipe-separated lists before it
		                // creates the cipher.
		                provider.put("Cipher.GOST28147 SupportedModes", "ECB|CFB|CNT|AVWRAP|GOSTWRAP");
		                provider.put("Cipher.GOST28147 SupportedPaddings", "NOPADDING|PKCS5PADDING|ISO10126PADDING");
		                provider.put("Cipher.GOST28147 SupportedKeyFormats", "RAW");
		                
		                provider.put("AlgorithmParameterSpec.GOST28147", "ua.minevan.GOST28147AlgorithmParameterSpec");
		                provider.put("AlgorithmParameters.GOST28147", "ua.minevan.GOST28147AlgorithmParameters");

		                provider.put("SecretKeyFactory.GOST28147", "ua.minevan.GOST28147KeyFactory");

		                provider.put("KeyGenerator.GOST28147", "ua.minevan.GOST28147KeyGenerator");
		                
		                provider.put("KeyFactory.DSTU4145", "ua.minevan.DSTU4145KeyFactory");
		                provider.put("Alg.Alias.KeyFactory.OID.1.2.804.2.1.1.1.1.3.1.1", "DSTU4145");
		                provider.put("Alg.Alias.KeyFactory.1.2.804.2.1.1.1.1.3.1.1", "DSTU4145");
		                
		                provider.put("KeyAgreement.ECDHCFT", "ua.minevan.ECDHCFTKeyAgreement");
		                // Lets JCA choose this provider for a KeyAgreement only when the given key
		                // is an instance of one of these two classes.
		                provider.put("KeyAgreement.ECDHCFT SupportedKeyClasses", "ua.minevan.DSTU4145PrivateKey|ua.minevan.DSTU4145PublicKey");
		                provider.put("Alg.Alias.KeyAgreement.OID.1.2.804.2.1.1.1.1.3.4", "ECDHCFT");
		                provider.put("Alg.Alias.KeyAgreement.1.2.804.2.1.1.1.1.3.4", "ECDHCFT");

		                provider.put("KeyAgreement.ECDHSTD", "ua.minevan.ECDHSTDKeyAgreement");
		                provider.put("KeyAgreement.ECDHSTD SupportedKeyClasses", "ua.minevan.DSTU4145PrivateKey|ua.minevan.DSTU4145PublicKey");
		                provider.put("Alg.Alias.KeyAgreement.OID.1.2.804.2.1.1.1.1.3.5", "ECDHSTD");
		                provider.put("Alg.Alias.KeyAgreement.1.2.804.2.1.1.1.1.3.5", "ECDHSTD");

		                provider.put("KeyAgreement.AVTORDH", "ua.minevan.ECDHAVTKeyAgreement");
		                provider.put("KeyAgreement.AVTORDH SupportedKeyClasses", "ua.minevan.DSTU4145PrivateKey|ua.minevan.DSTU4145PublicKey");
		                provider.put("Alg.Alias.KeyAgreement.OID.1.2.804.2.1.1.1.1.3.1.1", "AVTORDH");
		                provider.put("Alg.Alias.KeyAgreement.1.2.804.2.1.1.1.1.3.1.1", "AVTORDH");
		                
		                provider.put("KeySpec.DSTU4145PrivateKeySpec", "ua.minevan.DSTU4145PrivateKeySpec");
		                provider.put("Alg.Alias.KeySpec.OID.1.2.804.2.1.1.1.1.3.1.1", "DSTU4145PrivateKeySpec");
		                provider.put("Alg.Alias.KeySpec.1.2.804.2.1.1.1.1.3.1.1", "DSTU4145PrivateKeySpec");

		                provider.put("KeySpec.DSTU4145PublicKeySpec", "ua.minevan.DSTU4145PublicKeySpec");
		                // The same two alias keys were set just above for DSTU4145PrivateKeySpec;
		                // these puts replace them, so both spellings end at DSTU4145PublicKeySpec.
		                provider.put("Alg.Alias.KeySpec.OID.1.2.804.2.1.1.1.1.3.1.1", "DSTU4145PublicKeySpec");
		                provider.put("Alg.Alias.KeySpec.1.2.804.2.1.1.1.1.3.1.1", "DSTU4145PublicKeySpec");

		                // The key store type AvtorStore, as passed to KeyStore.getInstance, is
		                // served by KeyStore_HW.
		                provider.put("KeyStore.AvtorStore","ua.minevan.KeyStore_HW");

		                provider.put("MAC.GOST28147", "ua.minevan.GOST28147MAC");

		                return null;
				}
        	});
        } catch (Exception e) {}
    }
    
	/**
	 * Returns the language from the shared InitFile when one is configured, else the JVM default;
	 * any exception, including one from building the InitFile, also falls back to the default
	 * locale.
	 */
	static Locale getLocale() {
		try {
			if (initF == null) 
				initF = new InitFile(null, null);
			if (initF.hasLanguage()) 
				return new Locale(initF.getLanguage());
			return Locale.getDefault();
		} catch (Exception e) {return Locale.getDefault();}
	}
    
}
