/*
 * Builds and reads a CMS enveloped-data structure, in two modes. In attached mode, update()
 * buffers plaintext and getEncoded() wraps one content key for every recipient and encrypts the
 * buffer into the output. In detached mode, getEncoded() emits only the header and keeps the
 * encryptor, which newContentEncryptor() hands out once. The DER constructor parses recipients,
 * algorithm and optional ciphertext, after which decrypt() or newContentDecryptor() recover the
 * content. hasEncoded blocks edits once the object has been encoded or parsed.
 */
package ua.minevan.DsLib;

import java.util.ArrayList;
import java.util.Arrays;

import ua.minevan.DsLib.Algorithms.ContentEncryptionAlg;
import ua.minevan.DsLib.Algorithms.CryptoAlgorithmFactory;
import ua.minevan.DsLib.Algorithms.KeyWrapAlg;
import ua.minevan.DsLib.PrivateKeys.PrivateKey;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DdecException;
import ua.minevan.DsLib.Utils.DerEncoder;
import ua.minevan.DsLib.Utils.Pointer;

public class CmsEnveloped {

	/**
	 * Pairs a recipient with the scheme number later passed to getWrapAlg in getEncoded.
	 */
	class CmsRecipientInfo {
		public RecipientInfo info;
		public int encSchema;
	}

	final String OID_ENVELOPED_DATA = "1.2.840.113549.1.7.3";

	/**
	 * Holds plaintext while building and ciphertext after encoding or parsing; its length may
	 * exceed the valid bytes.
	 */
	byte[] content = new byte[0];
	/**
	 * Valid ciphertext length in content, set from the parsed element or from encryptFinal.
	 */
	int contentEncryptedSize = 0;
	/**
	 * Valid plaintext length in content; the array itself carries 16 extra bytes.
	 */
	int contentPlaintextSize = 0;
	String contentTypeOid;
	String contentEncAlgOid;
	byte[] contentEncAlgParams;
	/**
	 * Set only by a detached getEncoded and cleared when newContentEncryptor hands it out.
	 */
	ContentEncryptionAlg encryptionAlg;
	boolean attachedData;
	ArrayList<CmsRecipientInfo> recipients = new ArrayList<CmsRecipientInfo>();
	ArrayList<byte[]> unprotectedAttrs = new ArrayList<byte[]>();
	/**
	 * True after parsing or encoding, which blocks addRecipient and update.
	 */
	boolean hasEncoded = false;

	public CmsEnveloped(boolean attached) {
		contentTypeOid = "1.2.840.113549.1.7.1";
		attachedData = attached;
		contentEncryptedSize = 0;
		encryptionAlg = null;
		contentEncAlgParams = null;
	}

	public CmsEnveloped(byte[] derData) throws DsDataCorruptedException {
		// A parsed object is read-only, so addRecipient and update are refused from here on.
		hasEncoded = true;
		attachedData = false;
		contentEncryptedSize = 0;
		encryptionAlg = null;
		contentEncAlgParams = null;
		try {
			if (!Ddec.DerGetElementOid(derData, "SD").equals(
					OID_ENVELOPED_DATA)) {
				throw new DsDataCorruptedException();
			}
		} catch (DdecException e) {
			throw new DsDataCorruptedException();
		}
		try {
			contentTypeOid = Ddec.DerGetElementOid(derData, "SdE0Sioe0uSD");
		} catch (DdecException e) {
			throw new DsDataCorruptedException();
		}
		try {
			contentEncAlgOid = Ddec.DerGetElementOid(derData, "SdE0Sioe0uSdSD");
		} catch (DdecException e) {
			throw new DsDataCorruptedException();
		}
		// Algorithm parameters are optional; when absent, contentEncAlgParams stays null.
		try {
			contentEncAlgParams = Ddec.DerGetElementBuf(derData,
					"SdE0Sioe0uSdSdx");
		} catch (DdecException e) {
		}
		// Finding an encrypted content element is what marks the object as attached; without it
		// the data is detached.
		try {
			content = Ddec.DerGetElementBuf(derData, "SdE0Sioe0uSdsY0");
			attachedData = true;
			contentEncryptedSize = content.length;
		} catch (DdecException e) {
		}
		Ddec.DerSearchRec searchRec;
		for (searchRec = Ddec.DerFindFirstElement(derData, "SdE0Sioe0U"); searchRec != null; searchRec = Ddec
				.DerFindNextElement(searchRec)) {
			CmsRecipientInfo cri = new CmsRecipientInfo();
			cri.info = new RecipientInfo(searchRec.der.Copy(searchRec.size));
			recipients.add(cri);
		}
		for (searchRec = Ddec.DerFindFirstElement(derData, "SdE0Sioe0uE1"); searchRec != null; searchRec = Ddec
				.DerFindNextElement(searchRec)) {
			unprotectedAttrs.add(searchRec.der.Copy(searchRec.size));
		}
	};

	public final void setContentType(String oid) {
		contentTypeOid = oid;
	};

	public final void setContentEncryptionAlg(String oid, byte[] params) {
		contentEncAlgOid = oid;
		contentEncAlgParams = null;
		if (params != null) {
			contentEncAlgParams = params.clone();
		}
	};

	public final void addRecipient(byte[] cert, int encSchema)
			throws DsInvalidOperationException, CertificateException {
		if (hasEncoded) {
			throw new DsInvalidOperationException();
		}
		RecipientInfo ri = new RecipientInfo(cert, encSchema);
		CmsRecipientInfo cri = new CmsRecipientInfo();
		cri.info = ri;
		cri.encSchema = encSchema;
		recipients.add(cri);
	};

	/**
	 * Each call copies the buffer into a new one. For example, updates of 10 and then 5 bytes
	 * leave a 31-byte array with contentPlaintextSize 15.
	 */
	public final void update(byte[] data) throws DsInvalidOperationException {
		if (!attachedData || hasEncoded) {
			throw new DsInvalidOperationException();
		}
		// reserve room for the padding added by encryptFinal
		byte[] newContent = new byte[contentPlaintextSize + data.length
				+ 16];
		System.arraycopy(content, 0, newContent, 0, contentPlaintextSize);
		content = newContent;
		System.arraycopy(data, 0, content, contentPlaintextSize, data.length);
		contentPlaintextSize += data.length;
	};

	public final boolean isContentAttached() {
		return attachedData;
	};

	public final int getRecipientCount() {
		return recipients.size();
	};

	/**
	 * Only indexes past the end return null; a negative index goes to ArrayList.get, which throws.
	 */
	public final RecipientInfo getRecipient(int index) {
		if (index >= recipients.size()) {
			return null;
		}
		return recipients.get(index).info;
	};

	/**
	 * Returns the first recipient whose identifier the certificate accepts, or -1. Recipients that
	 * throw while being checked are skipped.
	 */
	public final int getRecipientIndex(byte[] derCert)
			throws CertificateException {
		Certificate cert = new Certificate(derCert);
		int count = getRecipientCount();
		for (int i = 0; i < count; i++) {
			try {
				RecipientInfo ri = getRecipient(i);
				byte[] rid = ri.getRecipientIdentifier();
				if (cert.isMyIdentifier(rid)) {
					return i;
				}
			} catch (Exception e) {
			}
		}
		return -1;
	};

	/**
	 * Stores the attribute as SEQUENCE { oid, SET { encodedAttr } }, the shape that
	 * getEncodedAttribute reads back.
	 */
	public final void addUnprotectedAttribute(String oid, byte[] encodedAttr) {
		DerEncoder e = new DerEncoder();
		e.SeqBegin();
		e.addOid(oid);
		e.SetBegin();
		e.addObject(encodedAttr);
		e.SetEnd();
		e.SeqEnd();
		unprotectedAttrs.add(e.getEncoded());
	};

	/**
	 * An OID that cannot be encoded still throws DsInvalidParamException instead of returning
	 * false.
	 */
	public final boolean isUnprotectedAttributePresent(String oid)
			throws DsInvalidParamException {
		try {
			getUnprotectedAttribute(oid);
			return true;
		} catch (DsDataNotFoundException ex) {
			return false;
		}
	};

	public final byte[] getUnprotectedAttribute(String oid)
			throws DsDataNotFoundException, DsInvalidParamException {
		return getEncodedAttribute(unprotectedAttrs, oid);
	};

	public final byte[] getEncoded(CryptoAlgorithmFactory algs)
			throws DsAlgorithmException, DsInvalidOperationException,
			CertificateException {
		// Attached content is encrypted in place at encoding, so a second encoding is refused;
		// detached objects may be encoded again.
		if (hasEncoded && attachedData) {
			throw new DsInvalidOperationException();
		}
		if ((contentEncAlgOid == null) || contentEncAlgOid.isEmpty()) {
			choiceContentEncAlg();
		}
		// A null key is passed here, unlike newContentDecryptor, which passes the unwrapped
		// session key.
		ContentEncryptionAlg enc = algs.getEncryptionAlg(contentEncAlgOid,
				contentEncAlgParams, null);
		if (enc == null) {
			throw new DsAlgorithmException();
		}
		DerEncoder e = new DerEncoder();
		e.SeqBegin();
		e.addOid(OID_ENVELOPED_DATA);
		e.SpecificBegin((byte) 0xA0);
		e.SeqBegin();
		e.addInteger(calcCmsVersion());
		encodeOriginatorInfo(e);
		e.SetBegin();
		// The same content key from enc is wrapped separately for each recipient, using that
		// recipient's scheme.
		for (CmsRecipientInfo recipient : recipients) {
			RecipientInfo ri = recipient.info;
			KeyWrapAlg wrappedKey = algs.getWrapAlg(recipient.encSchema,
					ri.getCertificate());
			if (wrappedKey == null) {
				throw new DsAlgorithmException();
			}
			boolean eOk = wrappedKey.wrap(enc.getKeyOctets());
			if (!eOk) {
				throw new DsAlgorithmException();
			}
			byte[] info = ri.getEncoded(wrappedKey);
			e.addObject(info);
		}
		e.SetEnd();
		e.SeqBegin();
		e.addOid(contentTypeOid);
		e.SeqBegin();
		e.addOid(enc.getOid());
		e.addDerParams(enc.getParams());
		e.SeqEnd();
		if (attachedData) {
			// Encrypts over the plaintext buffer; the 16 spare bytes reserved by update hold the
			// padding.
			int paddedSize = enc.encryptFinal(content, 0, contentPlaintextSize);
			e.addSpecific((byte) 0x80, content, paddedSize);
			contentEncryptedSize = paddedSize;
		} else {
			encryptionAlg = enc;
		}
		e.SeqEnd();
		// The [1] unprotected-attributes block is written only when at least one attribute exists.
		if (!unprotectedAttrs.isEmpty()) {
			e.SpecificBegin((byte) 0xA1);
			for (byte[] unprotectedAttr : unprotectedAttrs) {
				e.addObject(unprotectedAttr);
			}
			e.SpecificEnd();
		}
		e.SeqEnd();
		e.SpecificEnd();
		e.SeqEnd();
		hasEncoded = true;
		return e.getEncoded();
	};

	public final ContentEncryptionAlg newContentEncryptor()
			throws DsInvalidOperationException {
		if (encryptionAlg == null) {
			throw new DsInvalidOperationException();
		}
		ContentEncryptionAlg tmp = encryptionAlg;
		encryptionAlg = null;
		return tmp;
	};

	public final byte[] decrypt(int recipientIndex, PrivateKey privKey,
			CryptoAlgorithmFactory algs) throws DsException {
		// Needs ciphertext in content, which exists only after an attached object has been parsed
		// or encoded.
		if (!attachedData || !hasEncoded) {
			throw new DsInvalidOperationException();
		}
		ContentEncryptionAlg decryptor = newContentDecryptor(recipientIndex,
				privKey, algs);
		// Decrypts a clone so that content keeps the ciphertext and decrypt can be called again.
		byte[] data = content.clone();
		int unpaddedSize = decryptor.decryptFinal(data, 0,
				contentEncryptedSize);
		// If decryptFinal removed no padding, the clone is returned as it is; otherwise the result
		// is cut down to unpaddedSize.
		if (contentEncryptedSize == unpaddedSize) {
			return data;
		} else {
			return new Pointer(data).Copy(unpaddedSize);
		}
	};

	public final ContentEncryptionAlg newContentDecryptor(int recipientIndex,
			PrivateKey privKey, CryptoAlgorithmFactory algs) throws DsException {
		RecipientInfo ri = getRecipient(recipientIndex);
		if (ri == null) {
			throw new DsInvalidParamException();
		}
		byte[] key = ri.decryptSessionKey(privKey);
		ContentEncryptionAlg decryptor = algs.getEncryptionAlg(contentEncAlgOid,
				contentEncAlgParams, key);
		// The unwrapped session key is zeroed right after the factory call, on both the success
		// path and the failure path.
		Arrays.fill(key, (byte) 0);
		if (decryptor == null) {
			throw new DsAlgorithmException();
		}
		return decryptor;
	};

	int calcCmsVersion() {
		return 2;
	}

	/**
	 * Fallback used by getEncoded when no content encryption algorithm was set.
	 */
	void choiceContentEncAlg() {
		contentEncAlgOid = "1.2.804.2.1.1.1.1.1.1.2";
		contentEncAlgParams = null;
	}

	byte[] getEncodedAttribute(ArrayList<byte[]> attrs, String oid)
			throws DsDataNotFoundException, DsInvalidParamException {
		byte[] encOid = Ddec.DerEncodeOid(oid);
		if (encOid == null) {
			throw new DsInvalidParamException();
		}
		// Entries whose OID cannot be read, or whose value cannot be extracted, are skipped. The
		// first matching entry wins.
		for (byte[] der : attrs) {
			byte[] pOid;
			try {
				pOid = Ddec.DerGetElementBuf(der, "Sd");
			} catch (DdecException e) {
				continue;
			}
			if (new Pointer(encOid).CompareTo(pOid)) {
				try {
					return Ddec.DerGetElementBuf(der, "SdUx");
				} catch (DdecException e) {
					continue;
				}
			}
		}
		throw new DsDataNotFoundException();
	}

	/**
	 * Writes nothing here. getEncoded calls it between the version and the recipient set, so
	 * subclasses can insert content there.
	 */
	protected void encodeOriginatorInfo(DerEncoder e) {
	}
}
