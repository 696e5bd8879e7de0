package ua.ELNEBEX;

import java.util.ArrayList;

// The error record of the signing service: SetError notes what failed and in which request,
// keeping the last ones; BIT_PKCS11Applet.GetLastErrors hands them to the client.
public class BIT_PKCS11CL3 {

    static final int KEPT = 20;
    static final ArrayList<String> errors = new ArrayList<String>();

    public static void SetError(String msg, String method) {
        synchronized (errors) {
            errors.add(method + ": " + msg);
            // Drops the oldest entry once more than KEPT are held, so at most 20 messages remain.
            if (errors.size() > KEPT) {
                errors.remove(0);
            }
        }
    }
}
