/*
 * Exception raised by the DER template reader; each negative derr code says why a lookup failed,
 * and the code is kept in mess and used as the message text.
 */
package ua.minevan.DsLib.Utils;

public class DdecException extends Exception {

    static final int derrInvalidType = -1;
    static final int derrInvalidPathType = -2;
    static final int derrOutOfBounds = -3;
    static final int derrElementTooLong = -4;
    static final int derrInvalidTemplate = -5;
    static final int derrInvalidValue = -6;
    static final int derrNoMoreData = -7;
    int mess = 0;

    public DdecException(int message) {
        super(String.valueOf(message));
        mess = message;
    }

    public DdecException(Throwable cause) {
        super(cause);
    }
}
