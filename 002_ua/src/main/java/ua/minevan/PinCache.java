/*
 * Keeps a per-token cached value in CardToken.readerName with a time stamp in expiresAt. getPin
 * first hands out, once, a default held in AvtorJcaProv.TmpDefPin, and otherwise returns the
 * cached value until it times out. Each successful read restarts the timer.
 */
package ua.minevan;

class PinCache {
  /**
   * Only the reader name is cached in the token, stamped with the current time; the user name and
   * fp are read but unused.
   */
  static void setPin ( String readerName, CardToken token, byte[] fp ) {
    String strID = System.getProperty("user.name");
    token.readerName = readerName;
    token.expiresAt = System.currentTimeMillis();
  }

  static String getPin ( CardToken token, byte[] fp ) {
    // With no fp, only the one-shot default is consulted: it is returned and reset to "", or null
    // is returned.
    if (fp == null) {
      if (AvtorJcaProv.TmpDefPin != "") {
        String ret = AvtorJcaProv.TmpDefPin;
        AvtorJcaProv.TmpDefPin = "";
        return ret;
      }
      else
        return null;
    }

    int ret = -1;
    if (token.readerName != null)
      ret = 1;

    if (AvtorJcaProv.TmpDefPin != "") {
      clearPin(token);
      String rets = AvtorJcaProv.TmpDefPin;
      AvtorJcaProv.TmpDefPin = "";
      return rets;
    }

    // initF.getCertCount() is added to the stamp as a timeout in milliseconds. With 60000 and a
    // stamp at t, a call after t + 60000 clears the value and returns null. A negative count
    // disables expiry.
    long ctime = System.currentTimeMillis();
    if (ret > -1 && AvtorJcaProv.initF.getCertCount() > -1 &&
        AvtorJcaProv.initF.getCertCount() + token.expiresAt < ctime) {
      clearPin(token);
      return null;
    }

    if (ret > -1) {
      token.expiresAt = System.currentTimeMillis();
      return token.readerName;
    }
    return null;
  }

  /**
   * Always succeeds; only the cached value is cleared, and the stamp is left as it was.
   */
  static boolean clearPin ( CardToken token ) {
    token.readerName = null;
    return true;
  }


}
