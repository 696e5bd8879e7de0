/*
 * Reads a DER-encoded CMS ContentInfo that carries EnvelopedData and finds the recipient entry
 * addressed to a given certificate. The constructor first runs parseAlgorithm, which takes the
 * content-encryption algorithm OID, its optional parameters and the optional encrypted-content
 * octets. It then runs matchCertificate, which compares each recipient's issuer and serial number
 * with the certificate's and rebuilds a public key from the matched entry. Both methods re-parse
 * the stored bytes from the start and share no parse state, and their results are read back only
 * through the getters.
 */
package ua.minevan;

import java.io.IOException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.zip.DataFormatException;

import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;

class EnvelopeReader {

    /**
     * Filled by parseAlgorithm with the content octets of the optional third element of
     * EncryptedContentInfo, or set to null when that element is absent.
     */
    private byte[] ukm = null;
    private ObjectIdentifier algorithmOid = null;
    /**
     * Defaults to the DER encoding of NULL (tag 5, length 0), which is kept when the content
     * AlgorithmIdentifier carries no parameters.
     */
    private byte[] algorithmParams = new byte[]{5, 0};
    /**
     * Set by matchCertificate only when a recipient entry matches. While it is null, getKey,
     * getEncodedKey and getAlgorithmName return null.
     */
    private CertSignerInfo keyInfo = null;
    private byte[] encoded = null;

    /**
     * Holds the optional [1] octets of a key-agreement recipient. It stays null for key-transport
     * recipients or when that field is absent.
     */
    private byte[] wrappedKey = null;

    private byte[] padding = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * The order decides which error surfaces: a malformed envelope fails in parseAlgorithm with
     * DataFormatException before the recipient search can raise NoSuchElementException.
     */
    EnvelopeReader(byte[] env, Certificate x509) throws DataFormatException {
        encoded = env;
        parseAlgorithm();
        matchCertificate(x509);
    }

    /**
     * Public key for the key agreement with the recipient
     *
     * @return public key, or null if none was found
     */
    Key getKey() {
        return keyInfo != null ? keyInfo.publicKey : null;
    }

    /**
     * Encrypted session key for recipient
     *
     * @return recipient session key in encoded form
     */
    byte[] getEncodedKey() {
        return keyInfo != null ? keyInfo.data : null;
    }

    /**
     * Encrypted content data
     *
     * @return encrypted content, or null if absent
     */
    byte[] getUkm() {
        return ukm;
    }

    /**
     * Algorithm ID and parameter data
     *
     * @return algorithm ID and parameter data as Object[]{ObjectIdentifier, byte[]}
     */
    Object[] getAlgorithm() {
        return new Object[]{algorithmOid, algorithmParams};
    }

    /**
     * Get key encryption algorithm name
     *
     * @return key encryption algorithm name
     */
    String getAlgorithmName() {
        // Any failure in the OID lookup yields null instead of an exception, not only a missing
        // recipient.
        try {
            if (keyInfo == null) {
                return null;
            }
            return AvCryptCMS.oidToAlgorithm(keyInfo.policyOid);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * UKM of the key agreement recipient info
     *
     * @return UKM, or null if absent
     */
    byte[] getWrappedKey() {
        return wrappedKey;
    }

    /**
     * Parsing content encryption algorithm identifier, parameter data and encrypted content
     */
    private void parseAlgorithm() throws DataFormatException {
        try {
            // The outer ContentInfo is read as a content-type OID followed by an explicit [0]
            // wrapper, and only the wrapper is used.
            DerValue[] derv = new DerInputStream(encoded).getSequence(2);
            DerValue dv = derv[1];
            if (dv.tag != (byte) 0xa0 /* EnvelopedData */) {
                throw new DataFormatException(Consts.GetMsgError(14));
            }

            // Inside the wrapper, element 0 is the version, element 1 the recipient set and
            // element 2 the EncryptedContentInfo read here.
            derv = new DerInputStream(dv.getDataBytes()).getSequence(3);

            DerInputStream der = new DerInputStream(derv[2].getDataBytes());
            // Skips the content-type OID so that the next value read is the AlgorithmIdentifier.
            dv = der.getDerValue();

            dv = der.getDerValue();
            DerInputStream algDer = new DerInputStream(dv.getDataBytes());
            algorithmOid = algDer.getOID();
            // Anything after the OID is taken as one whole DER value, with its tag and length
            // included.
            if (algDer.available() > 0) {
                algorithmParams = algDer.getDerValue().toByteArray();
            }

            if (der.available() != 0) {   // encrypted content
                dv = der.getDerValue();
                // Copies only the content octets, without tag and length. For example, a [0] value
                // with 16 content bytes gives a 16-byte ukm.
                ukm = new byte[dv.getDataBytes().length];
                System.arraycopy(dv.getDataBytes(), 0, ukm, 0, ukm.length);
            } else {
                ukm = null;
            }
        } catch (IOException e) {
            throw new DataFormatException(Consts.GetMsgError(14));
        }
    }

    /**
     * Searching for the recipient's public key or KEK
     *
     * @param x509 recepient's certificate
     */
    private void matchCertificate(Certificate x509) throws DataFormatException {
        try {
            DerValue[] derv = new DerInputStream(encoded).getSequence(2);
            DerValue dv = derv[1];

            if (dv.tag != (byte) 0xa0 /* EnvelopedData */) {
                throw new NoSuchElementException(Consts.GetMsgError(15));
            }

            derv = (new DerInputStream(dv.getDataBytes())).getSequence(3);
            DerInputStream der = new DerInputStream(derv[1].getDataBytes());   // RecipientInfos

            // Walks the certificate's TBSCertificate and skips the optional [0] version, so that
            // dv1 always lands on the serial number.
            derv = new DerInputStream(x509.getEncoded()).getSequence(3);
            DerInputStream der1 = new DerInputStream(derv[0].getDataBytes());

            dv = der1.getDerValue();
            if (dv.tag == (byte) 0xa0) {
                dv = der1.getDerValue();
            }
            DerValue dv1 = dv;     // serialNumber
            der1.getDerValue();    // algorithmId

            dv = der1.getDerValue();    // Issuer
            DerInputStream derIssuer = new DerInputStream(dv.getDataBytes());

            // Re-encodes the issuer's components without the outer SEQUENCE header, so they
            // compare equal to the content octets of an issuer field in a recipient identifier.
            DerOutputStream dos = new DerOutputStream();
            while (derIssuer.available() != 0) {
                dos.putDerValue(derIssuer.getDerValue());
            }

            // A second pass reaches SubjectPublicKeyInfo. Only its first element, the algorithm
            // identifier, is kept in x509bytes as the start of a rebuilt key encoding.
            derv = new DerInputStream(x509.getEncoded()).getSequence(3);
            der1 = new DerInputStream(derv[0].getDataBytes());
            if ((dv = der1.getDerValue()).tag == (byte) 0xa0) {
                dv = der1.getDerValue();
            }
            der1.getDerValue();      // algorithmId
            der1.getDerValue();      // Issuer
            der1.getDerValue();      // Validity
            der1.getDerValue();      // subject
            dv = der1.getDerValue();  // SubjectPublicKeyInfo
            dv = (new DerInputStream(dv.getDataBytes())).getDerValue();
            DerOutputStream x509bytes = new DerOutputStream();
            x509bytes.write(dv.toByteArray());

            boolean isNotFound = true;
            // Entries are tried in order and the first match wins. A continue moves to the next
            // entry, while a break only leaves the switch; once isNotFound is false the loop ends.
            while (isNotFound & (der.available() != 0)) {
                dv = der.getDerValue();
                switch (dv.tag) {
                    case 0x30 /* KeyTransRecipientInfo */: {
                        DerInputStream der2 = new DerInputStream(dv.getDataBytes());
                        der2.getDerValue();     // Version

                        DerInputStream der3 = new DerInputStream(der2.getDerValue().getDataBytes());
                        dv = der3.getDerValue();
                        // The issuer and then the serial must both match; a mismatch in either one
                        // skips the entry.
                        if (!Arrays.equals(dos.toByteArray(), dv.getDataBytes())) {
                            continue;
                        }
                        dv = der3.getDerValue();
                        if (!Arrays.equals(dv.getDataBytes(), dv1.getDataBytes())) {
                            continue;
                        }
                        isNotFound = false;

                        dv = der2.getDerValue();
                        ObjectIdentifier oid = (new DerInputStream(dv.getDataBytes())).getOID();

                        dv = der2.getDerValue();
                        dv = (new DerInputStream(dv.getDataBytes())).getDerValue();
                        der2 = new DerInputStream(dv.getDataBytes());

                        dv = der2.getDerValue();

                        // Only this fixed OID produces a key. With any other OID the entry still
                        // counts as found, but keyInfo stays null.
                        if (ObjectIdentifier.of("1.3.6.1.4.1.27990.2.4.2").equals(dv.getOID())) {
                            dv = der2.getDerValue();
                            byte[] ukm = dv.getOctetString();

                            dv = der2.getDerValue();
                            byte[] keyEnc = dv.getOctetString();

                            dv = der2.getDerValue();
                            byte[] mac = dv.getOctetString();

                            // Builds the encrypted key followed by the first 4 MAC bytes; a
                            // 32-byte key and an 8-byte MAC give 36 bytes. A MAC shorter than 4
                            // bytes makes arraycopy throw, which ends as DataFormatException.
                            byte[] keyEncMac = new byte[keyEnc.length + 4];
                            System.arraycopy(keyEnc, 0, keyEncMac, 0, keyEnc.length);
                            System.arraycopy(mac, 0, keyEncMac, keyEnc.length, 4);
                            // The UKM octets go into an OCTET STRING inside a BIT STRING after the
                            // certificate's algorithm identifier. Wrapping all of it in a SEQUENCE
                            // gives an X.509 SubjectPublicKeyInfo for the DSTU4145 key factory.
                            dos = new DerOutputStream();
                            dos.putOctetString(ukm);
                            x509bytes.putBitString(dos.toByteArray());
                            dos = new DerOutputStream();
                            dos.write(DerValue.tag_Sequence, x509bytes);
                            PublicKey pk = KeyFactory.getInstance("DSTU4145").generatePublic(new X509EncodedKeySpec(dos.toByteArray()));
                            keyInfo = new CertSignerInfo(x509, oid.toString(), keyEncMac, pk, true);
                        }
                        break;
                    }
                    case (byte) 0xa1 /* KeyAgreeRecipientInfo */: {
                        DerInputStream der2 = new DerInputStream(dv.getDataBytes());
                        der2.getDerValue();     // Version

                        DerValue dv2 = der2.getDerValue();     // originator

                        DerValue dv3 = der2.getDerValue();
                        // When the optional [1] field is present, its octets go to wrappedKey and
                        // the next value is read as the key-encryption algorithm.
                        if (dv3.tag == (byte) 0xa1) {
                            // UKM
                            wrappedKey = new DerInputStream(dv3.getDataBytes()).getOctetString();
                            dv3 = der2.getDerValue();
                        }

                        DerValue dvKeys = der2.getDerValue();     // RecipientEncryptedKeys
                        DerInputStream derKeys = new DerInputStream(dvKeys.getDataBytes());
                        DerValue dvKey = null;
                        while (derKeys.available() != 0) {
                            DerValue dvCand = derKeys.getDerValue();
                            dv = (new DerInputStream(dvCand.getDataBytes())).getDerValue();
                            der2 = new DerInputStream(dv.getDataBytes());
                            // The && evaluates left to right, so the issuer is read before the
                            // serial. When the issuer differs, the serial is not read, and der2 is
                            // rebuilt for the next candidate.
                            if (Arrays.equals(dos.toByteArray(), der2.getDerValue().getDataBytes())
                                    && Arrays.equals(der2.getDerValue().getDataBytes(), dv1.getDataBytes())) {
                                dvKey = dvCand;
                                break;
                            }
                        }
                        if (dvKey == null) {
                            continue;
                        }
                        isNotFound = false;

                        // Reads the matching RecipientEncryptedKey from the start to get its
                        // encrypted key after the identifier.
                        der2 = new DerInputStream(dvKey.getDataBytes());

                        der2.getDerValue();
                        byte[] ukm = der2.getDerValue().getOctetString();

                        ObjectIdentifier oid = (new DerInputStream(dv3.getDataBytes())).getOID();

                        // The originator is unwrapped one level and its content is read as an
                        // algorithm followed by a BIT STRING whose bits hold an OCTET STRING of
                        // raw key bits.
                        dv = (new DerInputStream(dv2.getDataBytes())).getDerValue();
                        der2 = new DerInputStream(dv.getDataBytes());

                        der2.getDerValue();
                        byte[] keyBytes = der2.getBitString();
                        der2 = new DerInputStream(keyBytes);
                        byte[] keyBits = der2.getOctetString();

                        dos = new DerOutputStream();
                        dos.putOctetString(keyBits);
                        x509bytes.putBitString(dos.toByteArray());
                        dos = new DerOutputStream();
                        dos.write(DerValue.tag_Sequence, x509bytes);
                        PublicKey pk = KeyFactory.getInstance("DSTU4145").generatePublic(new X509EncodedKeySpec(dos.toByteArray()));
                        // The matched entry's encrypted key becomes the data returned by
                        // getEncodedKey. The flag is false here and true for key transport.
                        keyInfo = new CertSignerInfo(x509, oid.toString(), ukm, pk, false);
                        break;
                    }
                    default:
                        // Any recipient type other than these two aborts the whole search instead
                        // of being skipped.
                        throw new DataFormatException(Consts.GetMsgError(14));
                }
            }

            if (isNotFound) {
                throw new NoSuchElementException(Consts.GetMsgError(15));
            }
        } catch (NoSuchElementException e) {
            throw e;
        } catch (Exception e) {
            throw new DataFormatException(Consts.GetMsgError(14));
        }
    }


}
