package ua.ELNEBEX;

import java.util.ArrayList;

// The error record of the signing service: SetError notes what failed and in which request;
// BIT_PKCS11Applet.GetLastErrors hands the record to the client and starts a new one.
public class BIT_PKCS11CL3 {

    static final ArrayList<String> errors = new ArrayList<String>();

    public static void SetError(String msg, String method) {
        synchronized (errors) {
            errors.add(method + ": " + msg);
        }
    }
}
