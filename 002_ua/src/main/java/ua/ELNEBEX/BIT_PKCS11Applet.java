package ua.ELNEBEX;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import ua.ELNEBEX.keystore.KeyStoreFactory;
import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.CmsAdvanced;
import ua.minevan.DsLib.Algorithms.InternationalAlgFactory;
import ua.minevan.DsLib.KeyStores.KeyStore;
import ua.minevan.DsLib.KeyStores.KeyStoreException;
import ua.minevan.DsLib.KeyStores.KeyStoreInvalidPasswordException;
import ua.minevan.DsLib.KeyStores.KeyStoreLockedException;
import ua.minevan.DsLib.KeyStores.KeyStorePKCS11;
import ua.minevan.DsLib.KeyStores.SlotInfo;
import ua.minevan.DsLib.PrivateKeys.PrivateKey;

// The signing core behind the HTTPS requests: the devices named in the setting devices.txt (key
// files and PKCS#11 tokens, opened through KeyStoreFactory), their certificates, PIN checks and
// CMS signing. Every request makes a new instance, so the opened devices are kept static.
public class BIT_PKCS11Applet {

    // CheckPin's answers
    private static final int PIN_OK = 0;
    private static final int PIN_WRONG = 1;
    private static final int PIN_LOCKED = 2;
    private static final int DEVICE_NOT_FOUND = 3;
    private static final int DEVICE_ERROR = 4;

    static final InternationalAlgFactory algs = new InternationalAlgFactory();
    private static final KeyStoreFactory factory = new KeyStoreFactory(algs);
    // setting line -> the device opened from it
    private static final LinkedHashMap<String, KeyStore> devices = new LinkedHashMap<String, KeyStore>();

    public BIT_PKCS11Applet() {
    }

    public String GetCertificateList() {
        return GetCertificateList(null);
    }

    // Each certificate for signing of each device as a cDevice, in a JSON array; a PIN, when
    // given, is used to log in first (key files keep their certificates encrypted)
    public String GetCertificateList(String pin) {
        // The lock covers the static device map and the logins on its devices, shared by every
        // instance and request.
        synchronized (devices) {
            openDevices("GetCertificateList");
            StringBuilder json = new StringBuilder("[");
            ProgressBar pb = null;
            if (!devices.isEmpty()) {
                pb = new ProgressBar("BITeWebCrypt", devices.size());
                pb.show();
            }
            for (Map.Entry<String, KeyStore> d : devices.entrySet()) {
                KeyStore ks = d.getValue();
                try {
                    for (int slot : ks.enumSlots(true)) {
                        boolean in = false;
                        // An empty PIN counts as none, so no login is tried.
                        if (pin != null && !pin.isEmpty()) {
                            try {
                                ks.login(slot, pin);
                                in = true;
                            } catch (KeyStoreException ex) {
                                // A failed login is only recorded, and the slot's certificates are
                                // still listed as far as they can be read without it.
                                BIT_PKCS11CL3.SetError(d.getKey() + " slot " + slot + ": " + describe(ex), "GetCertificateList");
                            }
                        }
                        try {
                            for (Certificate c : ks.getCertificates(slot, true, KeyStore.USAGE_SIGN, null)) {
                                cDevice dev = new cDevice();
                                dev.UsbSlot = slot;
                                dev.DeviceType = typeOf(ks);
                                dev.crt = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(c.getEncoded()));
                                dev.DeviceName = name(ks, slot);
                                dev.DevicePath = d.getKey();
                                // The builder starts as "[", so a longer one already holds an
                                // entry and needs a separator.
                                if (json.length() > 1) {
                                    json.append(",");
                                }
                                json.append("{\"UsbSlot\":").append(dev.UsbSlot)
                                        .append(",\"DeviceType\":").append(quote(dev.DeviceType))
                                        .append(",\"DeviceName\":").append(quote(dev.DeviceName))
                                        .append(",\"DevicePath\":").append(quote(dev.DevicePath))
                                        .append(",\"crt\":\"").append(Base64.getEncoder().encodeToString(dev.crt.getEncoded())).append("\"}");
                            }
                        } finally {
                            // Only a login made by this call is undone here, after the slot's
                            // certificates have been listed or have failed.
                            if (in) {
                                logout(ks, slot, "GetCertificateList");
                            }
                        }
                    }
                } catch (Exception ex) {
                    BIT_PKCS11CL3.SetError(d.getKey() + ": " + describe(ex), "GetCertificateList");
                }
                // pb is never null here, since the loop only runs when devices is not empty.
                pb.updateProgress();
            }
            return json.append("]").toString();
        }
    }

    // Logs in to the device's slot with the PIN and out again: see the codes above
    public int CheckPin(long slot, String type, String pin, String deviceName) {
        synchronized (devices) {
            // This stays DEVICE_NOT_FOUND when no open device matches.
            Holder<Integer> code = new Holder<Integer>(DEVICE_NOT_FOUND);
            KeyStore ks = login(slot, type, pin, deviceName, code, "CheckPin");
            if (ks != null) {
                // login only returns a device whose slot equals an int from enumSlots, so the cast
                // keeps its value.
                logout(ks, (int) slot, "CheckPin");
            }
            return code.value;
        }
    }

    // Signs the data (its UTF-8 bytes) with the key of the certificate on the device: CMS
    // SignedData holding the data, as single-line base64; null on failure (see GetLastErrors)
    public String GetSignMessage(String data, String crtBase64, long slot, String pin, String type, String deviceName) {
        synchronized (devices) {
            Holder<Integer> code = new Holder<Integer>(DEVICE_NOT_FOUND);
            KeyStore ks = login(slot, type, pin, deviceName, code, "GetSignMessage");
            if (ks == null) {
                return null;
            }
            try {
                // The MIME decoder ignores line breaks and other characters outside the base64
                // alphabet, so wrapped PEM-style input decodes too.
                byte[] der = Base64.getMimeDecoder().decode(crtBase64);
                PrivateKey key = ks.getPrivateKey((int) slot, new Certificate(der));
                CmsAdvanced cms = new CmsAdvanced(true, algs);
                cms.addSigner(der, key);
                cms.update(data.getBytes(StandardCharsets.UTF_8));
                return Base64.getEncoder().encodeToString(cms.getEncoded());
            } catch (Exception ex) {
                BIT_PKCS11CL3.SetError(describe(ex), "GetSignMessage");
                return null;
            } finally {
                // The logout runs after the return value is built, on success and on failure
                // alike.
                logout(ks, (int) slot, "GetSignMessage");
            }
        }
    }

    // The last errors recorded, oldest first
    public String GetLastErrors() {
        // Reading under the list's own lock keeps the join from running while an error is added.
        synchronized (BIT_PKCS11CL3.errors) {
            return String.join("; ", BIT_PKCS11CL3.errors);
        }
    }

    // Opens each device of the setting not open yet; one that fails is recorded and tried again
    // on the next request
    private static void openDevices(String method) {
        // The file is looked up next to this class, in its package.
        try (InputStream is = BIT_PKCS11Applet.class.getResourceAsStream("devices.txt")) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                line = line.trim();
                // Devices already open are skipped, so each one is opened once, and a duplicate
                // line adds nothing.
                if (line.isEmpty() || line.startsWith("#") || devices.containsKey(line)) {
                    continue;
                }
                try {
                    devices.put(line, factory.openKeyFile(line));
                } catch (Exception ex) {
                    BIT_PKCS11CL3.SetError(line + ": " + describe(ex), method);
                }
            }
        } catch (IOException ex) {
            BIT_PKCS11CL3.SetError("devices.txt: " + describe(ex), method);
        }
    }

    // Finds the device of the type with the slot (and the name, when given) and logs in to the
    // slot; code gets CheckPin's answer; null unless logged in
    private static KeyStore login(long slot, String type, String pin, String deviceName, Holder<Integer> code, String method) {
        openDevices(method);
        // Only the first matching device is tried; a failed login there ends the search with null.
        for (KeyStore ks : devices.values()) {
            if (!matches(ks, slot, type, deviceName)) {
                continue;
            }
            String device = type + " slot " + slot + " (" + name(ks, (int) slot) + ")";
            try {
                ks.login((int) slot, pin);
                code.value = PIN_OK;
                return ks;
            } catch (KeyStoreInvalidPasswordException ex) {
                code.value = PIN_WRONG;
                BIT_PKCS11CL3.SetError("wrong PIN for " + device, method);
            } catch (KeyStoreLockedException ex) {
                code.value = PIN_LOCKED;
                BIT_PKCS11CL3.SetError("PIN locked for " + device, method);
            } catch (KeyStoreException ex) {
                code.value = DEVICE_ERROR;
                BIT_PKCS11CL3.SetError(device + ": " + describe(ex), method);
            }
            return null;
        }
        // Reached only when no open device matched at all.
        BIT_PKCS11CL3.SetError("no " + type + " device with slot " + slot + (deviceName == null ? "" : " named " + deviceName), method);
        return null;
    }

    private static boolean matches(KeyStore ks, long slot, String type, String deviceName) {
        if (!typeOf(ks).equals(type)) {
            return false;
        }
        try {
            // A device whose slots cannot be listed never matches.
            for (int s : ks.enumSlots(false)) {
                if (s == slot) {
                    // A null or empty name matches any device of the type with this slot.
                    return deviceName == null || deviceName.isEmpty() || deviceName.equals(name(ks, s));
                }
            }
        } catch (KeyStoreException ex) {
        }
        return false;
    }

    private static void logout(KeyStore ks, int slot, String method) {
        try {
            ks.logout(slot);
        } catch (KeyStoreException ex) {
            BIT_PKCS11CL3.SetError(describe(ex), method);
        }
    }

    // The device types are KeyStoreFactory's own: PKCS11 for tokens, FILE for key files
    private static String typeOf(KeyStore ks) {
        return ks instanceof KeyStorePKCS11 ? "PKCS11" : "FILE";
    }

    // A token's label; a key file's slot description (the file name)
    private static String name(KeyStore ks, int slot) {
        try {
            SlotInfo info = ks.getSlotInfo(slot);
            // An empty label falls back to the slot description.
            return info.label.isEmpty() ? info.description : info.label;
        } catch (KeyStoreException ex) {
            // An empty name means the slot info could not be read; such a device still matches a
            // request without a name.
            return "";
        }
    }

    private static String describe(Throwable ex) {
        String text = ex.getClass().getSimpleName();
        if (ex.getMessage() != null && !ex.getMessage().isEmpty()) {
            text += " " + ex.getMessage();
        }
        // Causes are appended in nesting order, e.g. "IOException read failed (EOFException)".
        return ex.getCause() == null ? text : text + " (" + describe(ex.getCause()) + ")";
    }

    private static String quote(String value) {
        // The backslash must be doubled before quotes are escaped, or the escape added for a quote
        // would be doubled too: a"b becomes "a\"b".
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
