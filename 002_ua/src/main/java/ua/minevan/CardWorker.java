/*
 * Runs card operations for one CardToken on a daemon thread, and work is handed to it through wait
 * and notify. A caller fills the session with either an APDU in commandData or, with commandData
 * null, a state request of ACTION_BEGIN or ACTION_END, and then wakes the worker. The worker
 * handles the request while holding locks on itself and on the session, then notifies the session.
 * Commands pass through transmitApdu. When session.cancelled is true and the mode is not negative,
 * it appends a 4-byte GOST 28147 MAC built from Consts.keyBytesA and the ATR bytes, may encrypt
 * the data, advances the nonce counter and verifies the response MAC. Results come back in
 * statusWord, responseData and lastError.
 */
package ua.minevan;

import java.util.Arrays;

import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import ua.jalnedex.author.cryptolib.Gost28147;

//contacts a card
class CardWorker implements Runnable {
  /**
   * State request codes read from session.state. The run loop resets state to 0 once a request is
   * handled, and a state of 0 does nothing.
   */
  final static int ACTION_BEGIN = 1;
  final static int ACTION_END = 2;
  
  CardToken session = null;
  /**
   * Set when the thread is interrupted. The run loop exits only after exclusive access has been
   * released.
   */
  boolean stopRequested = false;
  /**
   * True after the last ACTION_BEGIN obtained exclusive access and false after ACTION_END. While
   * it is true, an interrupted worker stays alive.
   */
  boolean exclusiveHeld = false;

  Thread thread;
  
  /**
   * Starts the thread at once. run first clears session.lastError and notifies the session, then
   * waits for a wake-up before it handles any request.
   */
  CardWorker(CardToken sessiontoken) {
    session = sessiontoken;
    thread = new Thread(this);
    thread.setDaemon(true);
    thread.start();
  }

  // Open the card and start exclusive
  private boolean reconnect() {
    // Set only once connect has returned, so the cleanup disconnects only a card opened here.
    boolean newCard = false;
    try {
      // The old connection is dropped without a reset before a fresh T=1 connection is opened. Any
      // failure makes the method return false.
      session.card.disconnect(false);
      session.card = session.terminal.connect("T=1");
      newCard = true;
      session.channel = session.card.getBasicChannel();

      session.card.beginExclusive();
      return true;
    } catch (CardException ce) {
      try {
        if (newCard) {
          session.card.disconnect(false);
        }
      } catch (Exception ex) {}
    } catch (Exception e) {}
    return false;
  }

  // exclusive mode is needed to access a card
  boolean acquireExclusive() {
    // Cleared first so that an error from an earlier call is not reported after a success.
    session.lastError = null;

    try {
      session.card.beginExclusive();
      return true;
    } catch (CardException e1) {
      Throwable cause = e1.getCause();
      if (cause != null) {
        // This PC/SC code in the cause means the card was reset. Only in that case is a full
        // reconnect tried, and a successful reconnect counts as acquiring exclusive access.
        if (cause.getMessage().equals("SCARD_W_RESET_CARD")) {
          if (reconnect()) {
            return true;
          }
        }
      }  
      // Every other failure is reported through the session as status 0x1111 and error code 8.
      session.statusWord = 0x1111;
      session.lastError = new StatusError(8, new SecurityException(Consts.GetMsgError(8)));
    } catch (Exception e1) {
      session.statusWord = 0x1111;
      session.lastError = new StatusError(8, new SecurityException(Consts.GetMsgError(8)));
    }
    return false;
  }

  void releaseExclusive() {
    try {
      session.card.endExclusive();
    } catch (Exception ex) {}
  }

  /**
   * Sends session.commandData and stores the outcome in the session. securityMode is the session's
   * command code. A negative value, or session.cancelled being false, sends the bytes unchanged.
   * Otherwise bit 0 asks for the request data to be encrypted and bit 1 for the response data to
   * be decrypted. The nonce counter is advanced on every call, protected or not.
   */
  private void transmitApdu(byte securityMode) {
    byte []sentData = null;
    ResponseAPDU r;

    if (session.cancelled && securityMode > -1) {
      // A five-byte command has no data field. Its last byte becomes the only data byte, Lc
      // becomes 5, the MAC fills bytes 6 to 9 and Le 0 follows. For example, 00 B0 00 00 10 is
      // sent as 00 B0 00 00 05 10, then four MAC bytes, then 00.
      if (session.commandData.length == 5) {
        sentData = new byte[session.commandData.length+6];
        System.arraycopy(session.commandData, 0, sentData, 0, 5);
        sentData[5] = sentData[4];
        sentData[4] = 5;
        sentData[10] = 0;

        Gost28147 m3 = new Gost28147(Consts.keyBytesA, session.atrBytes);

        m3.ClearSync();
        byte MACbuf[] = new byte[14]; // m3 block is 8 bytes

        // The MAC covers the 8-byte nonce followed by the rewritten header and the moved byte, 14
        // bytes in all. Only the first 4 of the 8 MAC bytes are sent.
        System.arraycopy(session.nonce, 0, MACbuf, 0, 8);
        System.arraycopy(sentData, 0, MACbuf, 8, 6);
        m3.MAC(MACbuf,0,MACbuf.length);

        byte mac8[] = new byte[8];
        m3.GetMAC8(mac8);

        System.arraycopy(mac8, 0, sentData, 6, 4);
      } else {
        // Lc is read unsigned, so 5+len+4 must fit the buffer; Lc plus 4 must stay at or below
        // 255.
        sentData = new byte[session.commandData.length+4];
        // Lc in byte 4 gives the data length. The byte after the MAC, which exists when
        // commandData carries an Le byte, is left as 0.
        int len = session.commandData[4]&0xff;
        // copy header and data
        System.arraycopy(session.commandData, 0, sentData, 0, 5+len);
        // fix length
        sentData[4] = (byte) (len+4); // + MAC
        // create m3
        Gost28147 m3 = new Gost28147(Consts.keyBytesA, session.atrBytes);
        // The MAC runs over the nonce, then over the header and the plaintext data with the new
        // Lc, so it covers unencrypted content. With Lc 16 the new Lc is 20 and the MAC lands in
        // bytes 21 to 24.
        m3.ClearSync();
        m3.MAC(session.nonce, 0, 8);
        // fill mac for encryption
        m3.MAC(sentData, 0, len+5);
        byte mac[] = new byte[8];
        m3.GetMAC8(mac); // last 8 bytes of engine's MAC
        // now use first 4 bytes of mac
        System.arraycopy(mac, 0, sentData, 5+len, 4);
        // encrypt data
        if ((securityMode&1)==1) {
          // Encryption uses the nonce as it stands before the counter step as its sync. It covers
          // only the data, so the header and MAC stay in clear.
          m3.SetSync(session.nonce);
          m3.M3Enc(sentData, 5, len);
        }
        if ((sentData[1]&0xff)==0xA4) { // select: response is not checked
          securityMode = -1;
        }
      }    
    } else {
      // Without secure messaging the command is sent as a plain copy of commandData.
      sentData = new byte[session.commandData.length];
      System.arraycopy(session.commandData, 0, sentData, 0, sentData.length);
    }
    // increase sync
    int counter = (session.nonce[1]&0xff) + (session.nonce[0]&0xff)*256 + 2;
    session.nonce[0] = (byte) ((counter>>8)&0xff);
    session.nonce[1] = (byte) (counter&0xff);
    byte remainingData[];
    try {
      // Any exception, including a malformed APDU rejected by CommandAPDU, leaves no response data
      // and status 0x1111.
      r = session.channel.transmit(new CommandAPDU(sentData));
      session.statusWord = r.getSW();
      remainingData = r.getData();
    } catch (CardException ce) {
      remainingData = null;
      session.statusWord = 0x1111;
    } catch (Exception e) {
      remainingData = null;
      session.statusWord = 0x1111;
    }

    if (session.statusWord == 0x9000) {
      // The last 4 bytes of a protected response are its MAC. It is checked only on status 0x9000
      // with data present.
      if (remainingData != null && remainingData.length>0 && session.cancelled && securityMode>-1) {
        byte syncSend[] = new byte[8];
        System.arraycopy(session.nonce, 0, syncSend, 0, 8);
        // to compare mac we need to order sync to
        counter = (syncSend[1]&0xff)-1;
        syncSend[1] = (byte) (counter&0xff);
        if ((syncSend[1]&0xff)==0xff) {
          counter = (syncSend[0]&0xff)-1;
          syncSend[0] = (byte) ((counter)&0xff);
        }

        Gost28147 m3 = new Gost28147(Consts.keyBytesA, session.atrBytes);
        if ((securityMode&2)==2) {
          m3.SetSync(syncSend);
          // Decryption runs in place on everything except the trailing MAC, so the MAC is then
          // computed over plaintext.
          m3.M3Dec(remainingData, 0, remainingData.length-4);
        }

        byte buf[] = new byte[8+remainingData.length-4];
        System.arraycopy(syncSend, 0, buf, 0, 8);
        System.arraycopy(remainingData, 0, buf, 8, remainingData.length-4);

        m3.ClearSync();
        m3.MAC(buf,0,buf.length);

        byte mac[] = new byte[8];
        m3.GetMAC8(mac);

        byte mac4[] = new byte[4];
        System.arraycopy(mac, 0, mac4, 0, 4);

        byte recvMon[] = new byte[4];
        System.arraycopy(remainingData, remainingData.length-4, recvMon, 0, 4);

        // On a match the MAC is cut off the data. On a mismatch, status 0x6988 makes
        // processCommand renew the nonce and resend the command, and responseData is not assigned.
        if (Arrays.equals(mac4, recvMon)) {
          // mac ok - take data
          byte tmp[] = new byte[remainingData.length-4];
          System.arraycopy(remainingData, 0, tmp, 0, tmp.length);
          session.responseData = tmp;
        } else {
          session.statusWord = 0x6988;
          session.lastError = new StatusError(30, new SecurityException(Consts.GetMsgError(30)));
        }
      } else {
        session.responseData = remainingData;
      }
    } else {
      // On other status words the raw data is stored without any MAC check.
      session.responseData = remainingData;
    }
  }

  /**
   * Sends the current command. When the card answers 0x6988 or 0x6987, it renews the nonce and
   * sends the command at most one more time, and the result of that attempt is final.
   */
  void processCommand() {
    transmitApdu(session.commandCode);
    if (session.statusWord == 0x6988 || session.statusWord == 0x6987) { // secure messaging failed: renew the sync and repeat
      // internal auth
      byte challenge[] = new byte[4];
      RandomSource.fillRandom(challenge, 0, 4);

      try {
        byte remainingData[];
        ResponseAPDU r;
        // The command the code labels internal auth carries 4 random challenge bytes and no Le
        // field. On 0x9000 the new nonce is the first 4 response bytes followed by the challenge,
        // so the counter in bytes 0 and 1 now comes from the card. If the card refuses, the status
        // of the failed attempt stays as the result.
        r = session.channel.transmit(new CommandAPDU(0x80, 0x80, 0, 0, challenge, 0));

        if (r.getSW() == 0x9000) {
          remainingData = r.getData();
          System.arraycopy(remainingData, 0, session.nonce, 0, 4);
          System.arraycopy(challenge, 0, session.nonce, 4, 4);
          transmitApdu(session.commandCode);// repeat this command
        }
      } catch (CardException ce) {
        session.statusWord = 0x1111;
      }
    }
  }

  @Override
  public void run() {
    // Handshake: with both locks held, lastError is cleared and the session is notified. wait()
    // then releases the worker's lock until the first wake-up.
    synchronized (this) {
      synchronized (session) {
        session.lastError = null; // mark success
        session.notify();
      }
      // no locks
      try {
        wait(); // wait for command...
      } catch (InterruptedException e) {
        stopRequested = true;
        return;
      }
    }
    while (true) {
      synchronized (this) {
        synchronized (session) {
          // Nothing here clears commandData. The caller must set it to null before a state
          // request; otherwise the stored command runs instead.
          if (session.commandData == null) {
            if (session.state==ACTION_BEGIN) {
              session.state = 0;
              exclusiveHeld = acquireExclusive();
            }
            if (session.state==ACTION_END) {
              session.state = 0;
              releaseExclusive();
              exclusiveHeld = false;
            }
          } else {
            processCommand();
          }
          // Notified in every case, so a waiter on the session wakes whether or not any work was
          // done.
          session.notify();
        }
        while (true) {
          try {
            // An interrupt stops the worker only once exclusive access is released. While it is
            // held, the loop keeps serving requests and checks the stop again after each one.
            if (stopRequested & !exclusiveHeld) {
              return;
            }
            wait(); // wait for command...
            break;
          } catch (InterruptedException ex) {
            stopRequested = true;
            if (!exclusiveHeld) // stop only when out of exclusive
              return;
          }
        } // while
      } // sync
    } // while
  } // run()
}
