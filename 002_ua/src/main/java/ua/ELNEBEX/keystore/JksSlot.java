/*
 * Reads a JKS keystore image (magic 0xFEEDFEED, version 2) held in memory and exposes its
 * private-key entries as a flat list of signing and encryption keys. The constructor checks the
 * header, then walks each private-key entry's certificate chain and records one KeystoreJksKey per
 * certificate whose key usage allows signing or encryption. The lookups by label, public key,
 * certificate id or key identifier all return an index into that list. Entry positions are never
 * cached: each access rescans the byte image from the first entry, using a RefInt cursor that the
 * read helpers advance. login must succeed before getPkcs8Key can decrypt with the cached
 * password.
 */
package ua.ELNEBEX.keystore;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

import ua.minevan.DsLib.Algorithms.CryptoAlgorithmFactory;
import ua.minevan.DsLib.Algorithms.MessageDigestAlg;
import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.CertificateException;
import ua.minevan.DsLib.DsAlgorithmException;
import ua.minevan.DsLib.DsDataCorruptedException;
import ua.minevan.DsLib.KeyStores.KeyStoreException;
import ua.minevan.DsLib.Utils.ArrayUtil;
import ua.minevan.DsLib.Utils.Ddec;

class JksSlot {
    /**
     * A null image makes an empty slot with no keys. Otherwise the input is cloned and a bad magic
     * or version raises DsDataCorruptedException.
     */
    public JksSlot(byte[] keyStoreData, String description, CryptoAlgorithmFactory algs) throws DsDataCorruptedException {
            this.algs = algs;
            this.description = description;
            loggedIn = false;
            modified = false;
            empty = (keyStoreData == null);
            if (!empty) {
                data = (byte[]) keyStoreData.clone();
                if (readBigEndianInt(0) != 0xFEEDFEED || (readBigEndianInt(4) != 0x02)){
                    throw new DsDataCorruptedException();
                }
                // Each type 1 entry is scanned twice, so all of its "_s" keys come before its "_e"
                // keys in the list. A certificate that fails to parse keeps ku at 0 and adds no
                // key.
                for (int i = 0; i < getJksEntryCount(); i++)
                    if (getJksEntryType(i) == 1){
                        int subIx = 0;
                        byte[] der = getJksEntryCertificate(i, subIx);
                        while (der != null){
                            int ku = 0;
                            try {
                                ku = (new Certificate(der)).getKu();
                            } catch (CertificateException e) {
                            }
                            // digitalSignature | nonRepudiation
                            if ((ku & 0xc0) != 0){
                                KeystoreJksKey key = new KeystoreJksKey();
                                key.label = getJksEntryLabel(i) + "_s";
                                key.keySubIx = 0;
                                key.certSubIx = subIx;
                                key.entryIx = i;
                                keys.add(key);
                            }
                            subIx++;
                            der = getJksEntryCertificate(i, subIx);
                        }
                        subIx = 0;
                        der = getJksEntryCertificate(i, subIx);
                        while (der != null){
                            int ku = 0;
                            try {
                                ku = (new Certificate(der)).getKu();
                            } catch (CertificateException e) {
                            }
                            // keyEncipherment | dataEncipherment | keyAgreement
                            if ((ku & 0x38) != 0){
                                KeystoreJksKey key = new KeystoreJksKey();
                                key.label = getJksEntryLabel(i) + "_e";
                                key.keySubIx = 1;
                                key.certSubIx = subIx;
                                key.entryIx = i;
                                keys.add(key);
                            }
                            subIx++;
                            der = getJksEntryCertificate(i, subIx);
                        }
                    }
            }
    };
    /**
     * Copies count bytes starting at start; an out-of-range start or count makes System.arraycopy
     * throw.
     */
    private static byte[] ArrayExtract(byte[] buf, int start, int count){
        byte[] result = new byte[count];
        System.arraycopy(buf, start, result, 0, count);
        return result;
    }
    /**
     * Decodes four bytes as a big-endian int, e.g. FE ED FE ED gives 0xFEEDFEED.
     */
    private int readBigEndianInt(int ix0){
            return ((data[ix0 + 0] & 255) << 24) | ((data[ix0 + 1] & 255) << 16) | ((data[ix0 + 2] & 255) << 8) | (data[ix0 + 3] & 255);
    }
    /**
     * Returns the certIx-th DER certificate of a private-key entry or the single certificate of a
     * trusted entry, or null for an out-of-range index, a missing chain position, an unknown type
     * or any parse exception.
     */
    private byte[] getJksEntryCertificate(int entryIx, int certIx){
        if (entryIx >= getJksEntryCount()){
            return null;
        }
        try{
            // The cursor steps over the type, alias and timestamp in the same order as
            // getJksEntryPosition, so both stay aligned with the entry layout.
            RefInt pos = new RefInt(getJksEntryPosition(entryIx));
            int type = readInt(pos);
            readName(pos);
            readTime(pos);
            if (type == 1){
                readDer(pos); // key;
                int certCount = readInt(pos);
                for (int i = 0; i < certCount; i++){
                    readName(pos); // cert type
                    byte[] der = readDer(pos);
                    if (i == certIx){
                        return der;
                    }
                }
            }
            else if (type == 2){
                readName(pos); // cert type
                return readDer(pos);
            }
            else{
                return null;
            }
            return null;
        } catch (Exception e) {
            return null;
        }

    };

    /**
     * The entry count is the third header int, after the magic and the version.
     */
    private int getJksEntryCount(){
        if (empty)
            return 0;
        return readBigEndianInt(8);
    };
    private String getJksEntryLabel(int entryIx) throws DsDataCorruptedException {
        if (entryIx >= getJksEntryCount()){
            return null;
        }
        int pos = getJksEntryPosition(entryIx);
        // The alias starts four bytes into the entry, after the type int.
        return readName(new RefInt(pos + 4));
    };
    /**
     * Entries vary in length, so this skips entryIx entries one by one, starting at offset 12,
     * just past the three header ints. It does not check entryIx against the count.
     */
    private int getJksEntryPosition(int entryIx) throws DsDataCorruptedException {
        int pos = 12;
        for (int i = entryIx; i > 0; i--) {
            int type = readInt(new RefInt(pos));
            RefInt posref = new RefInt(pos + 4);
            readName(posref);
            readTime(posref);
            if (type == 1){
                readDer(posref); // key;
                int certCount = readInt(posref);
                for (int c = 0; c < certCount; c++){
                    readName(posref); // cert type
                    readDer(posref);
                }
            }
            else if (type == 2){
                readName(posref); // cert type
                readDer(posref);
            }
            // After a skip, posref points at the next entry. An entry type other than 1 or 2 only
            // has its type, alias and timestamp skipped.
            pos = posref.v;
        }
        return pos;
    };
    private int getJksEntryType(int entryIx) throws DsDataCorruptedException {
        // 1 - private key entry; 2 - trusted certificate
        if (entryIx >= getJksEntryCount()){
            return 0;
        }
        int pos = getJksEntryPosition(entryIx);
        return readInt(new RefInt(pos));
    };
    private byte[] data;
    private CryptoAlgorithmFactory algs;
    private String cachedPsw;
    private boolean loggedIn;
    public boolean modified;
    public String description;
    public String fileName;
    public boolean empty;

    protected static class RefInt{
        int v;
        public RefInt(int value){
            v = value;
        }
    }
    protected static class KeystoreJksKey{
        public int entryIx;
        /**
         * Chooses how getPkcs8Key treats the decrypted entry key: 0 returns it as is, 1 passes it
         * to DatSlot.ParseEncryptionKey.
         */
        public int keySubIx; // 0 - signing or public encrypt; 1 - private encrypt data
        /**
         * Position in the entry's chain of the certificate whose key usage produced this key.
         */
        public int certSubIx;
        public String label;

    }
    private ArrayList<KeystoreJksKey> keys = new ArrayList<KeystoreJksKey>();

    public int certByPublic(byte[] pubKey){
        int i;
        if (pubKey == null)
            return -1;
        try{
            // Only the element taken from pubKey by Ddec is compared against each certificate's
            // public key. A null certificate or any parse exception ends the search with -1.
            pubKey = Ddec.TryGetElementBuf(pubKey, "Ss" + "G");
            for (i = 0; i < getEntriesCount(); i++){
                byte[] buf = new Certificate(getJksEntryCertificate(keys.get(i).entryIx, keys.get(i).certSubIx)).getPublicKey();
                if (Arrays.equals(pubKey, buf)){
                    return i;
                }
            };
            return -1;
        } catch (Exception e){
        }
        return -1;
    }

    /**
     * index is a raw JKS entry index, not a position in keys. The protected key is laid out as a
     * 20-byte seed, the encrypted bytes, then a 20-byte SHA-1 check value. So a 60-byte blob
     * yields 20 key bytes, and anything of 40 bytes or less is rejected.
     */
    public byte[] decryptKey(int index, String password){
        int j, p;
        byte[] iteration_vector, saltsum, connect_data, hash, key;
        MessageDigestAlg hmd;

        try {
            RefInt pos = new RefInt(getJksEntryPosition(index));
            // SHA-1
            hmd = algs.getDigestAlg("1.3.14.3.2.26", null, null);
            if (readInt(pos) != 1 /* keys type */)
                return null;
            readName(pos); // alias;
            readTime(pos);

            connect_data = Ddec.TryGetElementBuf(readDer(pos), "SsQ");
            if (connect_data == null || connect_data.length <= 40)
                return null;
            key = ArrayUtil.AsBigEndianUnicode(password);
            iteration_vector = ArrayExtract(connect_data, 0, 20);
            saltsum = ArrayExtract(connect_data, 20, connect_data.length - 20 - 20);
            // Each round hashes the UTF-16BE password with the previous digest, giving 20
            // keystream bytes to XOR into saltsum. A 25-byte saltsum takes two rounds, and only 5
            // bytes of the second digest are used.
            p = 0;
            while (p < saltsum.length)
            {
                hmd.update(key);
                hmd.update(iteration_vector);
                iteration_vector = hmd.getDigest();
                for (j = 0; j < 20; j++)
                    if (p < saltsum.length)
                    {
                        saltsum[p] = (byte) (saltsum[p] ^ iteration_vector[j]);
                        p++;
                    }
            }

            // SHA-1 of the password and the decrypted bytes must equal the trailing 20 bytes. A
            // wrong password fails here and returns null.
            hmd.update(key);
            hmd.update(saltsum);
            hash = hmd.getDigest();
            if (!Arrays.equals(ArrayExtract(connect_data, connect_data.length - 20, 20), hash))
                return null;
            return saltsum;
        } catch (DsDataCorruptedException e) {
        }
        return null;
    }

    public byte[] getEncoded() throws DsAlgorithmException, KeyStoreException {
        return (byte[]) data.clone();
    }

    public int getEntriesCount(){
        return keys.size();
    }

    /**
     * Only certIx 0 is accepted; it returns the single certificate recorded for that key, not the
     * whole chain.
     */
    public byte[] getEntryCertificate(int entryIx, int certIx){
        if (entryIx >= getEntriesCount() || certIx > 0)
            return null;
        return getJksEntryCertificate(keys.get(entryIx).entryIx, keys.get(entryIx).certSubIx);
    }

    public String getEntryLabel(int entryIx){
        if (entryIx >= getEntriesCount())
            return null;
        return keys.get(entryIx).label;
    }

    /**
     * Every listed key reports type 1. Any index at or past the end reports 0.
     */
    public int getEntryType(int entryIx){
        return  (entryIx < getEntriesCount()) ? 1 : 0;
    }

    /**
     * Decrypts with the password cached by login, so it only works after a successful login. An ix
     * outside the key list makes ArrayList.get throw.
     */
    public byte[] getPkcs8Key(int ix){
        byte[] dec = decryptKey(keys.get(ix).entryIx, cachedPsw);
        if (dec == null || keys.get(ix).keySubIx == 0)
            return dec;
        if (keys.get(ix).keySubIx == 1){
            return DatSlot.ParseEncryptionKey(dec);
        }
        return null;
    }
    public boolean isLoggedIn(){
        return loggedIn;
    }
    /**
     * entryIx is a raw JKS entry index. The result is true only when the chain has a second
     * certificate and its subject DN matches the first one's.
     */
    public boolean isTwoKeyEntry(int entryIx) throws DsDataCorruptedException {
        byte[] cert0 = getJksEntryCertificate(entryIx, 0);
        byte[] cert1 = getJksEntryCertificate(entryIx, 1);
        if (cert1 == null)
            return false;
        try {
            byte[] subj1 = (new Certificate(cert0)).getSubjectDN();
            byte[] subj2 = (new Certificate(cert1)).getSubjectDN();
            return Arrays.equals(subj1, subj2);
        } catch (CertificateException e) {
            return false;
        }
    }
    /**
     * Returns the first key whose certificate accepts certId. A certificate that cannot be built
     * ends the search with -1.
     */
    public int keyByCertId(byte[] certId){
        int i;
        try {
            for (i = 0; i < getEntriesCount(); i++){
                if ((new Certificate(getJksEntryCertificate(keys.get(i).entryIx, keys.get(i).certSubIx))).isMyIdentifier(certId))
                    return i;
            }

        } catch (Exception e){
        }
        return -1;
    }
    public int keyByKeyIdentifier(byte[] keyid){
        int i;
        try{
            for (i = 0; i < getEntriesCount(); i++)
            {
                byte[] id = new Certificate(getJksEntryCertificate(keys.get(i).entryIx, keys.get(i).certSubIx)).getSubjectKeyIdentifier();
                if (Arrays.equals(id, keyid))
                    return i;
            }
        } catch (Exception e){
        }
        return -1;

    }
    /**
     * A null label throws NullPointerException, because equals is called on it.
     */
    public int keyByLabel(String label){
        int i;
        for (i = 0; i < getEntriesCount(); i++)
        {
            if (label.equals(keys.get(i).label))
                return i;
        }
        return -1;
    }
    public int keyByPublic(byte[] pubKey){
        int i;
        try{
            pubKey = Ddec.TryGetElementBuf(pubKey, "Ss" + "G");
            for (i = 0; i < getEntriesCount(); i++)
            {
                byte[] cert = getJksEntryCertificate(keys.get(i).entryIx, keys.get(i).certSubIx);
                byte[] pk = new Certificate(cert).getPublicKey();
                if (Arrays.equals(pubKey, pk))
                    return i;
            }
        } catch (Exception e){
        }
        return -1;
    }
    /**
     * Returns the subject key identifier of the first key with this label, or null if none matches
     * or its certificate cannot be parsed.
     */
    public byte[] keyIdByLabel(String label){
        int i;
        try {
            for (i = 0; i < getEntriesCount(); i++){
                if (!label.equals(keys.get(i).label))
                    continue;
                byte[] spki = new Certificate(getJksEntryCertificate(keys.get(i).entryIx, keys.get(i).certSubIx)).getSubjectKeyIdentifier();
                if (spki == null)
                    return null;
                else
                    return spki;
            }

        } catch (Exception e){
        }
        return null;
    }
    /**
     * Calling this while logged in throws. For an empty slot, the password only has to match
     * cachedPsw.
     */
    public boolean login(String sPassword) throws KeyStoreException {
        if (loggedIn){
            throw new KeyStoreException("already loggedIn", null);
        }
        if (empty){
            if (cachedPsw != null && cachedPsw.equals(sPassword)){
                loggedIn = true;
                return loggedIn;
            }else{
                return false;
            }
        }
        int i;
        byte[] pkey_data = null;
        // Each signing key (keySubIx 0) is decrypted in turn, but only the last one's result
        // decides success. With no signing keys, login fails.
        for (i = 0; i < getEntriesCount(); i++)
        {
            if (keys.get(i).keySubIx == 0)
                pkey_data = decryptKey(keys.get(i).entryIx, sPassword);
        }
        if (pkey_data == null)
            return false;
        cachedPsw = sPassword;
        loggedIn = true;
        return true;
    }
    public void logout(){
        cachedPsw = null;
        loggedIn = false;
    }
    /**
     * A 4-byte length is followed by that many bytes. The cursor moves past them before the 0 to
     * 256 KiB length check, so it has already advanced when the exception is thrown.
     */
    public byte[] readDer(RefInt mark) throws DsDataCorruptedException {
        int len = readBigEndianInt(mark.v);
        int start = (mark.v += 4);
        mark.v += len;
        if (len < 0 || len > 256 * 1024)
            throw new DsDataCorruptedException();
        return ArrayExtract(data, start, len);
    };

    /**
     * Reads the int at the cursor and advances the cursor by four bytes.
     */
    public int readInt(RefInt mark){
        mark.v += 4;
        return readBigEndianInt(mark.v - 4);
    };

    /**
     * A 2-byte big-endian length is followed by that many bytes decoded as UTF-8. A length of 5
     * moves the cursor by 7.
     */
    public String readName(RefInt mark) {
        int len = ((data[mark.v] & 255) << 8) | (data[mark.v + 1] & 255);
        int start = (mark.v += 2);
        mark.v += len;
        try {
            return new String(data, start, len, "UTF8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    };

    /**
     * Skips the 8-byte timestamp without decoding it and always returns 0.
     */
    public int readTime(RefInt mark){
        mark.v += 8;
        return 0;
    };
}
