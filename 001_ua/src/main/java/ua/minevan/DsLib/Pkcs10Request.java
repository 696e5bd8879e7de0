/*
 * Builds a PKCS#10 certification request, or a self-signed certificate, signed with the PrivateKey
 * passed to the constructor. Callers collect subject components and extensions as ready-made DER
 * blobs in two lists. getEncoded or getEncodedAsCert then wraps those lists together with the
 * key's SubjectPublicKeyInfo into tbs data, and signAndEncode signs that data and adds the
 * algorithm identifier. The output keeps the order of the add calls, and setSubjectDN replaces the
 * subject list.
 */
package ua.minevan.DsLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import ua.minevan.DsLib.PrivateKeys.PrivateKey;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DdecException;
import ua.minevan.DsLib.Utils.DerEncoder;

public class Pkcs10Request {

    // Создает объект запроса на сертификат с использованием указанного ключа.
    // Параметры
    // privateKey - закрытый ключ
    public Pkcs10Request(PrivateKey key)
    {
        // A null key is accepted here; getPublicKeyInfo and addExtensionSubjectKeyId later reject
        // it with DsInvalidOperationException.
        privateKey = key;
    }

    // Добавляет составную часть в имя владельца.
    // Параметры
    // nameKey - один из идентификаторов поля DN списка:
    //              {"CN", "SN", "?", "C", "L", "ST", "O", "OU", "T", "?", "?", "?", "?", "G", "I", "?", "DC", "E", "STREET"}
    // nameUtf8 - значение соответствующее nameKey
    public final void addSubjectName(String nameKey, String nameUtf8)
            throws DsInvalidParamException {

        String oid = nameKey;

        if (nameKey.charAt(0) >= 'A')// nameKey не OID
        {
            // поиск OID по nameKey
            oid = null;

            for (ST_X500KeysOidsTp st : X500KeysOidsTp)
                if (nameKey.equals(st.key)) {
                    oid = st.oid;
                    break;
                }

            if (oid == null)
                throw new DsInvalidParamException();
        }

        // поиск типа по OID
        byte tag = 0;
        // по умолчанию тип, если заданный в nameKey тип отсутствует

        for (ST_X500KeysOidsTp st: X500KeysOidsTp)
            if (oid.equals(st.oid)) {
                tag = st.tag;
                break;
            }

        // Tag 0 in a table row or an OID missing from the table both fall back to 12 (UTF8String);
        // for example, "CN" is encoded as UTF8String.
        if (tag == 0)
            tag = 12; // кодировка по умолчанию

        DerEncoder e = new DerEncoder();
        e.SeqBegin();
        e.addOid(oid);
        e.addSpecific(tag, nameUtf8);
        e.SeqEnd();

        // Each entry is a bare SEQUENCE { OID, value }; getSubjectDN puts each one in its own SET,
        // so every call adds a separate RDN.
        subject.add(e.getEncoded());
    }

    //----------------------------------------------------------------------------------------------------------

    // Добавляет данные как составную часть в имя владельца.
    // Параметры
    // oid - значение OID идентификатора составной части
    // derData - значения DER-данных составной части
    public final void addSubjectComponent(String oid, byte[] derData)
    {
        DerEncoder e = new DerEncoder();
        e.SeqBegin();
        e.addOid( oid );
        // derData is inserted as-is, so it must be a complete DER element including its tag and
        // length.
        e.addObject(derData);
        e.SeqEnd();

        subject.add(e.getEncoded());
    }

    //----------------------------------------------------------------------------------------------------------

    // Устанавливает имя владельца из строки формата Name.
    // Параметры
    // pDn - имя владельца в формате Name
    public final void setSubjectDN(byte[] pDn)
    {
        // The old components are dropped first. A component whose inner lookup fails is skipped
        // without error, which shortens the subject instead of failing the call.
        subject.clear();

        Ddec.DerSearchRec sr = Ddec.DerFindFirstElement(pDn, "S");
        while (sr != null) {
            try {
                subject.add(Ddec.DerGetElementBuf(sr.der, "U"));
            } catch (DdecException e) {
            }
            sr = Ddec.DerFindNextElement(sr);
        }
    }

    //----------------------------------------------------------------------------------------------------------

    // Добавляет атрибут запроса на сертификат.
    // Параметры
    // oid - OID атрибута
    // critical - критический атрибут
    // pExt - DER-код значения атрибута
    public final void addExtension(String oid, boolean critical, byte[] pExt)
    {
        DerEncoder e = new DerEncoder();
        e.SeqBegin();
        e.addOid(oid);
        // The BOOLEAN is written only when it is true, because DER leaves out a field that equals
        // its DEFAULT FALSE.
        if (critical)
            e.addBool(true);
        e.OctetBegin();
        e.addObject(pExt);
        e.OctetEnd();
        e.SeqEnd();

        extensions.add( e.getEncoded() );
    }

    //----------------------------------------------------------------------------------------------------------

    // Добавляет в запрос стандартный атрибут расширения KeyUsage.
    // Параметры
    // ku - маска настроек расширения KeyUsage (digitalSignature = 0x80, nonRepudiation = 0x40, keyEncipherment = 0x20,
    // dataEncipherment= 0x10, keyAgreement= 0x08, keyCertSign= 0x04, cRLSign= 0x02)
    public final void addExtensionKu(byte ku)
    {
        // критичный атрибут всегда

        byte [] encoded = {0x03, 0x02, 0, ku};

        // encoded[2] is the BIT STRING's unused-bits count, raised once for each trailing zero
        // bit. For example, ku 0x80 gives 7 and ku 0xA0 gives 5; the extension is always marked
        // critical.
        if ((ku & 1) == 0)
            encoded[2] = 1;
        if ((ku & 3) == 0)
            encoded[2] = 2;
        if ((ku & 7) == 0)
            encoded[2] = 3;
        if ((ku & 15) == 0)
            encoded[2] = 4;
        if ((ku & 31) == 0)
            encoded[2] = 5;
        if ((ku & 63) == 0)
            encoded[2] = 6;
        if ((ku & 127) == 0)
            encoded[2] = 7;

        addExtension("2.5.29.15", true, encoded);
    }

    //----------------------------------------------------------------------------------------------------------

    // Добавляет в запрос стандартный атрибут расширения ExtendedKeyUsage.
    // Параметры
    // ekuList - список OIDов настроек расширения ExtendedKeyUsage
    public final void addExtensionEku(boolean critical, String ekuList)
    {
        DerEncoder e = new DerEncoder();
        e.SeqBegin();

        // The list is split on commas and spaces, and the empty tokens left by ", " are dropped.
        // For example, "a, b" yields the two OIDs a and b.
        String[] ekuStrings = ekuList.split("[, ]");

        for (String s: ekuStrings) {
            if (!s.equals(""))
                e.addOid(s);
        }
        e.SeqEnd();

        addExtension("2.5.29.37", critical, e.getEncoded());
    }

    //----------------------------------------------------------------------------------------------------------

    // Добавляет в запрос стандартный атрибут расширения AlternativeName_RFC-822Name.
    // Параметры
    // email - почтовый адрес
    public final void addExtensionRfc822Name(String email)
    {
        DerEncoder e = new DerEncoder();
        e.SeqBegin();
        // Tag 0x81 is the context-specific [1] rfc822Name choice of GeneralName; the extension is
        // added as non-critical.
        e.addSpecific((byte)0x81, email);
        e.SeqEnd();

        addExtension("2.5.29.17", false, e.getEncoded());
    }

    //----------------------------------------------------------------------------------------------------------

    // Добавляет в запрос стандартный атрибут расширения SubjectKeyIdentifier, когда это позволяет ключ.
    // Параметры
    //     отсутствуют.
    public final void addExtensionSubjectKeyId()
            throws DsException
    {
        if (privateKey == null)
            throw new DsInvalidOperationException();

        byte[] keyInfo = getPublicKeyInfo();

        byte[] pKey;
        try {
            // The extracted element is hashed with the key's own digest, update before get. The
            // digest goes into an OCTET STRING as the non-critical key identifier.
            pKey = Ddec.DerGetElementBuf(keyInfo, "SsG");
        } catch (DdecException e) {
            throw new DsDataCorruptedException();
        }

        privateKey.digestUpdate(pKey);
        byte[] dg = privateKey.digestGet();

        DerEncoder e = new DerEncoder();
        e.addOctets(dg);

        addExtension("2.5.29.14", false, e.getEncoded());
    }

    public byte [] getSubjectDN()
    {
        // One SET per stored component inside a SEQUENCE; an empty subject gives an empty
        // SEQUENCE.
        DerEncoder e = new DerEncoder();
        e.SeqBegin();
        for (byte[] b: subject)
        {
            e.SetBegin();
            e.addObject(b);
            e.SetEnd();
        }
        e.SeqEnd();
        return e.getEncoded();
    }

    public byte [] getExtensions()
    {
        // The same SEQUENCE is placed in the request's extensionRequest attribute and in the
        // certificate's [3] field.
        DerEncoder e = new DerEncoder();
        e.SeqBegin();
        for (byte[] ext: extensions)
        {
            e.addObject(ext);
        }
        e.SeqEnd();
        return e.getEncoded();
    }

    public byte [] getPublicKeyInfo()
            throws DsException
    {
        if (privateKey == null)
            throw new DsInvalidOperationException();

        return privateKey.getPublicKeyInfo();
    }

    public String getPublicKeyAlgOid()
            throws DsException
    {
        byte[] pkInfo = getPublicKeyInfo();

        try {
            return Ddec.DerGetElementOid(pkInfo, "SSD");
        } catch (DdecException e) {
            throw new DsDataCorruptedException();
        }
    }

    public byte[] getEncoded()
        throws DsException
    {
        // Version 0, subject, public key info and, only when extensions exist, the [0] attributes
        // holding one extensionRequest attribute (1.2.840.113549.1.9.14) with the extensions
        // inside.
        DerEncoder tbs = new DerEncoder();

        tbs.SeqBegin();
        tbs.addInteger(0);
        tbs.addObject(getSubjectDN());
        tbs.addObject(getPublicKeyInfo());

        if (extensions.size() > 0)
        {
            tbs.SpecificBegin((byte)0xA0);
                tbs.SeqBegin();
                    tbs.addOid("1.2.840.113549.1.9.14");
                    tbs.SetBegin();
                        tbs.addObject(getExtensions());
                    tbs.SetEnd();
                tbs.SeqEnd();
            tbs.SpecificEnd();
        }

        tbs.SeqEnd();

        return signAndEncode(tbs.getEncoded());
    }

    public byte[] getEncodedAsCert()
        throws DsException
    {
        DerEncoder tbs = new DerEncoder();

        tbs.SeqBegin();
        {
            // Version [0] 2 marks an X.509 v3 certificate. The serial is the current millisecond
            // time cast to int, which keeps its low 32 bits.
            tbs.SpecificBegin((byte)0xA0);
                tbs.addInteger(2);
            tbs.SpecificEnd();

            tbs.addInteger( (int)System.currentTimeMillis() );

            tbs.SeqBegin();
                tbs.addOid(privateKey.getHashWithSignOid());
                tbs.addDerParams(privateKey.getHashWithSignParams());
            tbs.SeqEnd();

            // The issuer equals the subject, so the result is self-signed with the same key that
            // signs it.
            tbs.addObject(getSubjectDN());

            tbs.SeqBegin();
                Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

                c.set(Calendar.MILLISECOND, 0); // trim to minutes
                c.set(Calendar.SECOND, 0);
                tbs.addTime(c.getTimeInMillis());

                // notAfter is one calendar year after notBefore; for example, 10:15:00 on one day
                // gives 10:15:00 on the same date a year later.
                c.set(Calendar.YEAR, c.get(Calendar.YEAR)+1);
                tbs.addTime(c.getTimeInMillis());
            tbs.SeqEnd();

            tbs.addObject(getSubjectDN());
            tbs.addObject(getPublicKeyInfo());

            if (extensions.size() > 0) {
                tbs.SpecificBegin((byte) 0xA3);
                tbs.addObject(getExtensions());
                tbs.SpecificEnd();
            }
        }
        tbs.SeqEnd();

        return signAndEncode(tbs.getEncoded());
    }

    class ST_X500KeysOidsTp
    {
        public ST_X500KeysOidsTp(String _key, String _oid, byte _tag)
        {
            key=_key;
            oid=_oid;
            tag=_tag;
        }

        public String key;
        public String oid;
        public byte tag;
    }

    /**
     * The table is searched in order and the first match wins; tag 0 means the UTF8String default.
     */
    final ST_X500KeysOidsTp X500KeysOidsTp[] =
    {
            //         key      oid                    tag
            new ST_X500KeysOidsTp("CN", "2.5.4.3",   (byte)0),

            new ST_X500KeysOidsTp("SN", "2.5.4.4",   (byte)0),
            new ST_X500KeysOidsTp("?",  "2.5.4.5",   (byte)0x13),
            new ST_X500KeysOidsTp("C",  "2.5.4.6",   (byte)0x13),
            new ST_X500KeysOidsTp("L",  "2.5.4.7",   (byte)0),
            new ST_X500KeysOidsTp("ST", "2.5.4.8",   (byte)0),

            new ST_X500KeysOidsTp("O",  "2.5.4.10",  (byte)0),
            new ST_X500KeysOidsTp("OU", "2.5.4.11",  (byte)0),
            new ST_X500KeysOidsTp("T",  "2.5.4.12",  (byte)0),

            new ST_X500KeysOidsTp("?",  "2.5.4.20",  (byte)0x13),
            new ST_X500KeysOidsTp("?",  "2.5.4.24",  (byte)0x12),
            new ST_X500KeysOidsTp("?",  "2.5.4.25",  (byte)0x12),
            new ST_X500KeysOidsTp("?",  "2.5.4.27",  (byte)0x13),

            new ST_X500KeysOidsTp("G",  "2.5.4.42",  (byte)0),
            new ST_X500KeysOidsTp("I",  "2.5.4.43",  (byte)0),

            new ST_X500KeysOidsTp("?",  "2.5.4.46",  (byte)0x13),
            new ST_X500KeysOidsTp("DC",  "0.9.2342.19200300.100.1.25",(byte)0x16),
            new ST_X500KeysOidsTp("E",  "1.2.840.113549.1.9.1",      (byte)0x16),
            new ST_X500KeysOidsTp("STREET",  "2.5.4.9",  (byte)0),
    };

    /**
     * Encoded components and extensions in the order they were added; both lists are read by every
     * encode call.
     */
    ArrayList<byte[]> subject = new ArrayList<>();
    ArrayList<byte[]> extensions = new ArrayList<>();
    PrivateKey privateKey;

    byte[] signAndEncode(byte[] tbsData)
            throws DsException
    {
        // The signature covers exactly the tbs bytes that are embedded below, so tbsData must not
        // change between signing and wrapping.
        privateKey.signatureUpdate(tbsData);
        byte[] sg = privateKey.signatureGetAsRequest();

        DerEncoder e = new DerEncoder();
        e.SeqBegin();
        e.addObject(tbsData);
        e.SeqBegin();
        // The algorithm identifier is built from the same key calls as in getEncodedAsCert, so in
        // a certificate the inner and outer identifiers agree.
        e.addOid(privateKey.getHashWithSignOid());
        e.addDerParams(privateKey.getHashWithSignParams());
        e.SeqEnd();
        e.BitstringBegin();
        e.addObject(sg);
        e.BitstringEnd();
        e.SeqEnd();

        return e.getEncoded();
    }
}
