package ua.minevan.DsLib;

import java.util.ArrayList;

import ua.minevan.DsLib.Algorithms.KeyWrapAlg;
import ua.minevan.DsLib.Certificates.CertificateFinder;
import ua.minevan.DsLib.PrivateKeys.PrivateKey;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DdecException;
import ua.minevan.DsLib.Utils.DerEncoder;

/**
 * Recipient Info
 */
public class RecipientInfo {

	Certificate cert;
	byte[] rid;
	byte[] encoded;
	boolean preferIdIssuerSN = true;
	
	/**
	 * Creates new Recipient Info
	 */
	public RecipientInfo(byte[] certData, int encSchemaTag) throws CertificateException {
		cert = new Certificate(certData);
	}

	public RecipientInfo(byte[] derData) throws DsDataCorruptedException {
		cert = null;

		// The first byte picks the choice: a SEQUENCE tag means KeyTransRecipientInfo, anything
		// else is taken as the [1] KeyAgreeRecipientInfo form.
		if (derData[0] == 0x30) {
			// KeyTransRecipientInfo
			try {
				rid = Ddec.DerGetElementBuf(derData, "Six");
			} catch (DdecException e) {
				throw new DsDataCorruptedException();
			}
			// The [0] context tag byte is rewritten to the OCTET STRING tag so rid reads as a
			// plain SubjectKeyIdentifier and getRecipientIdentifier and the encoders can tell it
			// from issuerAndSerialNumber by its first byte alone.
			if (rid[0] == (byte) 0x80) {
				// SubjectKeyIdentifier ([0] IMPLICIT) -> OCTET STRING
				rid[0] = 4;
			}
		} else {
			// KeyAgreeRecipientInfo (shall be [1] IMPLICIT)
			try {
				rid = Ddec.DerGetElementBuf(derData, "E1ie0oe1sSSx");
			} catch (DdecException e) {
				throw new DsDataCorruptedException();
			}
			// When the key-agree rid is not an issuerAndSerialNumber SEQUENCE, the identifier is
			// read again with a different template.
			if (rid[0] != 0x30) {
				// RecipientKeyIdentifier
				try {
					rid = Ddec.DerGetElementBuf(derData, "E1ie0oe1sSSE0q");
				} catch (DdecException e) {
					throw new DsDataCorruptedException();
				}
			}
		}
		
		// Keeping the input bytes makes getEncoded return them unchanged and lets
		// decryptSessionKey parse them later.
		encoded = derData;
	}

	/**
	 * Parses a RecipientInfo and finds its certificate among certs, else through finder (may be null).
	 */
	public RecipientInfo(byte[] derData, CertificateFinder finder, ArrayList<Certificate> certs) throws DsDataCorruptedException {
		this(derData);
		if (certs != null)
			for (Certificate c : certs)
				if (c.isMyIdentifier(rid)) { cert = c; return; }
		if (finder != null) {
			byte[] found = finder.findCertificate(rid[0] == 0x30 ? CertificateFinder.FCM_ISSUERnSERIAL : CertificateFinder.FCM_KEYID, rid);
			if (found != null) cert = new Certificate(found);
		}
	}

	/**
	 * Identify the recipient by issuer and serial number (true, the default) or by the
	 * certificate's subject key identifier where it has one (false).
	 */
	public final void setPreferIdIssuerSN(boolean value) {
		preferIdIssuerSN = value;
	}

	/**
	 * Returns DER-encoded RecipientIdentifier.
	 */
	public final byte[] getRecipientIdentifier() throws DsInvalidOperationException, CertificateException {
		// An identifier already parsed from DER takes precedence; otherwise one is built from the
		// certificate once and cached in rid.
		if (rid == null || rid.length == 0) {
			if (cert == null) {
				throw new DsInvalidOperationException();
			}
			byte[] kid = preferIdIssuerSN ? null : cert.getSubjectKeyIdentifier();
			if (kid != null) {
				DerEncoder ke = new DerEncoder();
				ke.addOctets(kid);
				return rid = ke.getEncoded();
			}
			// issuerAndSerialNumber (SEQUENCE tag)
			DerEncoder ie = new DerEncoder();
			ie.SeqBegin();
			byte[] dn = cert.getIssuerDN();
			ie.addObject(dn);
			byte[] sr = cert.getSerial();
			ie.addObject(sr);
			ie.SeqEnd();
			rid = ie.getEncoded();
		}
		return rid;
	}
	
	/**
	 * Returns DER-encoded RecipientInfo object.
	 */
	public final byte[] getEncoded(KeyWrapAlg wrappedKey) throws DsInvalidOperationException, CertificateException {
		// A parsed RecipientInfo is returned as received and wrappedKey is ignored; only one built
		// from a certificate is encoded anew.
		if (encoded != null && encoded.length != 0) {
			return encoded;
		}
		DerEncoder e = new DerEncoder();
		// An ephemeral key is what selects key agreement; without one the key-transport form is
		// written.
		if (wrappedKey.getEphemeralKey() == null) {
			// KeyTransRecipientInfo (SEQUENCE tag)
			encodeKeyTrans(e, wrappedKey);
		} else {
			// KeyAgreeRecipientInfo ([1] IMPLICIT tag)
			encodeKeyAgree(e, wrappedKey);
		}
		return e.getEncoded();
	}
	
	/**
	 * Returns associated certificate.
	 */
	public final Certificate getCertificate() throws DsInvalidOperationException {
		if (cert == null) {
			throw new DsInvalidOperationException();
		}
		return cert;
	}
	
	/**
	 * Decrypts encrypted content encryption key.
	 */
	public final byte[] decryptSessionKey(PrivateKey privKey) throws DsException {
		
		String algOid, pubDataOid;
		byte[] algParams, encryptedKey, pubData, sharedData;
		
		// Only an object built from DER carries an encrypted key; one built from a certificate has
		// nothing to decrypt.
		if (encoded == null || encoded.length == 0) {
			throw new DsInvalidOperationException();
		}

		if (encoded[0] == 0x30) {
			// KeyTransRecipientInfo
			
			try {
				encryptedKey = Ddec.DerGetElementBuf(encoded, "SixsQ");
			} catch (DdecException e) {
				throw new DsDataCorruptedException();
			}

			// Algorithm OID and parameters are optional here and passed on as null when absent;
			// only the encrypted key is required.
			try {
				algOid = Ddec.DerGetElementOid(encoded, "SixSD");
			} catch (DdecException e) {
				algOid = null;
			}
			
			try {
				algParams = Ddec.DerGetElementBuf(encoded, "SixSdx");
			} catch (DdecException e) {
				algParams = null;
			}
			
			return privKey.decryptSessionKey(algOid, algParams, encryptedKey, null, null, null);
		}
		
		// KeyAgreeRecipientInfo
		
		try {
			encryptedKey = Ddec.DerGetElementBuf(encoded, "E1ie0oe1sSSxQ");
		} catch (DdecException e) {
			throw new DsDataCorruptedException();
		}
		
		try {
			algOid = Ddec.DerGetElementOid(encoded, "E1ie0oe1SD");
		} catch (DdecException e) {
			algOid = null;
		}
		
		try {
			algParams = Ddec.DerGetElementBuf(encoded, "E1ie0oe1Sdx");
		} catch (DdecException e) {
			algParams = null;
		}
		
		// The shared data, originator key OID and originator key are each optional and reach the
		// private key as null when they cannot be read.
		try {
			sharedData = Ddec.DerGetElementBuf(encoded, "E1ie0E1Q");
		} catch (DdecException e) {
			sharedData = null;
		}

		try {
			pubDataOid = Ddec.DerGetElementOid(encoded, "E1iE0E1SD");
		} catch (DdecException e) {
			pubDataOid = null;
		}

		try {
			pubData = Ddec.DerGetElementBuf(encoded, "E1iE0E1sG");
		} catch (DdecException e) {
			pubData = null;
		}

		return privKey.decryptSessionKey(algOid, algParams, encryptedKey, pubDataOid, pubData, sharedData);
	}
	
	void encodeKeyTrans(DerEncoder e, KeyWrapAlg kwa) throws DsInvalidOperationException, CertificateException {
		e.SeqBegin();
		
		// version
		e.addInteger(0);
		
		// recipientIdentifier
		byte[] id = getRecipientIdentifier();
		// A non-SEQUENCE identifier is an OCTET STRING whose tag and one length byte are dropped
		// and the content retagged [0] IMPLICIT; this assumes a short-form length, so content over
		// 127 bytes would keep length bytes in _id.
		if (id[0] == 0x30) {
			// issuerAndSerialNumber (explicit SEQUENCE tag)
			e.addObject(id);
		} else {
			// subjectKeyIdentifier ([0] IMPLICIT tag)
			byte[] _id = new byte[id.length - 2];
			System.arraycopy(id, 2, _id, 0, _id.length);
			e.addSpecific((byte)0x80, _id);
		}
		
		// wrapped key algorithm
		e.SeqBegin();
		e.addOid(kwa.getOid());
		e.addDerParams(kwa.getParams());
		e.SeqEnd();
		
		// wrapped key
		e.addOctets(kwa.getWrappedKey());
		
		e.SeqEnd();
	}
	
	void encodeKeyAgree(DerEncoder e, KeyWrapAlg kwa) throws CertificateException, DsInvalidOperationException {
		/*
		 * 	RecipientInfo ::= CHOICE {
		 *		...
		 *		kari KeyAgreeRecipientInfo }
		 *
		 *	KeyAgreeRecipientInfo ::= SEQUENCE {
		 *		version CMSVersion,  -- always set to 3
		 *		originator [0] EXPLICIT OriginatorIdentifierOrKey,
		 *		ukm [1] EXPLICIT UserKeyingMaterial OPTIONAL,
		 *		keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier,
		 *		recipientEncryptedKeys RecipientEncryptedKeys }
		 *
		 *	OriginatorIdentifierOrKey ::= CHOICE {
		 *		issuerAndSerialNumber IssuerAndSerialNumber,
		 *		subjectKeyIdentifier [0] SubjectKeyIdentifier,
		 *		originatorKey [1] OriginatorPublicKey }
		 *
		 *	RecipientEncryptedKeys ::= SEQUENCE OF KeyAgreeRecipientEncryptedKey
		 *
		 *	KeyAgreeRecipientEncryptedKey ::= SEQUENCE {
		 *		rid KeyAgreeRecipientIdentifier,
		 *		encryptedKey EncryptedKey }
		 *
		 *	KeyAgreeRecipientIdentifier ::= CHOICE {
		 *		issuerAndSerialNumber IssuerAndSerialNumber,
		 *		rKeyId [0] IMPLICIT RecipientKeyIdentifier }
		 *
		 *	EncryptedKey ::= OCTET STRING
		 */
		
		// RecipientInfo ([1] kari IMPLICIT)
		e.SpecificBegin((byte)0xA1);
		
		// KeyAgreeRecipientInfo -> version
		e.addInteger(3);
		
		// KeyAgreeRecipientInfo -> originator ([0] EXPLICIT)
		e.SpecificBegin((byte)0xA0);
		// OriginatorIdentifierOrKey -> originatorKey ([1] originatorKey IMPLICIT)
		e.SpecificBegin((byte)0xA1);
		// OriginatorPublicKey
		e.SeqBegin();  // AlgorithmIdentifier
		// The originator key is labelled with the recipient certificate's public key algorithm and
		// NULL parameters, so cert must be set when encoding key agreement.
		e.addOid(cert.getPublicKeyAlgOid());
		e.addNull();
		e.SeqEnd();
		e.addBitstring(kwa.getEphemeralKey(), kwa.getEphemeralKey().length, 0);
		e.SpecificEnd();
		e.SpecificEnd();
		
		// KeyAgreeRecipientInfo -> keyEncryptionAlgorithm
		e.SeqBegin();
		e.addOid(kwa.getOid());
		e.addDerParams(kwa.getParams());
		e.SeqEnd();
		
		// KeyAgreeRecipientInfo -> recipientEncryptedKeys
		e.SeqBegin();  // SEQUENCE OF KeyAgreeRecipientEncryptedKey
		e.SeqBegin();  // KeyAgreeRecipientEncryptedKey
		
		// KeyAgreeRecipientInfo -> recipientEncryptedKeys -> rid
		byte[] id = getRecipientIdentifier();
		if (id[0] == 0x30) {
			// KeyAgreeRecipientIdentifier -> issuerAndSerialNumber
			e.addObject(id);
		} else {
			// KeyAgreeRecipientIdentifier -> RecipientKeyIdentifier ([0] EXPLICIT)
			e.SpecificBegin((byte)0xA0);
			// Here the whole identifier, tag included, is wrapped under an explicit [0].
			e.addObject(id);
			e.SpecificEnd();
		}
		
		// KeyAgreeRecipientInfo -> recipientEncryptedKeys -> encryptedKey
		e.addOctets(kwa.getWrappedKey());
		
		e.SeqEnd();
		e.SeqEnd();
		
		e.SpecificEnd();
	}

} // RecipientInfo class
