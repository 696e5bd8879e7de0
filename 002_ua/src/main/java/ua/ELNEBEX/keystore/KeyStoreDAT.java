/*
 * Loads key-store containers into an array of DatSlot objects and answers slot lookup,
 * certificate, private-key, login and save requests by passing them to the selected slot. Slots
 * come from disk files (a single path or a wildcard pattern), from an in-memory blob, or as one
 * empty default slot. Each addSlot call appends one slot, so existing indices never shift.
 * Per-slot methods check the index with ensureSlot, while the certificate searches also accept a
 * negative slot meaning every slot. Slots read from disk keep their file name so updateSlot can
 * write the re-encoded slot back.
 */
package ua.ELNEBEX.keystore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import ua.minevan.DsLib.Algorithms.CryptoAlgorithmFactory;
import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.Certificates.CertstoreCms;
import ua.minevan.DsLib.DsAlgorithmException;
import ua.minevan.DsLib.DsDataCorruptedException;
import ua.minevan.DsLib.DsException;
import ua.minevan.DsLib.DsInvalidOperationException;
import ua.minevan.DsLib.KeyStores.KeyStore;
import ua.minevan.DsLib.KeyStores.KeyStoreException;
import ua.minevan.DsLib.KeyStores.KeyStoreInvalidPasswordException;
import ua.minevan.DsLib.KeyStores.KeyStoreLoginRequiredException;
import ua.minevan.DsLib.KeyStores.KeyStoreNotFoundException;
import ua.minevan.DsLib.KeyStores.SlotInfo;
import ua.minevan.DsLib.PrivateKeys.PrivateKey;
import ua.minevan.DsLib.Transport.UriTransport;
import ua.minevan.DsLib.Utils.Ddec;

public class KeyStoreDAT extends KeyStore {
    /**
     * Algorithm factory handed to every DatSlot and used by makeKey to turn a slot's pkcs8data
     * bytes into a PrivateKey.
     */
    private CryptoAlgorithmFactory algs;

    /**
     * Starts empty and is replaced by a copy one element longer on each addSlot; a slot's position
     * in this array is its public index.
     */
    private DatSlot[] slots = new DatSlot[0];

    public KeyStoreDAT(String path, CryptoAlgorithmFactory algs)
            throws IOException, DsException {
        this.algs = algs;

        // A '*' or '?' anywhere in the path switches to wildcard mode, where zero matching files
        // yields an empty store instead of an error.
        boolean isPattern = path.indexOf('*') >= 0 || path.indexOf('?') >= 0;

        File[] files = new File[] {new File(path)};
        if (isPattern) {
            // The pattern's directory part is listed, defaulting to the current directory when the
            // path has no parent, and only the name part is matched by MsWinFilter.
            String dn = files[0].getParent();
            if (dn == null)
                dn = ".";
            files = new File(dn).listFiles(new MsWinFilter(files[0].getName()));
        } else if (!files[0].exists()) {
            throw new FileNotFoundException(path);
        }

        for (File ksFile: files) {
            if (ksFile.isDirectory()) continue;

            String ksName = ksFile.getPath();

            byte[] ksData = SupportUtils.readAllBytes(ksFile);
            byte[] ksData11 = null;
            // Only files longer than 16 bytes whose first byte is 0x30 become slots; anything else
            // is skipped silently, which in single-file mode then fails the count check below.
            if (ksData.length > 16 && ksData[0] == 0x30) {

                // For a name ending in 6.dat, a companion file is read whose name replaces the
                // trailing 6 with 11 and keeps the original extension, e.g. KEY6.DAT gives
                // KEY11.DAT; if it cannot be read, ksData11 stays null.
                if (ksName.toLowerCase().endsWith("6.dat")) {
                    try {
                        ksData11 = SupportUtils.readAllBytes(new File(
                            ksName.substring(0, ksName.length() - 5) +
                            "11" + ksName.substring(
                                        ksName.length() - 4, ksName.length())));
                    } catch (IOException ex) {}
                }

                // The description is the file name without its last extension, e.g. key6.dat gives
                // key6; a name whose only dot is its first character is kept whole.
                String description = ksFile.getName();
                int dot = description.lastIndexOf('.');
                if (dot > 0)
                    description = description.substring(0, dot);

                int idx = addSlot(ksData, ksData11, description);
                // Recording the path marks this slot as file-backed, which updateSlot requires.
                slots[idx].fileName = ksName;
            }
        }
        // A plain path must produce exactly one slot, so a file that fails the header test is
        // reported as not found.
        if (!isPattern && slots.length != 1)
            throw new FileNotFoundException(files[0].getName());
    }

    /**
     * Creates a store with one empty in-memory slot named default; its fileName stays null, so
     * updateSlot rejects it.
     */
    public KeyStoreDAT(CryptoAlgorithmFactory algs) {
        this.algs = algs;
        try {
            addSlot((byte[])null, (byte[])null, "default");
        } catch (DsDataCorruptedException ex) {
            // addSlot declares DsDataCorruptedException, which is rethrown unchecked so this
            // constructor declares no checked exception.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Wraps a blob and an optional companion blob as one default slot; a corrupted blob throws
     * DsDataCorruptedException, which KeyStoreFactory.openKeyData uses to move on to the next
     * format.
     */
    public KeyStoreDAT(byte[] blob, byte[] blob11, CryptoAlgorithmFactory algs)
            throws DsDataCorruptedException {
        this.algs = algs;
        addSlot(blob, blob11, "default");
    }

    private void ensureSlot(int slot) {
        // Rejects any index outside 0..slots.length-1; unlike the search methods, negative values
        // are not accepted here.
        if (slot < 0 || slot >= slots.length)
                throw new IllegalArgumentException();
    }

    public static CertstoreCms getCertificateChainCMP(
        UriTransport transport, String server, byte[] data, boolean huge)
        throws IOException {

        // Delegates to DatSlot.RequestCmpServer with no slot context, passing 2 when huge is set
        // and 1 otherwise.
        return DatSlot.RequestCmpServer(transport, server, data, null,
            huge ? 2 : 1);
    }

    // return slot index
    public int addSlot(byte[] blob, byte[] blob11, String description)
                            throws DsDataCorruptedException {

        int slotIdx = slots.length;
        // The DatSlot is built before the array grows, so a corrupted blob throws without changing
        // the slot list; with two slots present, the new one lands at index 2.
        DatSlot newSlot = new DatSlot(blob, blob11, description, algs);
        DatSlot[] newSlots = new DatSlot[slots.length + 1];
        System.arraycopy(slots, 0, newSlots, 0, slots.length);
        slots = newSlots;
        slots[slotIdx] = newSlot;
        return slotIdx;
    }

    /**
     * The slot reports a wrong old password by returning false, which is turned into
     * KeyStoreInvalidPasswordException.
     */
    public void changePassword(
        int slot, String oldPassword, String newPassword)
            throws KeyStoreException {

        ensureSlot(slot);
        if (!slots[slot].changePassword(oldPassword, newPassword))
            throw new KeyStoreInvalidPasswordException();
    }

    /**
     * Labels are listed in bag order 0..bagsLength-1, so a label's position matches the index
     * getBagLabel uses.
     */
    public String[] enumLabels(int slot) throws KeyStoreException {
        ensureSlot(slot);
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < slots[slot].bagsLength; i++)
            list.add(slots[slot].getBagLabel(i));
        return list.toArray(new String[list.size()]);
    }

    /**
     * Returns every index 0..n-1; withKeys does not filter the result.
     */
    public int[] enumSlots(boolean withKeys) throws KeyStoreException {
        int[] result = new int[slots.length];
        for (int i = 0; i < slots.length; i++)
            result[i] = i;
        return result;
    }

    /**
     * A negative slot searches every slot and sums the counts; only an index at or past the end is
     * rejected.
     */
    public int findAssociatedCertificates(int slot, String cachePath) {

        if (slot >= slots.length)
            throw new IllegalArgumentException();

        int result = 0;
        for (int i = 0; i < slots.length; i++)
            if (slot < 0 || slot == i)
                result += slots[i].findExternalCertificates(cachePath);
        return result;
    }

    /**
     * Same slot rule as findAssociatedCertificates, summing the counts from each slot's CMP
     * lookup.
     */
    public int findAssociatedCertificatesByCMP(int slot,
                                           UriTransport transport, String url) {
        if (slot >= slots.length)
            throw new IllegalArgumentException();

        int result = 0;
        for (int i = 0; i < slots.length; i++)
            if (slot < 0 || slot == i)
                result += slots[i].findExternalCertificatesCMP(transport, url);
        return result;
    }

    public int findSlot(String ctx) throws KeyStoreException {
        if (ctx == null || ctx.length() == 0) {
            if (slots.length > 0)
                return 0;
        } else {
            for (int i = 0; i < slots.length; i++) {
                if (ctx.charAt(0) == '@') {
                    if (slots[i].description.toLowerCase().startsWith(
                                                    ctx.substring(1).toLowerCase()))
                        return i;
                } else {
                    if (slots[i].description.toLowerCase().equals(ctx.toLowerCase()))
                        return i;
                }
            }
        }
        throw new KeyStoreNotFoundException();
    }

    /**
     * Matches by subject key identifier across all slots first, then by public key info, so an
     * identifier hit in a later slot wins over a public-key hit in an earlier one; the winning
     * slot receives the certificate through trySuitableCertificate before its index is returned.
     */
    public int findSlot(Certificate cert) throws KeyStoreException {
        byte[] keyId = cert.getSubjectKeyIdentifier();
        if (keyId != null) {
            for (int i = 0; i < slots.length; i++) {
                int keysIndex = slots[i].keyByKeyIdentifier(keyId);
                if (keysIndex >= 0) {
                    slots[i].trySuitableCertificate(keysIndex, cert);
                    return i;
                }
            }
        }
        byte[] pki = cert.getPublicKeyInfo();
        for (int i = 0; i < slots.length; i++) {
            int keysIndex = slots[i].keyByPublic(pki);
            if (keysIndex >= 0) {
                slots[i].trySuitableCertificate(keysIndex, cert);
                return i;
            }
        }
        throw new KeyStoreNotFoundException();
    }

    public int findSlot(byte[] idOrThumbprint) throws KeyStoreException {
        // A leading byte of 4 selects the thumbprint form, from which a key identifier is
        // extracted with Ddec.TryGetElementBuf; if that yields null, the lookup falls straight
        // through to not found.
        if (idOrThumbprint[0] == 4) {
            // thumbprint
            byte[] keyId = Ddec.TryGetElementBuf(idOrThumbprint, "Q");
            if (keyId != null)
                for (int i = 0; i < slots.length; i++)
                    if (slots[i].keyByKeyIdentifier(keyId) >= 0)
                        return i;
        } else {
            // id
            for (int i = 0; i < slots.length; i++)
                if (slots[i].keyByCertId(idOrThumbprint) >= 0)
                    return i;
        }

        throw new KeyStoreNotFoundException();
    }

    /**
     * Returns the first certificate whose public key equals the key's, searching one slot, or all
     * slots when slot is negative; null when none matches, and a DsException is wrapped as
     * KeyStoreException.
     */
    public Certificate getCertificate(int slot, PrivateKey key)
                                        throws KeyStoreException {

        if (slot >= slots.length)
            throw new IllegalArgumentException();

        try {
            byte[] publicKey = key.getPublicKeyInfo();

            for (int slotIdx = 0; slotIdx < slots.length; slotIdx++) {
                if (slot < 0 || slot == slotIdx) {
                    int certIdx = slots[slotIdx].certByPublic(publicKey);
                    if (certIdx >= 0)
                        return slots[slotIdx].getCert(certIdx);
                }
            }
        } catch (DsException ex) {
            throw new KeyStoreException("WebCrypt", ex);
        }

        return null;
    }

    public Certificate[] getCertificateChain(Certificate cert) {

        // A self-signed certificate has no issuer to add, so its chain is empty.
        if (cert.isSelfSigned())
            return new Certificate[0];

        // The chain is capped at 16 issuers, which also ends the walk if signer links form a
        // cycle.
        final Certificate[] result = new Certificate[16];
        int size = 0;
        boolean found = false;
        // Each pass scans all slots for the first certificate that signed the current one, appends
        // it and makes it current; the walk stops when no signer is found or a self-signed one is
        // reached. E.g. leaf, intermediate, root yields [intermediate, root], never the input
        // itself.
        do {
            found = false;
            for (int slot = 0; slot < slots.length && !found; slot++) {
                for (int i = 0; i < slots[slot].bagsLength && !found; i++) {
                    Certificate candidate = slots[slot].getCert(i);
                    if (candidate != null && candidate.isSignerOf(cert)) {
                        found = true;
                        cert = candidate;
                        result[size++] = cert;
                    }
                }
            }
        } while (found && !cert.isSelfSigned() && size < result.length);

        // Trims the fixed buffer to the number of issuers actually found.
        return Arrays.copyOf(result, size);
    }

    public Certificate[] getCertificates(int slot, boolean identify,
                                        int keyUsage, String oidFilter) {
        if (slot >= slots.length)
            throw new IllegalArgumentException();

        ArrayList<Certificate> result = new ArrayList<Certificate>();
        for (int i = 0; i < slots.length; i++) {
            if (slot < 0 || slot == i) {
                for (int j = 0; j < slots[i].bagsLength; j++) {
                    Certificate cert = slots[i].getCert(j);
                    if (cert != null) {
                        // Each set keyUsage bit requires its own group of ku bits: 4 needs ku & 6,
                        // 1 needs ku & 0xC0, 2 needs ku & 0x38; e.g. keyUsage 5 keeps a
                        // certificate only if both ku & 6 and ku & 0xC0 are non-zero, and keyUsage
                        // 0 keeps all. A non-null oidFilter must also prefix the public key
                        // algorithm OID.
                        byte ku = cert.getKu();
                        if ((keyUsage & 4) == 0 || (ku & 6) != 0)
                            if ((keyUsage & 1) == 0 || (ku & 0xC0) != 0)
                                if ((keyUsage & 2) == 0 || (ku & 0x38) != 0)
                                    if (oidFilter == null || cert.getPublicKeyAlgOid().startsWith(oidFilter)) {
                                        if (identify) {
                                            int keysIndex = -1;
                                            byte[] keyId = cert.getSubjectKeyIdentifier();
                                            if (keyId != null)
                                                keysIndex = slots[i].keyByKeyIdentifier(keyId);
                                            if (keysIndex < 0)
                                                keysIndex = slots[i].keyByPublic(cert.getPublicKeyInfo());
                                        }
                                        result.add(cert);
                                    }
                    }
                }
            }
        }
        return result.toArray(new Certificate[result.size()]);
    }

    public byte[] getEncoded(int slot) throws KeyStoreException {
        ensureSlot(slot);

        return slots[slot].getEncoded();
    }

    public byte[] getKeyIdentifier(int slot, String label) {
        ensureSlot(slot);
        byte[] result = slots[slot].keyIdByLabel(label);
        // Returns a copy so callers cannot alter the identifier held by the slot; null when no key
        // has that label.
        return result != null ? result.clone() : result;
    }

    public PrivateKey getPrivateKey(int slot, String label)
            throws KeyStoreException {

        ensureSlot(slot);
        // makeKey turns a -1 label lookup into KeyStoreNotFoundException.
        return makeKey(slot, slots[slot].keyByLabel(label));
    }

    /**
     * Tries the certificate's subject key identifier first and falls back to its public key info;
     * whichever finds a key also passes the certificate to trySuitableCertificate.
     */
    public PrivateKey getPrivateKey(int slot, Certificate cert)
                                        throws KeyStoreException {
        ensureSlot(slot);
        int keysIndex = -1;
        byte[] keyId = cert.getSubjectKeyIdentifier();
        if (keyId != null) {
            keysIndex = slots[slot].keyByKeyIdentifier(keyId);
            if (keysIndex >= 0)
                slots[slot].trySuitableCertificate(keysIndex, cert);
        }
        if (keysIndex < 0) {
            keysIndex = slots[slot].keyByPublic(cert.getPublicKeyInfo());
            if (keysIndex >= 0)
                slots[slot].trySuitableCertificate(keysIndex, cert);
        }
        return makeKey(slot, keysIndex);
    }

    public PrivateKey getPrivateKey(int slot, byte[] idOrKeyId)
                                            throws KeyStoreException {
        ensureSlot(slot);
        int idx = -1;
        // Same leading-byte rule as findSlot(byte[]): 4 means a key identifier is extracted,
        // otherwise the bytes are matched as a certificate id.
        if (idOrKeyId[0] == 4) {
            byte[] keyId = Ddec.TryGetElementBuf(idOrKeyId, "Q");
            if (keyId != null)
                idx = slots[slot].keyByKeyIdentifier(keyId);
        } else {
            idx = slots[slot].keyByCertId(idOrKeyId);
        }
        return makeKey(slot, idx);
    }

    public SlotInfo getSlotInfo(int slot) throws KeyStoreException {
        ensureSlot(slot);
        final SlotInfo info = new SlotInfo();
        info.description = slots[slot].description;
        info.label = "";
        info.serial = "";
        // flags starts at 73 and gains 0x4080 for a non-empty slot; the password length range
        // reported is 6 to 64, with no hardware or pinpad.
        info.flags = 73;
        if (!slots[slot].empty)
            info.flags |= 0x4080;
        info.minPasswordLength = 6;
        info.maxPasswordLength = 64;
        info.hardware = false;
        info.pinpad = false;
        return info;
    }

    public boolean isLoggedIn(int slot) throws KeyStoreException {
        ensureSlot(slot);
        return slots[slot].isLoggedIn();
    }

    public void login(int slot, String password) throws KeyStoreException {
        ensureSlot(slot);

        if (!slots[slot].login(password))
            throw new KeyStoreInvalidPasswordException();
    }

    public void logout(int slot) throws KeyStoreException {
        ensureSlot(slot);
        slots[slot].logout();
    }

    /**
     * Turns a key index into a PrivateKey: -1 gives KeyStoreNotFoundException, null pkcs8data
     * gives KeyStoreLoginRequiredException, and a null from the algorithm factory gives
     * KeyStoreException. slot is not range-checked here; the getPrivateKey overloads call
     * ensureSlot first.
     */
    public PrivateKey makeKey(int slot, int keysIndex)
                                        throws KeyStoreException {
        if (keysIndex >= 0) {
            byte[] pkcs8data = slots[slot].pkcs8data(keysIndex);

            if (pkcs8data != null) {

                PrivateKey prvKey = algs.getSignerAlg(
                                  pkcs8data, null, -1, null);
                if (prvKey == null)
                    throw new KeyStoreException("Key loading error",
                                        new DsAlgorithmException());

                return prvKey;
            }
            throw new KeyStoreLoginRequiredException();
        }
        throw new KeyStoreNotFoundException();
    }

    /**
     * Writes each certificate's encoding to cachePath under a name from
     * SupportUtils.makeCachingFilename, replacing any existing file; a negative slot exports every
     * slot, and each stream is closed in finally even when a write fails.
     */
    public void storeAssociatedCertificates(int slot, String cachePath)
            throws IOException {

        if (slot >= slots.length)
            throw new IllegalArgumentException();

        for (int i = 0; i < slots.length; i++) {
            if (slot < 0 || slot == i) {
                for (int j = 0; j < slots[i].bagsLength; j++) {
                    final Certificate cert = slots[i].getCert(j);
                    if (cert != null) {
                        FileOutputStream out = new FileOutputStream(
                            PathUtil.combine(
                                cachePath, SupportUtils.makeCachingFilename(cert)));
                        try {
                            out.write(cert.getEncoded());
                        } finally {
                            out.close();
                        }
                    }
                }
            }
        }
    }

    public void updateSlot(int slot)
                        throws KeyStoreException, IOException {
        ensureSlot(slot);

        // Slots without a file name, such as those from the blob or default constructors, cannot
        // be saved.
        if (slots[slot].fileName == null)
            throw new KeyStoreInvalidOperationException("memory slot",
                                    new DsInvalidOperationException("memory slot"));

        // The slot is encoded before the file is opened, so an encoding failure leaves it intact.
        byte[] data = slots[slot].getEncoded();
        boolean hidden = false;
        File f = new File(slots[slot].fileName);
        FileOutputStream out;
        // If opening fails and the file is hidden, the dos:hidden attribute is cleared and the
        // open retried, then set again after the data is written; any other open failure is
        // rethrown.
        try {
            out = new FileOutputStream(f);
        } catch (FileNotFoundException ex) {
            if (Files.isHidden(f.toPath())) {
                hidden = true;
                Files.setAttribute(f.toPath(), "dos:hidden", false);
                out = new FileOutputStream(f);
            } else {
                throw ex;
            }
        }
        try {
            out.write(data);
            if (hidden) {
                Files.setAttribute(f.toPath(), "dos:hidden", true);
            }
        } finally {
            out.close();
        }
    }
}
