/*
 * Opens a key store from raw bytes or from a file name by trying the supported container formats
 * in turn and returning the first that loads. openKeyData probes PKCS#12, ZS2, JKS and DAT,
 * relying on each constructor throwing DsDataCorruptedException for foreign data. openKeyFile also
 * accepts a '?'-prefixed parameter string that selects a PKCS#11 store or names a file. For files
 * it tries the format named by the extension first, then probes PKCS#12, ZS2, DAT and JKS,
 * accepting a store only if getSlotInfo(0) succeeds. The shared algorithm factory is passed to
 * every store it creates.
 */
package ua.ELNEBEX.keystore;

import java.io.File;
import java.util.Arrays;

import ua.minevan.DsLib.Algorithms.CryptoAlgorithmFactory;
import ua.minevan.DsLib.DsDataCorruptedException;
import ua.minevan.DsLib.DsInvalidParamException;
import ua.minevan.DsLib.KeyStores.KeyStore;
import ua.minevan.DsLib.KeyStores.KeyStoreException;
import ua.minevan.DsLib.KeyStores.KeyStoreNotFoundException;
import ua.minevan.DsLib.KeyStores.KeyStorePKCS11;
import ua.minevan.DsLib.KeyStores.KeyStorePKCS12;
import ua.minevan.DsLib.Utils.Ddec;

public class KeyStoreFactory {
    CryptoAlgorithmFactory algs;

    public KeyStoreFactory(CryptoAlgorithmFactory algs) {
        this.algs = algs;
    }

    // returns the value of a case-insensitive "name=value" parameter, or "" if absent
    private String extractParam(String uri, String name) {

        int uriLength  = uri.length();
        int paramLength = name.length();

        int start = 0;
        // Scanning starts at index 1 to skip the leading '?', and each parameter start is tested
        // for the name followed by '='; letters are compared case-insensitively by OR-ing 0x20
        // into both sides. E.g. in '?KS=FILE&name=a.dat', name gives start 14 and the value a.dat.
        int pos = 1;
        for ( ; pos < uriLength; pos++) {
            int nextParam = pos + paramLength;
            if (nextParam < uriLength && uri.charAt(nextParam) == '=') {

                int bits = 0;
                for (int j = 0; j < paramLength; j++)
                    bits |= (uri.charAt(pos + j) | 0x20) ^ (name.charAt(j) | 0x20);

                if (bits == 0) {
                    start = nextParam + 1;
                    break;
                }
            }
            // On a mismatch pos moves to the next '&', and the loop's pos++ then steps past it
            // onto the next parameter name.
            while (pos < uriLength && uri.charAt(pos) != '&')
                pos++;
        }
        // start is at least 2 after a match, so 0 means not found; a present but empty value, as
        // in '?KS=', also yields an empty string.
        if (start == 0)
            return "";

        int pos2 = start;
        while (pos2 < uri.length() && uri.charAt(pos2) != '&')
            pos2++;

        String data = uri.substring(start, pos2);
        return data;
    }


    public KeyStore openKeyData(byte[] data) throws KeyStoreNotFoundException {

        KeyStore result;

        // KeyStorePKCS12()
        try {
            result = new KeyStorePKCS12(data, algs);
            return result;
        } catch (DsDataCorruptedException ex) {
            // it's not a pkcs12
        }

        // KeyStoreZS2()
        try {
            result = new KeyStoreZS2(data, algs);
            return result;
        } catch (DsDataCorruptedException ex) {
            // it's not a zs2
        }

        // KeyStoreJKS()
        try {
            result = new KeyStoreJKS(data, algs);
            return result;
        } catch (DsDataCorruptedException ex) {
            // it's not a java keystore
        }

        // KeyStoreDAT()
        try {
            byte[] data11 = null;
            // Data over 64 bytes starting with 0x30 whose DER total size is shorter than the array
            // is split, and the tail becomes the companion blob; e.g. 1500 bytes with a DER size
            // of 1200 gives a 1200-byte main blob and a 300-byte data11.
            if (data.length > 64 && data[0] == 0x30) {
                int len = Ddec.DerGetTotalSize(data);
                if (len < data.length) {
                    // appended data
                    data11 = new byte[data.length - len];
                    System.arraycopy(data, len, data11, 0, data.length - len);
                    data = Arrays.copyOf(data, len);
                }
            }

            result = new KeyStoreDAT(data, data11, algs);
            return result;
        } catch (DsDataCorruptedException ex) {
            // it's not a dat
        }

        throw new KeyStoreNotFoundException("unrecognized",
                            new DsDataCorruptedException());
    }

    public KeyStore openKeyFile(String ksNameUri) throws KeyStoreNotFoundException {
        String ksName = ksNameUri;

        // A null or blank name is rejected as not found.
        if (ksName != null && !"".equals(ksName.trim())) {
            if (ksNameUri.startsWith("?")) {
                String param = extractParam(ksNameUri, "KS");
                // PKCS11 opens a PKCS#11 store from the libs parameter, FILE takes the path from
                // name, and any other or missing KS value is rejected with that value as the code.
                if (param.equals("PKCS11")) {
                    String libs = extractParam(ksNameUri, "libs");

                    try {
                        return new KeyStorePKCS11(libs);
                    } catch (KeyStoreException ex) {
                        throw new KeyStoreNotFoundException("", ex);
                    }
                } if (param.equals("FILE")) {
                    ksName = extractParam(ksNameUri, "name");
                } else
                    throw new KeyStoreNotFoundException(param, new DsInvalidParamException());
            }

            File f = new File(ksName);
            if (!f.exists())
                throw new KeyStoreNotFoundException();

            // Files over 5000 KiB (5,120,000 bytes) are refused before any parser reads them.
            if (f.length() > 5000L * 1024)
                throw new KeyStoreNotFoundException("oversize",
                                    new DsDataCorruptedException());

            // The extension picks a single format first; any failure is swallowed so the full
            // probe below still runs.
            try {
                String ext = getFileExtension(f).toLowerCase().trim();
                if (ext.length() > 0) {
                    if (".pfx,.p12".contains(ext)) {
                        KeyStore ks = new KeyStorePKCS12(ksName, algs);
                        // getSlotInfo(0) confirms the store has a usable first slot; if it throws,
                        // control moves on to the next attempt.
                        ks.getSlotInfo(0);
                        return ks;
                    } else
                        if (".dat".contains(ext)) {
                            KeyStore ks = new KeyStoreDAT(ksName, algs);
                            ks.getSlotInfo(0);
                            return ks;
                        } else
                            if (".zs2".contains(ext)) {
                                KeyStore ks = new KeyStoreZS2(ksName, algs);
                                ks.getSlotInfo(0);
                                return ks;
                            } else
                                if (".jks".contains(ext)) {
                                    KeyStore ks = new KeyStoreJKS(ksName, algs);
                                    ks.getSlotInfo(0);
                                    return ks;
                                }
                }
            } catch (Throwable ex) {

            }

            // KeyStorePKCS12()
            try {
                // Each probe catches Throwable, so any error from one format only moves on to the
                // next.
                KeyStore ks = new KeyStorePKCS12(ksName, algs);
                ks.getSlotInfo(0);
                return ks;
            } catch (Throwable ex) {
                // it's not a pkcs12
            }

            // KeyStoreZS2()
            try {
                KeyStore ks = new KeyStoreZS2(ksName, algs);
                ks.getSlotInfo(0);
                return ks;
            } catch (Throwable ex) {
                // it's not a zs2
            }

            // KeyStoreDAT()
            try {
                KeyStore ks = new KeyStoreDAT(ksName, algs);
                ks.getSlotInfo(0);
                return ks;
            } catch (Throwable ex) {
                // it's not a dat
            }

            // KeyStoreJKS()
            try {
                KeyStore ks = new KeyStoreJKS(ksName, algs);
                ks.getSlotInfo(0);
                return ks;
            } catch (Throwable ex) {
                // it's not a java keystore
            }

            throw new KeyStoreNotFoundException("unrecognized",
                                    new DsDataCorruptedException());
        } else {
            throw new KeyStoreNotFoundException();
        }
    }

    /**
     * Returns the extension with its dot, e.g. .dat for key6.dat, or an empty string when the name
     * has no dot.
     */
    private static String getFileExtension(File file) {
        String fileName = file.getName();
        int pos = fileName.lastIndexOf(".");
        if (pos == -1)
            return "";

        return fileName.substring(pos);
    }
}
