/*
 * Wraps an RSA private key held in a PKCS#11 session. The key is found by its modulus, taken from
 * an object handle, or generated with exponent 65537. Hashing uses SHA-1 and signing uses SHA-1
 * with RSA PKCS#1, each streamed: the first update initialises the operation and sets a flag, and
 * the matching get call clears it. decryptSessionKey decrypts the session key directly with the
 * private key. Clones open their own session and close it in cleanup.
 */
package ua.minevan.DsLib.PrivateKeys;

import java.io.UnsupportedEncodingException;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.PKCS11Exception;

import ua.minevan.DsLib.DsAlgorithmException;
import ua.minevan.DsLib.DsDataNotFoundException;
import ua.minevan.DsLib.DsException;
import ua.minevan.DsLib.PrivateKeys.PKCS11Utils.Pkcs11Session;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DdecException;
import ua.minevan.DsLib.Utils.DerEncoder;

/**
 * <code>PrivateKeyRsa</code> - класс для работы с приватным ключом RSA.
 *
 */
public class PrivateKeyRsa extends PrivateKey {
	protected PrivateKeyRsa() {
		digestInitialized = false;
		signInitialized = false;		
	}
	
	/**
	 * Reads the algorithm OID only to check that it is present; the result is discarded. The
	 * modulus is then read from the public key bits.
	 */
	public PrivateKeyRsa(Pkcs11Session psession, byte[] pubKeyInfo) throws DsDataNotFoundException,  PKCS11Exception{
		session = psession;
		byte[] pMod;
		try {
			Ddec.DerGetElementOid(pubKeyInfo, "SSD");
			pMod=Ddec.DerGetElementBuf(pubKeyInfo, "SsG=SI");
		}
		catch (DdecException df) {
			throw new DsDataNotFoundException();
		}
		// One leading zero byte, which DER adds to keep the integer positive, is dropped before
		// the lookup, so 00 C3 ... is searched as C3 .... A lone zero byte is kept.
		if (pMod.length>1 && pMod[0]==0) {
			byte[] b = new byte[pMod.length-1];
			System.arraycopy(pMod, 1, b, 0, b.length);
			pMod = b;
		}
		try {
		privKey = session.getPrivateKeyHandle( null, 
	        		PKCS11Constants.CKA_MODULUS, pMod );
			}
		catch (PKCS11Exception e) {
			// A matching public key leads to a PKCS11Exception instead of an object, as in the
			// DSTU class.
			if (e.getErrorCode()==0x00000082) // найден не приватный
			{
				session.getPublicKeyHandle( null, 
		        		PKCS11Constants.CKA_MODULUS, pMod );
				throw new PKCS11Exception(0x00000060); // неверный дескриптор ключа
			}
			else throw e;
		}
		digestInitialized = false;
		signInitialized = false;
	}
	/**
	 * If objHandle is already a private key, it is used as is; otherwise, the private key bound to
	 * that object is looked up.
	 */
	public PrivateKeyRsa(Pkcs11Session psession, final long objHandle) throws PKCS11Exception{
		session = psession;
		final CK_ATTRIBUTE[] ht= { new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS) };
		session.getAttributeValue(objHandle, ht);
		final long objClass = ht[0].getLong();
		if (objClass==PKCS11Constants.CKO_PRIVATE_KEY) privKey=objHandle;
		else privKey=session.getBindedObjectHandle(objHandle, PKCS11Constants.CKO_PRIVATE_KEY);
		digestInitialized = false;
		signInitialized = false;
	}
	
	/**
	 * nKeyLen is the modulus size in bits, and a null friendlyName gives the label "cl3keyr" plus
	 * at most 8 hex digits of the shifted nanoTime. The private template is private, sensitive and
	 * non-extractable, and allows signing, decryption and unwrapping; its flags are given as
	 * one-byte arrays.
	 */
	public PrivateKeyRsa(Pkcs11Session psession, boolean isToken,
			String friendlyName, int nKeyLen, byte[] specificParams)
			throws PKCS11Exception  {
		session = psession;
		String label=friendlyName;
		if (friendlyName==null) {
			label = (Long.toString(System.nanoTime()>>20,16));
			label=label.substring(Math.max(0, label.length()-8));
			label = "cl3keyr" + label;
		}
		long hPubl, hPriv; {
			CK_ATTRIBUTE[] publ = new CK_ATTRIBUTE[0], 
					priv = new CK_ATTRIBUTE[0];
			try {

				publ=new CK_ATTRIBUTE[] {
						new CK_ATTRIBUTE( PKCS11Constants.CKA_TOKEN, isToken ),
						new CK_ATTRIBUTE( PKCS11Constants.CKA_LABEL, label.getBytes("UTF8")
								), new CK_ATTRIBUTE( PKCS11Constants.CKA_MODULUS_BITS,
								nKeyLen ),
						new CK_ATTRIBUTE( PKCS11Constants.CKA_PUBLIC_EXPONENT,
								new byte[] { 0x01, 0x00, 0x01 } ), };
				priv = new CK_ATTRIBUTE[] {
						new CK_ATTRIBUTE( PKCS11Constants.CKA_TOKEN, isToken ),
						new CK_ATTRIBUTE( PKCS11Constants.CKA_LABEL, label.getBytes("UTF8")
								), new CK_ATTRIBUTE( PKCS11Constants.CKA_PRIVATE, new byte[] { 0x01 } ),
						new CK_ATTRIBUTE( PKCS11Constants.CKA_SENSITIVE, new byte[] { 0x01 } ),
						new CK_ATTRIBUTE( PKCS11Constants.CKA_EXTRACTABLE, new byte[] { 0x00 } ),
						new CK_ATTRIBUTE( PKCS11Constants.CKA_SIGN, new byte[] { 0x01 } ),
						new CK_ATTRIBUTE( PKCS11Constants.CKA_DECRYPT, new byte[] { 0x01 } ),
						new CK_ATTRIBUTE( PKCS11Constants.CKA_UNWRAP, new byte[] { 0x01 } ),
				};
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			long[] hh = session.generateKeyPair(PKCS11Constants.CKM_RSA_PKCS_KEY_PAIR_GEN, publ, priv);
			hPubl=hh[0]; hPriv=hh[1];
		}
		privKey = hPriv;
		{
			// Both keys get the last 8 bytes of the modulus as a shared CKA_ID.
			CK_ATTRIBUTE[] amod = { new CK_ATTRIBUTE(PKCS11Constants.CKA_MODULUS) };
			session.getAttributeValue(hPubl, amod);
			final byte[] mod = amod[0].getByteArray();
			final byte[] b = new byte[8];
			System.arraycopy(mod, mod.length-8, b, 0, 8 );
			final CK_ATTRIBUTE aid = new CK_ATTRIBUTE(PKCS11Constants.CKA_ID, b);
			session.setAttributeValue(hPriv, new CK_ATTRIBUTE[] {aid});
			session.setAttributeValue(hPubl, new CK_ATTRIBUTE[] {aid});
		}
		digestInitialized = false;
		signInitialized = false;
	}
	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
    @Override
    public PrivateKey clone() {
        // There are no parameters to copy; only the session and the handle are set.
        final PrivateKeyRsa pk =new PrivateKeyRsa();
        try {
			pk.session = session.newSession();
			pk.cloned = true;
		}
        catch (PKCS11Exception e) {
			e.printStackTrace();
		}
        pk.privKey = privKey;
        return pk;
    }

	/* (non-Javadoc)
	 * @see ua.minevan.DsLib.PrivateKeys.PrivateKey#cleanup()
	 */
	@Override
	public void cleanup(){
		if (cloned)
			try{
				session.close();
				session=null;
			}
			catch (PKCS11Exception e) {
			}
	}
	
	/**
	 * The modulus and exponent are read straight from the private key object, with no public key
	 * lookup. They are encoded as SEQUENCE { SEQUENCE { signature OID, NULL }, BIT STRING {
	 * SEQUENCE { modulus, exponent } } }.
	 */
	public byte[] getPublicKeyInfo() throws DsException {
		final CK_ATTRIBUTE[] modExp = {
				new CK_ATTRIBUTE(PKCS11Constants.CKA_MODULUS),
				new CK_ATTRIBUTE(PKCS11Constants.CKA_PUBLIC_EXPONENT) };
		try {
			session.getAttributeValue(privKey, modExp);
		} catch (PKCS11Exception e) {
			throw new DsException(0x70000003);
		}
		final byte[] mod = modExp[0].getByteArray();
		final byte[] exp = modExp[1].getByteArray();
		final DerEncoder e= new DerEncoder();
		e.SeqBegin();
		{
			e.SeqBegin();
			{
				e.addOid(getSignatureOid());
				e.addNull();
			}
			e.SeqEnd();
			e.BitstringBegin();
			{
				e.SeqBegin();
					e.addBigintMSB(mod);
					e.addBigintMSB(exp);
				e.SeqEnd();
			}
			e.BitstringEnd();
		}
		e.SeqEnd();
		return e.getEncoded();
	}
	public void deleteContainer() throws DsException {
		long hPub=0, hCrt=0;
		try {
			hPub = session.getBindedObjectHandle(privKey,
					PKCS11Constants.CKO_PUBLIC_KEY);
		} catch (PKCS11Exception f) {
		}
		try {
			hCrt = session.getBindedObjectHandle(privKey,
				PKCS11Constants.CKO_CERTIFICATE);
		} catch (PKCS11Exception f) {
		}
		try {
			session.destroyObject(privKey);
			if (hPub!=0) session.destroyObject(hPub);
			if (hCrt!=0) session.destroyObject(hCrt);
		} catch (PKCS11Exception e) {
			throw new DsException(0x70000003);
		}
		privKey=0;
	}
	/**
	 * These are the fixed OIDs for SHA-1, rsaEncryption and sha1WithRSAEncryption.
	 */
	public String getDigestOid() {
		return "1.3.14.3.2.26";
	}
	public String getSignatureOid() {
		return "1.2.840.113549.1.1.1";
	}
	public String getHashWithSignOid() {
		return "1.2.840.113549.1.1.5";
	}
	//Обновление хеширования.
	public void digestUpdate(byte[] data) throws DsException
	{
		try {
			if (!digestInitialized) {
				// The first update starts a SHA-1 digest, and later calls only feed data until
				// digestGet.
				session.digestInit(
						PKCS11Constants.CKM_SHA_1, null);
				digestInitialized = true;				
			}
			session.digestUpdate(data);
		} catch (PKCS11Exception e) {
			throw new DsException(0x70000003);
		}
		}
	// Получить значение хеша
	public byte[] digestGet() throws DsException{
		// The flag is cleared before finalising, so a failed digestFinal still lets the next
		// digestUpdate initialise again.
		digestInitialized = false;
		try {
			return session.digestFinal();
		} catch (PKCS11Exception e) {
			throw new DsException(0x70000003);
		}
	}
	//Обновление электронной цифровой подписи.
	public void signatureUpdate(byte[] data)
			throws DsException{
		try {
			if (!signInitialized) {
				// The mechanism hashes with SHA-1 and signs with PKCS#1 padding, so callers pass
				// raw data.
				session.signInit(PKCS11Constants.CKM_SHA1_RSA_PKCS, privKey);
				signInitialized = true;
			}
			session.signUpdate(data);
		} catch (PKCS11Exception e) {
			throw new DsException(0x70000003);
		}
	}
	//Получить электронную цифровую подись.
	public byte[] signatureGet() throws DsException{
		// The flag is cleared before signFinal for the same reason as in digestGet.
		signInitialized = false;
		try {
			return session.signFinal();
		} catch (PKCS11Exception e) {
			throw new DsException(0x70000003);
		}
	}
	/**
	 * Only the rsaEncryption OID is accepted; algParams, pubDataOid, pubData and sharedData are
	 * ignored. encryptedKey is decrypted with PKCS#1 padding, and the plaintext key is returned.
	 */
	public byte[] decryptSessionKey(String algOid,
			byte[] algParams, byte[] encryptedKey, String pubDataOid,
			byte[] pubData, byte[] sharedData) throws DsException{
		long mtype = 0; {
			if (algOid.equals("1.2.840.113549.1.1.1")) mtype=PKCS11Constants.CKM_RSA_PKCS; // RSA
		}
		if (mtype==0) throw new DsAlgorithmException();
		try {
			session.decryptInit(mtype, privKey, null);
		return session.decrypt(encryptedKey);
		} catch (PKCS11Exception e) {
			throw new DsException(0x70000003);
		}
	}
	
	// вспомогательные
	public long getHandle() {
		// Other code can pass this raw session handle to PKCS#11 calls; it is 0 after
		// deleteContainer.
		return privKey;
	}
	protected Pkcs11Session session;
	protected long privKey;
	protected boolean digestInitialized;
	protected boolean signInitialized;
	private boolean cloned = false;
	
}
