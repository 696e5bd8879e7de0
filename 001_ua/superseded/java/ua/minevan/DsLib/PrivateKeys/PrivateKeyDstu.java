/*
 * Wraps a DSTU 4145 private key that lives as an object in a PKCS#11 session. The key is found by
 * its public point, taken from an existing object handle, or freshly generated. Each public
 * constructor ends with refreshParams, which keeps an optional S-box in derSBox for later hashing.
 * Hashing and signing are streamed: the first update call initialises the session operation and
 * sets a flag, and the matching get call clears it before finalising. decryptSessionKey runs key
 * agreement against the peer's point to get a key-encryption key, unwraps the session key with it
 * and returns the key's raw value.
 */
package ua.minevan.DsLib.PrivateKeys;

import java.io.UnsupportedEncodingException;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_ECDH1_DERIVE_PARAMS;
import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.PKCS11Exception;

import ua.minevan.DsLib.DsAlgorithmException;
import ua.minevan.DsLib.DsDataNotFoundException;
import ua.minevan.DsLib.DsException;
import ua.minevan.DsLib.DsInvalidParamException;
import ua.minevan.DsLib.PrivateKeys.PKCS11Utils.Pkcs11Session;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DdecException;
import ua.minevan.DsLib.Utils.DerEncoder;

/**
 * <code>PrivateKeyDstu</code> - класс для работы с приватным ключом ДСТУ 4145.
 *
 */
public class PrivateKeyDstu extends PrivateKey {
	/**
	 * Mechanism and key-type codes passed to the session for key generation, hashing, signing, key
	 * agreement and unwrapping.
	 */
	final long CKM_DSTU4145_KEY_PAIR_GEN = 0x80420042L;
	final long CKM_GOST34311 = 0x80420021L;
	final long CKM_GOST34311_DSTU4145 = 0x80420032L;
	final long CKM_DSTUDH_COFACTOR_DERIVE = 0x80420044L;
	final long CKM_DSTUDH_DERIVE = 0x80420043L;
	final long CKK_GOST28147 = 0x80420111L;
	final long CKM_GOST28147_WRAP = 0x80420016L;
	 /**
	  * Reverses len bytes of Buf in place from Ofs through a temporary copy, and leaves the bytes
	  * outside that range untouched. For example, 04 03 AA BB CC with Ofs 2 and len 3 becomes 04
	  * 03 CC BB AA.
	  */
	 static void byteReverse(final byte[] Buf, final int Ofs, final int len)
	    {
	        final byte[] b = new byte[len];
	        for (int i = 0; i < len; i++) b[len-i-1] = Buf[Ofs + i];
	        System.arraycopy(b, 0, Buf, Ofs, len);
	    }
	/**
	 * Used only by clone, which fills in session, privKey and derSBox itself.
	 */
	protected PrivateKeyDstu() {
		digestInitialized = false;
		signInitialized = false;		
	}
	/**
	 * Finds the private key whose public point matches the one in a DER SubjectPublicKeyInfo; if
	 * either path can't be read, it throws DsDataNotFoundException.
	 */
	public PrivateKeyDstu(Pkcs11Session psession, byte[] pubKeyInfo) throws DsException,  PKCS11Exception{
		session = psession;
		// берём ключ
		byte[] pk=null;
		try{
		 // The point is kept with its tag and length bytes, because the check below reads pk[0]
		 // and pk[1].
		 pk = Ddec.DerGetElementForward(pubKeyInfo, "SsG");
		}
		catch (DdecException dme) {
			throw new DsDataNotFoundException();
		}
		// длина ключа дсту не более 64
		if (pk[0]!=4 || pk[1]> 64) throw new DsException(0x70000004);
		final String algOid;
		try{
			algOid = Ddec.DerGetElementOid(pubKeyInfo, "SSD");
			}
		catch (DdecException dme) {
			throw new DsDataNotFoundException();
		}
		// For this algorithm OID, the point bytes after the two-byte header are reversed before
		// the lookup; for any other OID, the point is searched as given.
		if (algOid.equals("1.2.804.2.1.1.1.1.3.1.1.1.1")) byteReverse(pk, 2, pk.length-2);
		try {
		privKey = session.getPrivateKeyHandle( null, 
	        		0x00000181L, pk );
			}
		catch (PKCS11Exception e) {
			if (e.getErrorCode()==0x00000082) // найден не приватный
			{
				// When the match is a public key, that handle is looked up and discarded, and a
				// PKCS11Exception is thrown instead of building an object.
				session.getPublicKeyHandle( null, 
		        		0x00000181L, pk );
				throw new PKCS11Exception(0x00000060); // неверный дескриптор ключа
			}
			else throw e;
		}
		// refreshParams reads from privKey, so it must run after the lookup has set it.
		refreshParams();
		digestInitialized = false;
		signInitialized = false;
	}
	/**
	 * If objHandle is already a private key, it is used directly; for any other class, the private
	 * key bound to that object is looked up instead.
	 */
	public PrivateKeyDstu(Pkcs11Session psession, final long objHandle) throws PKCS11Exception, DsException{
		session = psession;
		final CK_ATTRIBUTE[] ht= { new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS) };
		session.getAttributeValue(objHandle, ht);
		final long objClass = ht[0].getLong();
		if (objClass==PKCS11Constants.CKO_PRIVATE_KEY) privKey=objHandle;
		else privKey=session.getBindedObjectHandle(objHandle, PKCS11Constants.CKO_PRIVATE_KEY);
		refreshParams();
		digestInitialized = false;
		signInitialized = false;
	}
	
	/**
	 * Generates a new key pair. When friendlyName is null, the label is "cl3keyd" plus at most the
	 * last 8 hex digits of System.nanoTime() shifted right by 20.
	 */
	public PrivateKeyDstu(Pkcs11Session psession, boolean isToken, String friendlyName, int nKeyLen, byte[] specificParams)
			throws DsException,  PKCS11Exception  {
		session = psession;
		String label=friendlyName;
		if (friendlyName==null) {
			label = (Long.toString(System.nanoTime()>>20,16));
			label=label.substring(Math.max(0, label.length()-8));
			label = "cl3keyd" + label;
		}
		// The key length is matched against stdPbTab, and its index, not the length, goes into the
		// last byte of params1; nKeyLen 257 gives index 6. nKeyLen 0 keeps the default last byte
		// 6.
		final int[] stdPbTab = { 163, 167, 173, 179, 191, 233, 257, 307, 367, 431 }; 
		final byte[] params1={ 0x30, 0x0F, 0x06, 0x0D, 0x2A, (byte)0x86, 0x24, 0x02, 0x01, 0x01, 0x01,
				0x01, 0x03, 0x01, 0x01, 0x02, 0x06 };
		if (specificParams==null) {
			if (nKeyLen!=0) {
				int id = -1;
				for (int i=0; i<10; i++)
					if (stdPbTab[i]==nKeyLen) {
						id=i;
					}	
				// A non-zero length missing from the table is rejected.
				if (id<0) throw new DsInvalidParamException();
				params1[params1.length-1]=(byte)id;
			}
			specificParams=params1;
		}

		long hPubl, hPriv; {
			CK_ATTRIBUTE[] publ = new CK_ATTRIBUTE[0], 
					priv = new CK_ATTRIBUTE[0];
			// The private template adds private, sensitive and non-extractable flags and allows
			// signing and key derivation; both templates carry the same label and EC parameters.
			try {
			publ=new CK_ATTRIBUTE[] {
	        new CK_ATTRIBUTE( PKCS11Constants.CKA_TOKEN, isToken ),
	        new CK_ATTRIBUTE( PKCS11Constants.CKA_LABEL,
	                label.getBytes("UTF8") ),
	        new CK_ATTRIBUTE( PKCS11Constants.CKA_EC_PARAMS,
	                specificParams)
	        };
			priv = new CK_ATTRIBUTE[] {
	        new CK_ATTRIBUTE( PKCS11Constants.CKA_TOKEN, isToken ),
	        new CK_ATTRIBUTE( PKCS11Constants.CKA_LABEL,
	                label.getBytes("UTF8") ),
	        new CK_ATTRIBUTE( PKCS11Constants.CKA_PRIVATE, true ),
	        new CK_ATTRIBUTE( PKCS11Constants.CKA_SENSITIVE, true ),
	        new CK_ATTRIBUTE( PKCS11Constants.CKA_EXTRACTABLE, false ),
	        new CK_ATTRIBUTE( PKCS11Constants.CKA_SIGN, true ),
	        new CK_ATTRIBUTE( PKCS11Constants.CKA_DERIVE, true )
	        };
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
			// generateKeyPair returns the public handle first and the private handle second.
			long[] hh = session.generateKeyPair(CKM_DSTU4145_KEY_PAIR_GEN, publ, priv);
			hPubl=hh[0]; hPriv=hh[1];
		}
		privKey = hPriv;
		{
		// Both keys get the same CKA_ID: bytes 2 to 9 of the public point, which skips its
		// two-byte header. The point must therefore be at least 10 bytes long.
		CK_ATTRIBUTE[] aecp = { new CK_ATTRIBUTE(PKCS11Constants.CKA_EC_POINT) };
		session.getAttributeValue(hPubl, aecp);
		final byte[] keyQ = new byte[8];
		System.arraycopy(aecp[0].getByteArray(), 2, keyQ, 0, 8);
		final CK_ATTRIBUTE aid = new CK_ATTRIBUTE(PKCS11Constants.CKA_ID, keyQ);
		session.setAttributeValue(hPriv, new CK_ATTRIBUTE[] {aid});
		session.setAttributeValue(hPubl, new CK_ATTRIBUTE[] {aid});
		}
		refreshParams();
		digestInitialized = false;
		signInitialized = false;
	}
	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
    @Override
    public PrivateKey clone() {
        // The clone opens its own session and sets cloned, so its cleanup closes only that
        // session. The key handle is shared and the S-box array is copied. If newSession fails,
        // the clone is returned with no session.
        final PrivateKeyDstu pk =new PrivateKeyDstu();
        try {
			pk.session = session.newSession();
			pk.cloned = true;
		} catch (PKCS11Exception e) {
			e.printStackTrace();
		}
        pk.privKey=privKey;
        pk.derSBox = derSBox.clone();
        return pk;
    }

	/* (non-Javadoc)
	 * @see ua.minevan.DsLib.PrivateKeys.PrivateKey#cleanup()
	 */
	@Override
	public void cleanup(){
		// Only a clone closes its session; the session an original was constructed with is left
		// open.
		if (cloned)
			try{
				session.close();
				session=null;
			}
			catch (PKCS11Exception e) {
			}
	}
	
	/**
	 * Encodes SEQUENCE { SEQUENCE { signature OID, EC parameters as stored }, BIT STRING { EC
	 * point } } from the public key bound to privKey. Any lookup or read failure becomes
	 * DsException 0x70000003.
	 */
	public byte[] getPublicKeyInfo() throws DsException {
        long pubKey;
		try {
			pubKey = session.getBindedObjectHandle(privKey, PKCS11Constants.CKO_PUBLIC_KEY);
		} catch (PKCS11Exception e) {
			throw new DsException(0x70000003);
		}
		final CK_ATTRIBUTE[] ptpm = {
				new CK_ATTRIBUTE(PKCS11Constants.CKA_EC_POINT),
				new CK_ATTRIBUTE(PKCS11Constants.CKA_EC_PARAMS) };
		try {
			session.getAttributeValue(pubKey, ptpm);
		} catch (PKCS11Exception e) {
			throw new DsException(0x70000003);
		}
		final byte[] pt = ptpm[0].getByteArray();
		final byte[] pm = ptpm[1].getByteArray();
		final DerEncoder e= new DerEncoder();
		e.SeqBegin();
		{
			e.SeqBegin();
			e.addOid(getSignatureOid());
			e.addObject(pm);
			e.SeqEnd();
			e.BitstringBegin();
			{
				e.addObject(pt);
			}
			e.BitstringEnd();
		}
		e.SeqEnd();
		return e.getEncoded();
	}
	/**
	 * The bound public key and certificate are looked up first, and a missing one keeps handle 0
	 * and is skipped. The objects are then destroyed in the order private, public, certificate, so
	 * a failure partway leaves the earlier ones already gone.
	 */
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
	public String getDigestOid() {
		return "1.2.804.2.1.1.1.1.2.1";
	}
	public byte[] getDigestParams() {
		return null;
	}
	/**
	 * The signature OID is the same as the hash-with-sign OID, and neither has parameters.
	 */
	public String getSignatureOid() {
		return getHashWithSignOid();
	}
	public byte[] getSignatureParams() {
		return null;
	}
	public String getHashWithSignOid() {
		return "1.2.804.2.1.1.1.1.3.1.1";
	}
	public byte[] getHashWithSignParams() {
		return null;
	}
	//Обновление хеширования.
	public void digestUpdate(byte[] data) throws DsException
	{
		try {
			// The hash is initialised with the S-box that refreshParams found, or with null
			// parameters when derSBox is empty.
			if (!digestInitialized) {
				if (derSBox.length!=0)
					session.digestInit(
						CKM_GOST34311, derSBox);
				else
					session.digestInit(
							CKM_GOST34311, null);
				digestInitialized = true;				
			}
			session.digestUpdate(data);
		} catch (PKCS11Exception e) {
			throw new DsException(0x70000003);
		}
		}
	// Получить значение хеша
	public byte[] digestGet() throws DsException{
		// The flag is cleared before finalising, so the next digestUpdate initialises again even
		// if digestFinal throws.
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
				// The combined hash-and-sign mechanism means callers feed raw data, not a digest.
				session.signInit(CKM_GOST34311_DSTU4145, privKey);
				signInitialized = true;
			}
			session.signUpdate(data);
		} catch (PKCS11Exception e) {
			throw new DsException(0x70000003);
		}
	}
	//Получить электронную цифровую подись.
	public byte[] signatureGet() throws DsException{
		signInitialized = false;
		try {
			byte[] sg = session.signFinal();
			return sg;
		} catch (PKCS11Exception e) {
			throw new DsException(0x70000003);
		}
	}
	
	// Подпись, обёрнутая в OCTET STRING
	public byte[] signatureGetAsRequest() throws DsException{
		// Wraps the signature as a DER OCTET STRING. Below 128 bytes it uses the short length
		// form, so 64 bytes gives 04 40 and then the signature. Otherwise it writes 81 and one
		// length byte, so 130 bytes gives 04 81 82.
		byte[] sg = signatureGet();
		if (sg.length<128) {
			byte b[] = new byte[sg.length+2];
			System.arraycopy(sg, 0, b, 2, sg.length);
			sg= b;
			sg[0] = 4;
			sg[1] = (byte)(sg.length-2);
		}
		else {
			byte b[] = new byte[sg.length+3];
			System.arraycopy(sg, 0, b, 3, sg.length);
			sg= b;
			sg[0] = 4;
			sg[1] = (byte)0x81;
			sg[2] = (byte)(sg.length-3);			
		}
		return sg;
	}
	public byte[] decryptSessionKey(String algOid,
			byte[] algParams, byte[] encryptedKey, String pubDataOid,
			byte[] pubData, byte[] sharedData) throws DsException{
		// The algorithm OID selects either cofactor or plain key agreement; any other OID throws
		// DsAlgorithmException.
		long mtype = 0; {
			if (algOid.equals("1.2.804.2.1.1.1.1.3.4")) mtype=CKM_DSTUDH_COFACTOR_DERIVE;
			if (algOid.equals("1.2.804.2.1.1.1.1.3.5")) mtype=CKM_DSTUDH_DERIVE;
		}
		if (mtype==0) throw new DsAlgorithmException();
		// The peer point may be at most 68 bytes with a length byte of at most 64. It is copied
		// before the optional reversal, so the caller's array is not changed.
		if (pubData.length>68 || pubData[1]>64) throw new DsAlgorithmException();
		byte[] pk=pubData.clone();
		if (pubDataOid.equals("1.2.804.2.1.1.1.1.3.1.1.1.1")) byteReverse(pk, 2, pk.length-2);
		// The parameters carry 0 as the first argument, sharedData as the shared input and the
		// possibly reversed peer point.
		final CK_ECDH1_DERIVE_PARAMS rdpm = new CK_ECDH1_DERIVE_PARAMS (0L, sharedData, pk);
		try{
			final CK_MECHANISM rAgreeMech = new CK_MECHANISM(mtype, rdpm);
			// The agreed key is a GOST 28147 key-encryption key that unwraps encryptedKey. Both
			// handles are destroyed once the session key's value has been read.
			long kek = session.deriveKey(rAgreeMech, privKey, CKK_GOST28147);
			long sessKey = session.unwrapKey(CKM_GOST28147_WRAP, kek, encryptedKey, 
				CKK_GOST28147, true);
			CK_ATTRIBUTE[] aval = { new CK_ATTRIBUTE(PKCS11Constants.CKA_VALUE) };
			session.getAttributeValue(sessKey, aval);
			session.destroyObject(kek);
			session.destroyObject(sessKey);
			return aval[0].getByteArray();
		} catch (PKCS11Exception e) {
			throw new DsException(0x70000003);
		}	
	}
	
	// вспомогательные
	public long getHandle() {
		return privKey;
	}
	protected void refreshParams() throws DsException{
		// derSBox is reset first, so a key without an S-box never keeps an older one. If the
		// element is absent, it stays empty, which digestUpdate treats as no hash parameters.
		derSBox=new byte[0];
		final CK_ATTRIBUTE[] pms= { new CK_ATTRIBUTE(PKCS11Constants.CKA_EC_PARAMS) };
		try {
			session.getAttributeValue(privKey, pms);
		} catch (PKCS11Exception e) {
			throw new DsException(0x70000003);
		}
		final byte[] dstuParams = pms[0].getByteArray();
		byte[] sbox = null;
		try { sbox = Ddec.DerGetElementBuf( dstuParams, "Sxq"); } catch (DdecException de) {}
		if (sbox!=null) derSBox = sbox;
	}
	
	/**
	 * An empty derSBox means no S-box, and cloned is true only on objects made by clone.
	 */
	protected byte derSBox[] = new byte[0];
	protected Pkcs11Session session;
	protected long privKey;
	protected boolean digestInitialized;
	protected boolean signInitialized;
	private boolean cloned = false;
}
