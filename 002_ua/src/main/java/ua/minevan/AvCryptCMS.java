/*
 * Builds and opens enveloped data. A random GOST28147 session key encrypts the payload. For each
 * recipient certificate, an ephemeral DSTU4145 key pair and a key agreement give a key-encryption
 * key, which wraps the session key into a CmsSignedDataBuilder entry. The encrypt methods share
 * buildEnvelope and differ only in whether they encrypt the data themselves or hand back the
 * cipher. On the way back, EnvelopeReader parses the envelope for one certificate.
 * createDecryptCipher then repeats the agreement with the private key, unwraps the session key and
 * returns a decrypting cipher. Results with several parts come back as Object arrays, and callers
 * must follow their element order.
 */
package ua.minevan;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.zip.DataFormatException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.security.cert.CertificateException;

import sun.security.util.DerInputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;

public class AvCryptCMS {

    /**
     * Every Cipher lookup names this provider. The KeyGenerator, KeyPairGenerator,
     * AlgorithmParameters and KeyAgreement lookups do not, so those resolve through the registered
     * provider list.
     */
    private static final String PROVIDER = "AvtorJcaProv";

    /**
     * getEncoded of a public key gives an X.509 SubjectPublicKeyInfo. The code takes its first
     * element (the AlgorithmIdentifier) and returns the encoding of that element's second entry,
     * the parameters. Malformed DER throws IOException, and an identifier without parameters makes
     * the index 1 lookup throw.
     */
    private static byte[] extractKeyValue(PublicKey key)
            throws IOException {
        DerValue[] seq =
                new DerInputStream(key.getEncoded()).getSequence(2);
        return new DerInputStream(seq[0].toByteArray()).
                getSequence(2)[1].toByteArray();
    }

    /**
     * Reads the parameters from extractKeyValue as a sequence and returns its second element. It
     * returns null when there is only one element or parsing throws IOException. That null flows
     * into the GOST28147AlgorithmParameterSpec of the wrap and unwrap ciphers.
     */
    private static byte[] extractKeyParams(PublicKey key) {
        try {
            byte[] keyValue = extractKeyValue(key);
            DerValue[] seq = new DerInputStream(keyValue).getSequence(2);
            if (seq.length <= 1) return null;
            return seq[1].toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Matches the dotted OID string exactly, ignoring case. Any OID outside the six listed throws
     * instead of falling back.
     */
    static String oidToAlgorithm(ObjectIdentifier id)
            throws NoSuchAlgorithmException {
        String oid = id.toString();
        String algo;
        if (oid.equalsIgnoreCase("1.2.804.2.1.1.1.1.3.1.1")) {
            algo = "AVTORDH";
        } else if (oid.equalsIgnoreCase("1.2.804.2.1.1.1.1.3.5")) {
            algo = "ECDHSTD";
        } else if (oid.equalsIgnoreCase("1.2.804.2.1.1.1.1.3.4")) {
            algo = "ECDHCFT";
        } else if (oid.equalsIgnoreCase("1.2.804.2.1.1.1.1.1.1.2")) {
            algo = "GOST28147/CNT/NoPadding";
        } else if (oid.equalsIgnoreCase("1.2.804.2.1.1.1.1.1.1.3")) {
            algo = "GOST28147/CFB/NoPadding";
        } else if (oid.equalsIgnoreCase("1.2.804.2.1.1.1.1.1.1.1")) {
            algo = "GOST28147/ECB/PKCS5Padding";
        } else {
            throw new NoSuchAlgorithmException(id.toString() +
                    " not supported");
        }
        return algo;
    }

    /**
     * Inverts oidToAlgorithm for all six names, and also maps bare "GOST28147" to the CFB OID. A
     * round trip of "GOST28147" therefore comes back as "GOST28147/CFB/NoPadding". The empty
     * starting value is never returned, because unknown names throw.
     */
    static String algorithmToOid(String algo)
            throws NoSuchAlgorithmException {
        String oid = "";
        if (algo.equalsIgnoreCase("AVTORDH")) {
            oid = "1.2.804.2.1.1.1.1.3.1.1";
        } else if (algo.equalsIgnoreCase("ECDHSTD")) {
            oid = "1.2.804.2.1.1.1.1.3.5";
        } else if (algo.equalsIgnoreCase("ECDHCFT")) {
            oid = "1.2.804.2.1.1.1.1.3.4";
        } else if (algo.equalsIgnoreCase("GOST28147/CNT/NoPadding")) {
            oid = "1.2.804.2.1.1.1.1.1.1.2";
        } else if (algo.equalsIgnoreCase("GOST28147/ECB/PKCS5Padding")) {
            oid = "1.2.804.2.1.1.1.1.1.1.1";
        } else if (algo.equalsIgnoreCase("GOST28147")
                  || algo.equalsIgnoreCase("GOST28147/CFB/NoPadding")) {
            oid = "1.2.804.2.1.1.1.1.1.1.3";
        } else {
            throw new NoSuchAlgorithmException(algo);
        }
        return oid;
    }

    //returns array {CmsSignedDataBuilder, Cipher}
    private Object[] buildEnvelope(AlgorithmParameterSpec params,
                        Certificate[] certs, String keyAlgorithm, String flavor)
            throws NoSuchAlgorithmException, NoSuchProviderException,
                InvalidAlgorithmParameterException, InvalidKeyException, IOException {

        // The check runs before any key is generated. Any other spec type fails with the unchecked
        // InvalidParameterException.
        if ((params != null) && !(params instanceof GOST28147AlgorithmParameterSpec)) {
            throw new InvalidParameterException(Consts.GetMsgError(16));
        }

        try {
            CmsSignedDataBuilder sb = new CmsSignedDataBuilder();

            // Generate random session key
            KeyGenerator keygen = KeyGenerator.getInstance("GOST28147");
            // One session key serves all recipients; each certificate only gets its own wrapped
            // copy of it.
            SecretKey sessionKey = keygen.generateKey();

            // Encrypt data
            Cipher cipher = Cipher.getInstance(keyAlgorithm, PROVIDER);
            // With null params, the provider chooses the IV, which is read back later through
            // cipher.getIV().
            cipher.init(Cipher.ENCRYPT_MODE, sessionKey, params);

            // With an empty certs array the loop never runs, so the builder gets no recipients.
            // The cipher is still returned initialised.
            for (int pos=0; pos < certs.length; pos++) {

                // Generate ephemeral key pair
                KeyPairGenerator kpg = KeyPairGenerator.getInstance("DSTU4145");
                // A fresh ephemeral pair is made per certificate, on the domain parameters taken
                // from that recipient's key.
                PublicKey pk = certs[pos].getPublicKey();
                String agreement, dhAlgorithm, algorithm="";

                // The flavor fixes both the agreement (its own name) and the wrap transform:
                // AVTORDH uses AVWRAP, and ECDHSTD or ECDHCFT use GOSTWRAP. Any other flavor
                // throws on the first certificate.
                if (flavor.equalsIgnoreCase("AVTORDH")) {
                    agreement = flavor;
                    algorithm = "AVWRAP";
                } else if (flavor.equalsIgnoreCase("ECDHSTD") || flavor.equalsIgnoreCase("ECDHCFT")) {
                    agreement = flavor;
                    algorithm = "GOSTWRAP";
                } else {
                    throw new NoSuchAlgorithmException(flavor);
                }
                AlgorithmParameterSpec pms;
                try {
                    byte [] keyBytes = extractKeyValue(pk);
                    AlgorithmParameters pmsr = AlgorithmParameters.getInstance("DSTU4145");
                    // The recipient key's parameters initialise pms. Both key generation and the
                    // agreement use pms, so the ephemeral key and the recipient key share one
                    // domain.
                    pmsr.init(keyBytes);
                    pms = pmsr.getParameterSpec(DSTU4145AlgorithmParameterSpec.class);
                } catch (InvalidParameterSpecException e) {
                    // The checked InvalidParameterSpecException is rethrown as the declared
                    // InvalidAlgorithmParameterException.
                    throw new InvalidAlgorithmParameterException(e);
                }

                kpg.initialize(pms);
                KeyPair pair = kpg.generateKeyPair();

                // Generate key agreement
                KeyAgreement ka = KeyAgreement.getInstance(agreement);
                // The ephemeral private key is combined with the recipient's public key. The
                // recipient later rebuilds the same kek from its private key and the stored
                // ephemeral public key.
                ka.init(pair.getPrivate(), pms);
                ka.doPhase(certs[pos].getPublicKey(), true);
                SecretKey kek = ka.generateSecret(agreement);

                // Wrap session key
                dhAlgorithm = keyAlgorithm;
                // Swaps the mode segment of keyAlgorithm for the wrap name and keeps the padding.
                // "GOST28147/CFB/NoPadding" with GOSTWRAP gives "GOST28147/GOSTWRAP/NoPadding".
                // "GOST28147/ECB/PKCS5Padding" with AVWRAP gives "GOST28147/AVWRAP/PKCS5Padding".
                // Bare "GOST28147" becomes "GOST28147/GOSTWRAP/NoPadding".
                int pos1 = dhAlgorithm.indexOf("/");
                String dhAlgo = "";
                if (pos1 > -1) {
                    int pos2 = dhAlgorithm.indexOf("/", pos1 + 1);
                    if (pos2 > -1) {
                        dhAlgo = dhAlgorithm.substring(0, pos1 + 1) + algorithm + dhAlgorithm.substring(pos2);
                    } else {
                        dhAlgo = dhAlgorithm.substring(0, pos1 + 1) + algorithm + "/NoPadding";
                    }
                } else {
                    dhAlgo = dhAlgorithm + "/" + algorithm + "/NoPadding";
                }

                Cipher ec =
                        Cipher.getInstance(dhAlgo, PROVIDER);

                // The wrap parameters come from the recipient key's parameter element, which may
                // be null.
                ec.init(Cipher.WRAP_MODE, kek, new GOST28147AlgorithmParameterSpec(
                                    extractKeyParams(certs[pos].getPublicKey())));
                // The wrapped key is stored with the ephemeral public key so the recipient can
                // repeat the agreement. AVTORDH uses addSigner, and the ECDH flavors use
                // addSignerLegacy.
                byte[] result = ec.wrap(sessionKey);

                // Save crypted session key
                if (flavor.equalsIgnoreCase("AVTORDH"))
                    sb.addSigner(certs[pos], flavor, result, pair.getPublic());
                else if (flavor.equalsIgnoreCase("ECDHSTD") || flavor.equalsIgnoreCase("ECDHCFT"))
                    sb.addSignerLegacy(certs[pos], flavor, result, pair.getPublic());
                else throw new NoSuchAlgorithmException(flavor+" not supported");

                // This runs once per certificate with the same values each time; with no
                // certificates the algorithm is never set on the builder.
                // Without params the cipher runs on the default S-box and a sync of its own, which
                // the builder writes as the parameters.
                sb.setGostAlgorithm(keyAlgorithm, params != null ? (GOST28147AlgorithmParameterSpec) params
                        : new GOST28147AlgorithmParameterSpec(cipher.getIV(), null));
            }

            // The returned cipher is the only holder of the session key outside the wrapped
            // copies, so the data must be encrypted with it.
            return new Object[]{sb, cipher};
        } catch (IllegalBlockSizeException e) {
            // An IllegalBlockSizeException from wrap becomes an unchecked ProviderException. A
            // NoSuchPaddingException becomes an InvalidAlgorithmParameterException.
            throw new ProviderException(e.getMessage());
        } catch (NoSuchPaddingException e) {
            throw new InvalidAlgorithmParameterException(e.getMessage());
        }
    }

    //returns array {envelope, encrypted data}
    public Object[] encryptData(byte[] samples,
                                AlgorithmParameterSpec params,
                                Certificate[] certs,
                                String keyAlgorithm,
                                String flavor,
                                boolean authenticated)
            throws NoSuchAlgorithmException, NoSuchProviderException,
            InvalidAlgorithmParameterException, InvalidKeyException, IOException {

        Object[] result = buildEnvelope(params, certs, keyAlgorithm, flavor);
        CmsSignedDataBuilder sb = (CmsSignedDataBuilder) result[0];
        Cipher cipher = (Cipher) result[1];

        byte[] c = null;
        try {
            // The whole payload goes through one doFinal after the envelope is built. A null
            // samples array throws NullPointerException.
            c = cipher.doFinal(samples, 0, samples.length);

        } catch (IllegalBlockSizeException e) {
            throw new ProviderException(e.getMessage());
        } catch (BadPaddingException e) {
            throw new ProviderException(e.getMessage());
        }

        // With authenticated set, the ciphertext is handed to the builder before encoding, so it
        // affects the encoded envelope.
        if (authenticated) {
            sb.setAuthAttributes(c);
        }

        // Returns the encoded envelope first and the ciphertext second.
        byte[] proct = sb.encode();
        return new Object[]{proct, c};
    }

    /**
     * Builds the same envelope as encryptData, but returns the encoded envelope together with a
     * Cipher still in ENCRYPT_MODE, so the caller can stream data through update and doFinal. The
     * envelope is encoded before any data exists, so setAuthAttributes is never applied here.
     */
    public Object[] prepareEncryptData(AlgorithmParameterSpec params,
                                       Certificate[] certs,
                                       String keyAlgorithm,
                                       String flavor)
            throws NoSuchAlgorithmException, NoSuchProviderException,
                InvalidAlgorithmParameterException, InvalidKeyException, IOException {

        Object[] result = buildEnvelope(params, certs, keyAlgorithm, flavor);
        CmsSignedDataBuilder sb = (CmsSignedDataBuilder) result[0];
        Cipher cipher = (Cipher) result[1];

        byte[] proct = sb.encode();
        return new Object[]{proct, cipher};
    }

    private Cipher createDecryptCipher(EnvelopeReader reader, Certificate cert, PrivateKey skey)
                throws NoSuchAlgorithmException, NoSuchProviderException,
                        InvalidKeyException, IOException {
        String algorithm;
        // The reader's algorithm name is the agreement flavor. It selects the wrap transform by
        // the same mapping buildEnvelope uses.
        String catalgo = reader.getAlgorithmName();
        if (catalgo.equalsIgnoreCase("AVTORDH")) {
            algorithm = "AVWRAP";
        } else if (catalgo.equalsIgnoreCase("ECDHSTD") || catalgo.equalsIgnoreCase("ECDHCFT")) {
            algorithm = "GOSTWRAP";
        } else {
            throw new NoSuchAlgorithmException(catalgo);
        }
        // The recipient's own certificate supplies the domain parameters for the agreement.
        byte[] keyBytes = extractKeyValue(cert.getPublicKey());

        try {
            DSTU4145AlgorithmParameterSpec paramSpec;
                if (algorithm.compareToIgnoreCase("AVTORDH") != 0 && reader.getWrappedKey() != null)
                    paramSpec = new DSTU4145AlgorithmParameterSpec(keyBytes, reader.getWrappedKey());
                else paramSpec = new DSTU4145AlgorithmParameterSpec(keyBytes);
            // Generate key agreement
            KeyAgreement ka = KeyAgreement.getInstance(catalgo);
            // The recipient's private key is combined with the public key read from the envelope
            // to reproduce the sender's kek.
            ka.init(skey, paramSpec, null);
            ka.doPhase(reader.getKey(), true);
            SecretKey kek = ka.generateSecret(catalgo);

            // Element 0 of reader.getAlgorithm() is the content cipher OID, and element 1 is its
            // parameter bytes. An unknown OID throws NoSuchAlgorithmException.
            ObjectIdentifier oid = (ObjectIdentifier) reader.getAlgorithm()[0];
            String oid_algorithm = oidToAlgorithm(oid);

            // Uses the same mode swap as buildEnvelope, so the unwrap transform matches the wrap.
            // The CNT OID gives "GOST28147/CNT/NoPadding", which becomes
            // "GOST28147/GOSTWRAP/NoPadding".
            int pos1 = oid_algorithm.indexOf("/");
            String algo = "";
            if (pos1 > -1) {
                int pos2 = oid_algorithm.indexOf("/", pos1 + 1);
                if (pos2 > -1) {
                    algo = oid_algorithm.substring(0, pos1 + 1) + algorithm + oid_algorithm.substring(pos2);
                } else {
                    algo = oid_algorithm.substring(0, pos1 + 1) + algorithm + "/NoPadding";
                }
            } else {
                algo = oid_algorithm + "/" + algorithm + "/NoPadding";
            }
            // Unwrap session key
            Cipher ec = Cipher.getInstance(algo, PROVIDER);
            ec.init(Cipher.UNWRAP_MODE, kek, new GOST28147AlgorithmParameterSpec(
                                extractKeyParams(cert.getPublicKey())));
            // The full transformation string is passed as the key algorithm name of the unwrapped
            // secret key.
            SecretKey sessionKey = (SecretKey) ec.unwrap(reader.getEncodedKey(), algo, Cipher.SECRET_KEY);

            Cipher cipher = Cipher.getInstance(oid_algorithm, PROVIDER);
            GOST28147AlgorithmParameterSpec gost28147AlgorithmParameterSpec;
            // The parameter bytes stored in the envelope (written from setGostAlgorithm)
            // reinitialise the content cipher with the sender's IV.
            gost28147AlgorithmParameterSpec = new GOST28147AlgorithmParameterSpec((byte[]) reader.getAlgorithm()[1]);
            cipher.init(Cipher.DECRYPT_MODE, sessionKey, gost28147AlgorithmParameterSpec);

            return cipher;
        } catch (InvalidAlgorithmParameterException e) {
            // An InvalidAlgorithmParameterException becomes an unchecked ProviderException, and a
            // NoSuchPaddingException becomes an InvalidParameterException.
            throw new ProviderException(e.getMessage());
        } catch (NoSuchPaddingException e) {
            throw new InvalidParameterException(e.getMessage());
        }
    }

    public byte[] decryptData(byte [] encrypted,
                              byte[] tag,
                              Certificate cert, PrivateKey skey)
            throws IOException, NoSuchAlgorithmException, InvalidParameterException,
            InvalidKeyException, InvalidAlgorithmParameterException,
            NoSuchProviderException, CertificateException, DataFormatException {
        EnvelopeReader reader;
        try {
            reader = new EnvelopeReader(encrypted, cert);
        }
        catch(NoSuchElementException noe) {
            // A NoSuchElementException from EnvelopeReader for this certificate is reported as
            // javax.security.cert.CertificateException.
            throw new CertificateException(Consts.GetMsgError(15));
        }

        Cipher cipher = createDecryptCipher(reader, cert, skey);

        byte[] c; // uncrypted data
        try {
            // The ciphertext must come from exactly one source: the bytes from reader.getUkm() or
            // the separate tag. Having both, or neither, throws DataFormatException.
            byte[] ukm = reader.getUkm();
            if (ukm != null) {
                if (tag != null)
                    throw new DataFormatException("CMS/Param data both present");
                c = ukm;
            }
            else if (tag != null) {
                c = tag;
            }
            else throw new DataFormatException("No data");
            // The data is decrypted in one doFinal, and padding or block-size failures become
            // ProviderException.
            c = cipher.doFinal(c, 0, c.length);
        } catch (BadPaddingException e) {
            throw new ProviderException(e.getMessage());
        } catch (IllegalBlockSizeException e) {
            throw new ProviderException(e.getMessage());
        }

        return c;
    }

    //returns array {in, cert}
    public Object[] decryptData(byte[] encrypted, byte[] tag, KeyStore kg) 
            throws java.io.IOException, NoSuchElementException, DataFormatException,
            NoSuchProviderException, KeyStoreException, InvalidParameterException,
            NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException {
        // Aliases are tried in enumeration order. The first alias whose certificate the reader
        // accepts and whose key loads is used. Failures after that point propagate instead of
        // moving on to the next alias.
        PrivateKey sk = null;
        Certificate scert = null;
        boolean noSuchElemFlag = true;

        for (Enumeration aliases=kg.aliases();aliases.hasMoreElements();) {
            EnvelopeReader reader;
            String alias=(String)aliases.nextElement();
            scert = kg.getCertificate(alias);
            try {
                reader = new EnvelopeReader(encrypted, scert);
            }
            catch(NoSuchElementException nsee) {
                continue;
            }
            try {
                // Any exception while loading or casting the key skips the alias.
                sk = (PrivateKey) kg.getKey(alias, null);
                noSuchElemFlag=true;
            } catch (Exception nsee) {
                continue;
            }

            Cipher cipher = createDecryptCipher(reader, scert, sk);

            byte[] c; // uncrypted data
            try {
                byte[] ukm = reader.getUkm();
                if (ukm != null) {
                    if (tag != null)
                        throw new DataFormatException("CMS/Param data both present");
                    c = ukm;
                }
                else if (tag != null) {
                    c = tag;
                }
                else throw new DataFormatException("No data");
                c = cipher.doFinal(c, 0, c.length);
            } catch (BadPaddingException e) {
                throw new ProviderException(e.getMessage());
            } catch (IllegalBlockSizeException e) {
                throw new ProviderException(e.getMessage());
            }

            // Returns the plaintext first and the certificate that matched second.
            return new Object[] {c, scert};
        }
        // Reached when no alias matched, including when the key store is empty.
        if(noSuchElemFlag)
            throw new NoSuchElementException(Consts.GetMsgError(15));
        return null;
    }


    //returns array {c_encrypted, scert}
    public Object[] prepareDecryptData(byte[] encrypted, KeyStore kg)
            throws java.io.IOException, NoSuchElementException, DataFormatException,
            NoSuchProviderException, KeyStoreException, InvalidParameterException,
            NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException {
        // Searches aliases the same way as the KeyStore decryptData, but returns the decrypting
        // Cipher and the matching certificate without decrypting anything. The caller supplies the
        // ciphertext, since neither getUkm nor a tag is consulted.
        PrivateKey sk = null;
        Certificate scert = null;
        boolean noSuchElemFlag = true;

        for (Enumeration e=kg.aliases();e.hasMoreElements();) {
            EnvelopeReader reader;
            String alias=(String)e.nextElement();
            scert = kg.getCertificate(alias);
            try {
                reader = new EnvelopeReader(encrypted, scert);
            }
            catch(NoSuchElementException nsee) {
                continue;
            }
            try {
                sk = (PrivateKey) kg.getKey(alias, null);
                noSuchElemFlag=true;
            } catch (Exception nsee) {
                continue;
            }

            return new Object[] {
                    createDecryptCipher(reader, scert, sk),
                    scert
                };
        }
        // Reached when no alias matched, including when the key store is empty.
        if(noSuchElemFlag)
            throw new NoSuchElementException(Consts.GetMsgError(15));
        return null;
    }
}
