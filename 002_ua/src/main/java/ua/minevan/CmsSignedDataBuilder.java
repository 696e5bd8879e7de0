/*
 * Builds a DER ContentInfo for DSTU4145 signers using the JDK's internal sun.security.util
 * encoders. Signers are collected by addSigner or addSignerLegacy, cipher settings by
 * setGostAlgorithm and raw attributes by setAuthAttributes. encode() then writes one SEQUENCE
 * holding the enveloped-data type OID and, under an explicit [0], a version, a SET of per-signer
 * entries and an encrypted-content-info sequence for the data type. For every signer, the issuer
 * and serial are read out of the certificate's TBSCertificate. The setters only store values, so
 * they can be called in any order before encode.
 */
package ua.minevan;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;

import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;

class CmsSignedDataBuilder {
  /**
   * Written as the contents of a primitive [0] element at the end of the encrypted-content-info.
   * When null, the element is omitted.
   */
  private byte[] authAttributes = null;

  /**
   * Cipher OID for the encrypted-content-info. When null, encode writes a default OID instead.
   */
  private ObjectIdentifier gostOid = null;
  /**
   * DER parameters written after the cipher OID. When null, a NULL is written in their place.
   */
  private byte[] paramsEncoded = null;

  private ArrayList<CertSignerInfo> signers = new ArrayList<>();

  /**
   * Set by any legacy signer. It raises the outer version from 0 to 2 for the whole output.
   */
  private boolean version2 = false;

  void setAuthAttributes(byte[] b) {
    authAttributes = b;
  }

  /**
   * Accepts only names that start with GOST28147, in any case. A null name, another prefix or a
   * failed OID lookup all surface as InvalidParameterException carrying the name. A null param
   * keeps whatever parameters were set before.
   */
  void setGostAlgorithm(String algorithmName, GOST28147AlgorithmParameterSpec param) {
    try {
      if (!algorithmName.toUpperCase().startsWith("GOST28147")) {
        throw new InvalidParameterException(algorithmName);
      }
      gostOid = ObjectIdentifier.of(AvCryptCMS.algorithmToOid(algorithmName));
    } catch (Exception e) {
      throw new InvalidParameterException(algorithmName);
    }
    if (param != null) {
      paramsEncoded = param.getDerEncoded();
    }
  }

  /**
   * Passes true as the last argument, where addSignerLegacy passes false. encode chooses each
   * entry's layout from signer.enabled.
   */
  void addSigner(Certificate certificate, String digestName, byte[] sig, PublicKey publicKey) {
    signers.add(new CertSignerInfo(certificate, digestName, sig, publicKey, true));
  }

  void addSignerLegacy(Certificate certificate, String digestName, byte[] sig, PublicKey publicKey) {
    signers.add(new CertSignerInfo(certificate, digestName, sig, publicKey, false));
    version2 = true;
  }

  /**
   * pubk.getEncoded() is read as a SubjectPublicKeyInfo, a SEQUENCE of the algorithm and a BIT
   * STRING. The second element is re-encoded and read as a BIT STRING, which gives the raw key
   * bytes. Any parse failure becomes IllegalArgumentException.
   */
  static byte[] getPublicKeyBits(PublicKey pubk) {
    try {
      DerInputStream derin = new DerInputStream(pubk.getEncoded());
      DerValue[] seq = derin.getSequence(2);
      DerInputStream keyinfo = new DerInputStream(seq[1].toByteArray());
      return keyinfo.getBitString();
    } catch (IOException e) {
      throw new IllegalArgumentException("Invalid key type: the DSTU4145 key expected.");
    }
  }

  byte[] encode() throws IOException {
    final String szCMS_DATA = "1.2.840.113549.1.7.1";
    final String szCMS_ENVELOPEDDATA = "1.2.840.113549.1.7.3";

    try {
      ObjectIdentifier oid = ObjectIdentifier.of(szCMS_ENVELOPEDDATA);
      ObjectIdentifier oidData = ObjectIdentifier.of(szCMS_DATA);

      DerOutputStream outerContentInfo = new DerOutputStream();
      outerContentInfo.putOID(oid); // id-envelopedData

      DerOutputStream outerSignedData = new DerOutputStream();

      if (version2) {
        outerSignedData.putInteger(2); // version 2
      } else {
        outerSignedData.putInteger(0); // version 0
      }

      DerOutputStream signerInfoArray = new DerOutputStream();

      // for each signer
      for (int i=0; i<signers.size(); i++) {
        CertSignerInfo signer = signers.get(i);

        if (signer.enabled) {
          DerOutputStream signerInfo = new DerOutputStream();
          signerInfo.putInteger(0); // version 0

          // The certificate is a SEQUENCE of TBSCertificate, signature algorithm and signature.
          // Inside the TBSCertificate, the explicit [0] version with tag 0xA0 is optional; when
          // present it is skipped and the next element is the serial.
          DerValue[] subSequence = new DerInputStream(signer.certificate.getEncoded()).getSequence(3);
          DerInputStream streamTBSCertificate = new DerInputStream(subSequence[0].getDataBytes());
          DerValue v = streamTBSCertificate.getDerValue();
          if (v.tag == (byte) 0xA0) {
            v = streamTBSCertificate.getDerValue(); // serial
          }

          // issuer and serial are in the sequence
          DerValue serial = v;
          streamTBSCertificate.getDerValue(); // signature

          DerValue issuer = streamTBSCertificate.getDerValue(); // issuer

          DerInputStream streamIssuer =  new DerInputStream(issuer.getDataBytes());
          DerOutputStream issuerAttr = new DerOutputStream();
          // The issuer Name is rebuilt by copying each of its RDN elements into a new SEQUENCE,
          // keeping their contents.
          while (streamIssuer.available() != 0) { // until all bytes in input stream are read
            issuerAttr.putDerValue(streamIssuer.getDerValue());
          }

          DerOutputStream isxnStream = new DerOutputStream();
          isxnStream.write(DerValue.tag_Sequence, issuerAttr); // issuer
          isxnStream.putDerValue(serial); // serial
          // The entry so far is version 0, then a SEQUENCE of issuer and serial, then a SEQUENCE
          // of signer.policyOid and NULL.
          signerInfo.write(DerValue.tag_Sequence, isxnStream);

          DerOutputStream digestAlgorithms = new DerOutputStream();
          digestAlgorithms.putOID(signer.policyOid);
          digestAlgorithms.putNull();
          signerInfo.write(DerValue.tag_Sequence, digestAlgorithms);

          DerOutputStream outerData = new DerOutputStream();
          outerData.putOID(ObjectIdentifier.of("1.3.6.1.4.1.27990.2.4.2"));

          // A key with any other algorithm aborts the whole encoding with error message 7.
          if (!signer.publicKey.getAlgorithm().equalsIgnoreCase("DSTU4145")) {
            throw new IllegalArgumentException(Consts.GetMsgError(7));
          }
          byte pubkb[] = getPublicKeyBits(signer.publicKey);
          // The key bits are written raw into the inner sequence, with no tag or length of their
          // own.
          outerData.write(pubkb);

          // signer.data needs at least 8 bytes, or NegativeArraySizeException is thrown. qss1 gets
          // all but the last 8 bytes and qss2 the next 4, so the final 4 are not written. With 40
          // bytes, qss1 is bytes 0 to 31 and qss2 is bytes 32 to 35.
          byte []qss1 = new byte[signer.data.length-8];
          System.arraycopy(signer.data, 0, qss1, 0, qss1.length);
          byte []qss2 = new byte[4];
          System.arraycopy(signer.data, qss1.length, qss2, 0, 4);

          outerData.write((byte)DerValue.tag_OctetString, qss1);
          outerData.write((byte)DerValue.tag_OctetString, qss2);

          DerOutputStream streamSequence = new DerOutputStream();
          streamSequence.write(DerValue.tag_Sequence, outerData);

          // The sequence of OID, key bits and both octet strings is wrapped in an OCTET STRING as
          // the entry's last field.
          signerInfo.write(DerValue.tag_OctetString, streamSequence);

          signerInfoArray.write(DerValue.tag_Sequence, signerInfo);
        } else {
          // This layout starts with version 3. Next comes an [0] holding an [1] that contains an
          // algorithm SEQUENCE and the key as a BIT STRING, then a SEQUENCE of policyOid and a
          // second algorithm. Last comes a SEQUENCE of issuer-and-serial with the whole
          // signer.data as an OCTET STRING. The entry is tagged [1] rather than SEQUENCE.
          DerOutputStream signerInfo = new DerOutputStream();
          signerInfo.putInteger(3); // version 3

          DerOutputStream digestAlgorithms1 = new DerOutputStream();
          digestAlgorithms1.putOID(ObjectIdentifier.of("1.2.804.2.1.1.1.1.3.1.1"));
          digestAlgorithms1.putNull();

          DerOutputStream streamAlgorithms = new DerOutputStream();
          streamAlgorithms.write(DerValue.tag_Sequence, digestAlgorithms1);

          DerOutputStream outerData = new DerOutputStream();
          if (!signer.publicKey.getAlgorithm().equalsIgnoreCase("DSTU4145")) {
            throw new IllegalArgumentException(Consts.GetMsgError(7));
          }
          byte pubkb[] = getPublicKeyBits(signer.publicKey);
          outerData.write(pubkb); // public key
          streamAlgorithms.putBitString(outerData.toByteArray());

          DerOutputStream digestAlgorithms = new DerOutputStream();
          digestAlgorithms.write((byte) 0xA1, streamAlgorithms); // EXPLICIT

          signerInfo.write((byte) 0xA0, digestAlgorithms);

          DerOutputStream streamSID = new DerOutputStream();
          streamSID.putOID(signer.policyOid);

          DerOutputStream digestAlgorithms2 = new DerOutputStream();
          digestAlgorithms2.putOID(ObjectIdentifier.of("1.2.804.2.1.1.1.1.1.1.5"));
          digestAlgorithms2.putNull();

          streamSID.write(DerValue.tag_Sequence, digestAlgorithms2);

          signerInfo.write(DerValue.tag_Sequence, streamSID);


          DerOutputStream isxnStream1 = new DerOutputStream();

          // cert
          DerValue subSequence1[] = new DerInputStream(signer.certificate.getEncoded()).getSequence(3);
          DerInputStream streamTBSCertificate = new DerInputStream(subSequence1[0].getDataBytes());
          DerValue v = streamTBSCertificate.getDerValue();
          if (v.tag == (byte) 0xA0) {
            v = streamTBSCertificate.getDerValue(); // serial
          }
          // serial
          DerValue serial = v;
          streamTBSCertificate.getDerValue(); // signature

          DerValue issuer = streamTBSCertificate.getDerValue(); // issuer

          DerInputStream streamIssuer =  new DerInputStream(issuer.getDataBytes());

          while (streamIssuer.available() != 0) { // until all bytes in input stream are read
            isxnStream1.putDerValue(streamIssuer.getDerValue());
          }

          DerOutputStream isxnStreamD = new DerOutputStream();
          isxnStreamD.write(DerValue.tag_Sequence, isxnStream1);
          isxnStreamD.putDerValue(serial);

          DerOutputStream isxnStreamD1 = new DerOutputStream();
          isxnStreamD1.write(DerValue.tag_Sequence, isxnStreamD);
          isxnStreamD1.putOctetString(signer.data);

          DerOutputStream keySequence = new DerOutputStream();
          keySequence.write(DerValue.tag_Sequence, isxnStreamD1);

          signerInfo.write(DerValue.tag_Sequence, keySequence);

          signerInfoArray.write((byte) 0xA1, signerInfo); // signerInfo
        }
      }

      // The SET holds the entries in the order they were added, without reordering.
      outerSignedData.write(DerValue.tag_SetOf, signerInfoArray); // signerInfos

      DerOutputStream outerContentInfoValue = new DerOutputStream();
      outerContentInfoValue.putOID(oidData);

      DerOutputStream outerCipherData = new DerOutputStream();

      if (gostOid == null) {
        outerCipherData.putOID(ObjectIdentifier.of("1.2.804.2.1.1.1.1.1.1.3")); // default cipher
      } else {
        outerCipherData.putOID(gostOid);
      }

      if (paramsEncoded == null) {
        outerCipherData.putNull();
      } else {
        outerCipherData.putDerValue(new DerValue(paramsEncoded));
      }
      outerContentInfoValue.write(DerValue.tag_Sequence, outerCipherData);

      if (authAttributes != null) {
        outerContentInfoValue.write((byte)0x80, authAttributes); // authAttr
      }
      outerSignedData.write(DerValue.tag_Sequence, outerContentInfoValue); // encryptedContentInfo

      DerOutputStream cinfoSeq = new DerOutputStream();
      cinfoSeq.write(DerValue.tag_Sequence, outerSignedData);

      DerOutputStream dataSeq = new DerOutputStream();
      // The signed-data sequence goes inside an explicit [0]. It is parsed back into a DerValue
      // only so it can be appended after the content type OID.
      dataSeq.write((byte)0xA0, cinfoSeq); // object is explicitly taged

      // ContentInfo
      outerContentInfo.putDerValue(new DerValue(dataSeq.toByteArray()));

      DerOutputStream topSequence = new DerOutputStream();
      topSequence.write(DerValue.tag_Sequence, outerContentInfo);
      return topSequence.toByteArray();

    } catch (CertificateEncodingException e) {
      throw new IOException(e.getMessage());
    }
  }
}
