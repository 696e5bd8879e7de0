/*
 * Talks to a smart card through APDUs to manage up to two Ecc4145 key slots. It verifies, changes
 * and unblocks the PIN, reads curve parameters and public keys, assigns and frees slots, and runs
 * on-card encryption and key agreement. It also keeps certificates and a key-entry table in one
 * card file. Each card method wraps its work in connect() and release() and reports failure
 * through the inherited lastError and statusWord, so callers test lastError after every step.
 * initialize() runs reset, curve reading, initSession and readCertificates in that order to fill
 * the two-slot entries list; the save and delete methods change entries in memory, then rewrite
 * the file through writeCertificates.
 */
package ua.minevan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.DataFormatException;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

import ua.jalnedex.author.cryptolib.EcPoint;
import ua.jalnedex.author.cryptolib.Ecc4145;

/**
 * Card token whose storage is the file reached by the fixed SELECT used throughout: certificate
 * records start at offset 0 and the key-entry table follows at the offset prepare() computes.
 */
class CardKeyStore extends CardToken  {
	
	CardKeyStore(Card Cd, CardTerminal Term) {
		super(Cd, Term);
	}
	
	@Override
	protected boolean initialize() {
		// reset() sets lastError when the key count is out of range and clears it on success; a
		// failed SELECT returns without changing it.
		reset();
		if (lastError != null)
			return false;

		// A non-empty entries list means the card was already loaded, so nothing is read again.
		if (entries.size() > 0)
			return true;

		// Curve parameters are read once here and shared by the private-key objects of both slots.
		byte[] td = readFile(0x00); // td
		if (lastError != null)
			return false;

		Ecc4145 ec = getKeyPair(0x00);
		if (lastError != null)
			return false;

		// initSession rebuilds entries with exactly two slots, so indices 0 and 1 below always
		// exist after it succeeds.
		if (!initSession())
			return false;
		
		for (int i = 0; i < 2; i++) {
			KeyEntry entry = entries.get(i);
			// Slots without a positive keyIndex hold no key and are skipped.
			if (entry.keyIndex <= 0)
				continue;
					
			byte[] pkXY = readPublicKey(entry.keyIndex); // public key
			// A failed read affects only this slot; the loop goes on with the other slot instead
			// of aborting.
			if (lastError != null)
				continue;
			
			entry.key = new DSTU4145PrivateKey_HW(this, entry.keyIndex, pkXY, td,	ec);
		}
		
		// Certificates are linked to the entries built by initSession, so this step has to come
		// last.
		if (!readCertificates())
			return false;
		
		return true;
	}

	@Override
	void reset() {
		// ISO 7816 SELECT of the master file 3F00; the key count is checked only once the SELECT
		// succeeds.
		byte[] apdu = { 0x00, (byte)0xA4, 0x00, 0x00, 0x02, 0x3F, 0x00 };

		transmit(apdu);
		if (statusWord != 0x9000)
			return;
		int keyCount = getKeyCount();
		// getKeyCount() returns 0 on any failure, and this range check turns that into error 28.
		if (keyCount < 5 || keyCount > 509) {
			lastError = new StatusError(28, new CardException(Consts.GetMsgError(28)));
			return;
		}
		// Clearing lastError here is what lets initialize() go on.
		lastError = null;
	}
	
	/**
	 * Checks pin against reference 1 on the card and caches it on success; an empty pin only
	 * forgets the cached one.
	 */
	@Override
	boolean verifyPin(String pin) {
		byte pin_buf[];
		byte apdu[];

		lastError = null;
		// The card id read first is the key under which PinCache stores the PIN.
		byte[] id = readId();
		if (lastError != null)
			return false;

		// Nothing is sent to the card for an empty PIN; success is reported after the cache is
		// cleared.
		if (pin.isEmpty()) {
			PinCache.clearPin(this);
			return true;
		}
		
		if (!connect())
			return false;

		try {
			// VERIFY (INS 0x20) of reference 1 with Lc 8: five header bytes plus the 8-byte padded
			// PIN make the 13-byte APDU.
			pin_buf = toPaddedBytes(pin, 8, 0x00);
			
			apdu = new byte[13];
			System.arraycopy(new byte[] { 0x00, 0x20, 0x00, 0x01, 0x08 }, 0, apdu, 0, 5);
			System.arraycopy(pin_buf, 0, apdu, 5, 8);
			
			transmit(apdu);
			switch (statusWord) {
			// Every rejected VERIFY drops the cached PIN so a wrong value is not reused. 0x6983
			// becomes error 25; e.g. 0x63C2 gives encodePinAttempts(2), while 0x63C0 itself fails
			// the strict test and becomes error 18.
			default:
				PinCache.clearPin(this);
				if (statusWord == 0x6983) {
					lastError = new StatusError(25, new CardException(Consts.GetMsgError(25)));
					return false;
				} else if (statusWord > 0x63c0 && statusWord < 0x63d0) { // wrong PIN, statusWord & 0x000f = tries left
					lastError = new StatusError(Consts.encodePinAttempts(statusWord - 0x63c0), 
								new SecurityException(Consts.GetMsgError(Consts.encodePinAttempts(statusWord - 0x63c0))));
					return false;
				} else {
					lastError = new StatusError(18, new CardException(Consts.GetMsgError(18)));
					return false;
				}
			case 0x9000:
				// Only a PIN the card accepted is cached, tied to the id read above.
				PinCache.setPin(pin, this, id);
				break;
			}
			return true;
		} finally {
			release();
		}
	}

	/**
	 * Makes sure the card holds a verified PIN, taken from PinCache or asked for through
	 * PinDialog, and also runs the PIN change or unblock the dialog offers. error_code records the
	 * operation: 0 plain login, 1 to 3 the dialog's opCh, 4 unblock. After any change the method
	 * calls itself again to verify the cached PIN or prompt anew; a cancelled challenge or new-PIN
	 * dialog also restarts it from the prompt.
	 */
	@Override
	boolean isInitialized() {
		int error_code = 0x00;
		byte pin_buf[];
		byte apdu[];
		String new_pin = "";
		String pin;
		byte clft = 0;

		lastError = null;
		byte[] id = readId();
		if (lastError != null)
			return false;

		if (!connect())
			return false;
		
		try {
			String cachedPin = PinCache.getPin(this, id);
			
			if (cachedPin == null) {
				// With SilentMode set no dialog may be shown, so a missing cached PIN is error 48.
				if (AvtorJcaProv.SilentMode) {
					lastError = new StatusError(48, new CardException(Consts.GetMsgError(48)));
					return false;
				}
				
				// Both values only shape the dialog; the result of checkFlag(0x17) is passed as
				// keyAlreadyExists.
				boolean feature = hasFeature();
				boolean keyAlreadyExists = checkFlag((byte)0x17);

				PinDialog dlg = new PinDialog("PIN", keyAlreadyExists, feature);
				dlg.SetInCentre(this);
				if (dlg.resDlg != 1) {
					lastError = new StatusError(26, new CardException(Consts.GetMsgError(26)));
					return false;
				}
				
				pin = dlg.Pin;
				
				if (dlg.opCh == 4) { // unlock the card
					error_code = 0x04;
					// Proprietary command answering 8 bytes; its last byte, clft, later yields the
					// reference byte of the unblock APDU.
					responseData = transmit(new byte[] { (byte)0x80, (byte)0xCB, 0x00, 0x01, 0x08 });
					if (statusWord != 0x9000)
						return false;

					clft = responseData[7];

					// The bytes readData() returns are shown in ChallengeDialog, and the user's
					// answer is written back with writeFile before a new PIN is asked for.
					apdu = readData();
					if (apdu == null || lastError != null)
						return false;

					ChallengeDialog chCl = new ChallengeDialog("Unlock", apdu);
					chCl.SetInCentre(this);
					if (chCl.resDlg != 1) // Cancel
						return isInitialized();

					// When writeFile fails without setting lastError, error 5 is filled in so the
					// caller still gets a reason.
					if (!writeFile(chCl.Ans, (byte) 0x17) || lastError != null) {
						if (lastError == null)
							lastError = new StatusError(5,
									new DataFormatException(Consts.GetMsgError(5)));
						return false;
					} else {
						NewPinDialog dnp = new NewPinDialog("New PIN");
						dnp.SetInCentre(this);

						if (dnp.resDlg != 1) // Cancel
							return isInitialized();

						new_pin = dnp.NewPin;
					}
				} else if (dlg.opCh > 0) { // OpCh: pin changed 1,2,3
					new_pin = dlg.NewPin;
					error_code = dlg.opCh;
				}
			} else {
				pin = cachedPin;
			}

			// The current PIN, from cache or dialog, is padded here; this buffer also serves as
			// the old-PIN half of the change command below.
			pin_buf = toPaddedBytes(pin, 8, 0x00);
			
			// Only plain login (0) and opCh 1 verify the current PIN first; opCh 2, 3 and unblock
			// go straight to their change or reset command.
			if (error_code < 2) {
				apdu = new byte[13];
				System.arraycopy(new byte[] { 0x00, 0x20, 0x00, 0x01 }, 0, apdu, 0, 4);
				apdu[4] = 8;
				System.arraycopy(pin_buf, 0, apdu, 5, 8);
				
				transmit(apdu);
				switch (statusWord) {
				default:
					// A cached PIN that the card now rejects is dropped; a typed PIN was never
					// cached, so there is nothing to clear.
					if (cachedPin != null)
						PinCache.clearPin(this);
					if (statusWord == 0x6983) {
						lastError = new StatusError(25, new CardException(Consts.GetMsgError(25)));
						return false;
					} else if (statusWord > 0x63c0 && statusWord < 0x63d0) { // wrong PIN, statusWord & 0x000f = tries left
						lastError = new StatusError(Consts.encodePinAttempts(statusWord - 0x63c0),
									new SecurityException(Consts.GetMsgError(Consts.encodePinAttempts(statusWord - 0x63c0))));
						return false;
					} else {
						lastError = new StatusError(18, new CardException(Consts.GetMsgError(18)));
						return false;
					}
				case 0x9000:
					break;
				}
				// Plain login ends here and caches a PIN that came from the dialog; opCh 1
				// continues on to the change.
				if (error_code == 0x00) {
					if (cachedPin == null)
						PinCache.setPin(pin, this, id);
					return true;
				}
			}

			// Every change path needs a non-empty new PIN; an empty one is error 24, even when the
			// current PIN was already verified above.
			if ("".equals(new_pin)) {
				lastError = new StatusError(24, new SecurityException(Consts.GetMsgError(24)));
				return false;
			}

			// Unblock uses ISO 7816 RESET RETRY COUNTER (INS 0x2C, P1 2, P2 1) with 10 data bytes:
			// 0x17, the reference byte keyNo, then the 8-byte new PIN, 15 bytes in all.
			if (error_code == 0x04) {
				pin_buf = toPaddedBytes(new_pin, 8, 0x00);
				
				// keyNo adds clft's high nibble to that nibble kept in place; e.g. clft 0x35 gives
				// ind 0x30 and keyNo 0x03 + 0x30 = 0x33.
				int ind = (clft & 0x00f0);
				byte keyNo = (byte) ((ind >> 4) & 0x0f);
				keyNo += (byte) ind;
				apdu = new byte[15];
				byte[] rd = new byte[] { 0x00, 0x2C, 0x02, 0x01, 0x0A, 0x17, 0x00 };
				rd[6] = (byte) keyNo;
				System.arraycopy(rd, 0, apdu, 0, 7);
				System.arraycopy(pin_buf, 0, apdu, 7, 8);
				
				transmit(apdu);
				if (statusWord != 0x9000)
					return false;
			} else {
				// CHANGE REFERENCE DATA (INS 0x24) with Lc 16: old PIN at bytes 5 to 12, new PIN
				// at 13 to 20. opCh 2 sets P1 1 and P2 6, opCh 3 only P2 6; otherwise P1 0 and P2
				// 1 as for VERIFY.
				apdu = new byte[21];
				byte[] rd = new byte[] { 0x00, 0x24, 0x00, 0x01, 0x10 };
				if (error_code == 2) {
					rd[2] = 1;
					rd[3] = 6;
				} else if (error_code == 3)
					rd[3] = 6;

				System.arraycopy(rd, 0, apdu, 0, 5);

				System.arraycopy(pin_buf, 0, apdu, 5, 8);

				pin_buf = toPaddedBytes(new_pin, 8, 0x00);

				System.arraycopy(pin_buf, 0, apdu, 13, 8);

				transmit(apdu);
				switch (statusWord) {
				default:
					// 0x6983 is reported as error 25 only for opCh 2; every other failure of the
					// change becomes error 18.
					if (error_code == 2 && statusWord == 0x6983) {
						lastError = new StatusError(25, new CardException(Consts.GetMsgError(25)));
						return false;
					}
					lastError = new StatusError(18, new CardException(Consts.GetMsgError(18)));
					return false;

				case 0x9000:
					break;
				}
			}
			
			pin = new_pin;

			// After an unblock the new PIN is verified at once, before it is cached.
			if (error_code == 4) {
				pin_buf = toPaddedBytes(pin, 8, 0x00);

				apdu = new byte[13];
				
				System.arraycopy(new byte[] { 0x00, 0x20, 0x00, 0x01 }, 0, apdu, 0, 4);
				apdu[4] = 8;

				System.arraycopy(pin_buf, 0, apdu, 5, 8);

				transmit(apdu);
				switch (statusWord) {
				default:
					if (statusWord == 0x6983) {
						lastError = new StatusError(25, new CardException(Consts.GetMsgError(25)));
						return false;
					}
					if (statusWord > 0x63c0 && statusWord < 0x63d0) { // wrong PIN, statusWord & 0x000f = tries left
						lastError = new StatusError(Consts.encodePinAttempts(statusWord - 0x63c0), 
									new SecurityException(Consts.GetMsgError(Consts.encodePinAttempts(statusWord - 0x63c0))));
						return false;
					} else {
						lastError = new StatusError(18, new CardException(Consts.GetMsgError(18)));
						return false;
					}
				case 0x9000:
					break;
				}
			}

			// error_code 0 has already returned above, so this test leaves out only opCh 3, whose
			// new PIN is not cached.
			if (error_code != 3 && (error_code != 0 || cachedPin == null))
				PinCache.setPin(pin, this, id);

			// The recursive call verifies the cached PIN, or prompts again when none is cached,
			// and its result becomes this call's result.
			return isInitialized();
		} finally {
			release();
		}
	}

	/**
	 * Verifies oldPin, changes reference 1 to newPin with CHANGE REFERENCE DATA, caches newPin and
	 * re-runs isInitialized to log in with it. The cache is emptied first, so any failure leaves
	 * no PIN cached.
	 */
	@Override
	boolean changePassword(String oldPin, String newPin) {
		byte pin_buf[];
		byte apdu[];

		lastError = null;
		byte[] id = readId();
		if (lastError != null)
			return false;

		if (!connect())
			return false;

		try {
			PinCache.clearPin(this);
			
			pin_buf = toPaddedBytes(oldPin, 8, 0x00);
			apdu = new byte[13];
			System.arraycopy(new byte[] { 0x00, 0x20, 0x00, 0x01 }, 0, apdu, 0, 4);
			apdu[4] = 8;
			System.arraycopy(pin_buf, 0, apdu, 5, 8);
			
			transmit(apdu);
			switch (statusWord) {
			default:
				if (statusWord == 0x6983) {
					lastError = new StatusError(25, new CardException(Consts.GetMsgError(25)));
					return false;
				}
				if (statusWord > 0x63c0 && statusWord < 0x63d0) { // wrong old PIN, statusWord & 0x000f = tries left
					lastError = new StatusError(Consts.encodePinAttempts(statusWord - 0x63c0), 
								new SecurityException(Consts.GetMsgError(Consts.encodePinAttempts(statusWord - 0x63c0))));
					return false;
				} else {
					lastError = new StatusError(18, new CardException(Consts.GetMsgError(18)));
					return false;
				}
			case 0x9000:
				break;
			}

			// The empty check comes after the old PIN was verified, so an empty newPin still uses
			// up a successful VERIFY.
			if ("".equals(newPin)) {
				lastError = new StatusError(24, new SecurityException(Consts.GetMsgError(24)));
				return false;
			}

			apdu = new byte[21];
			System.arraycopy(new byte[] { 0x00, 0x24, 0x00, 0x01, 0x10 }, 0, apdu, 0, 5);

			// pin_buf still holds the padded old PIN here; it is replaced by the new one only
			// after this copy.
			System.arraycopy(pin_buf, 0, apdu, 5, 8);

			pin_buf = toPaddedBytes(newPin, 8, 0x00);
			System.arraycopy(pin_buf, 0, apdu, 13, 8);

			transmit(apdu);
			// A failed change returns false without setting lastError.
			if (statusWord != 0x9000)
				return false;

			PinCache.setPin(newPin, this, id);

			return isInitialized();
		} finally {
			release();
		}
	}
	
	/**
	 * Sends data in one proprietary command, with P1 1 or P1 2 when algo is 2, and returns the
	 * response body or null with lastError set. Lc is fixed at 0x20, so data is expected to be 32
	 * bytes; the APDU is then 5 + 32 + 1 = 38 bytes, the last byte being type in the Le position.
	 */
	@Override
	byte[] encrypt(byte[] data, int type, byte algo) {
		byte[] apdu;

		if (!connect())
			return null;

		try {
		    byte[] header = new byte[] { (byte)0x80, 0x50, 0x01, 0x00, 0x20 };
		    if (algo == 0x02) {
		    	header[1] = (byte) 0x50;
		    	header[2] = algo;
		    }
		    
		    byte[] trailer = new byte[] { (byte)type };
		    
			apdu = new byte[header.length + data.length + trailer.length];
			System.arraycopy(header, 0, apdu, 0, header.length); 
			System.arraycopy(data, 0, apdu, header.length, data.length);
			System.arraycopy(trailer, 0, apdu, header.length + data.length, trailer.length);

			responseData = transmit(apdu);
			// 0x6982 (ISO 7816 security status not satisfied) becomes error 29; the card-specific
			// 0x9801 and 0x980D become 28 and 20; anything else is 18.
			if (statusWord != 0x9000) {
				switch (statusWord) {
				default:
					lastError = new StatusError(18, new CardException(Consts.GetMsgError(18)));
					break;
				case 0x6982:
					lastError = new StatusError(29, new SecurityException(Consts.GetMsgError(29)));
					break;
				case 0x9801:
					lastError = new StatusError(28, new CardException(Consts.GetMsgError(28)));
					break;
				case 0x980d:
					lastError = new StatusError(20, new KeyException(Consts.GetMsgError(20)));
					break;
				}
				return null;
			}
			return responseData;
		} finally {
			release();
		}
	}

	/**
	 * Rebuilds entries as two empty slots and fills them from the key-entry table after the
	 * certificate area. The table has a 4-byte header (length byte, 0x00, 0x00, 0xB2) at the
	 * offset prepare() returns, then records of aliasLen, keyNo, firstIndex, lastIndex and alias
	 * bytes. Returns false on any card or parse failure; a table not found leaves both slots empty
	 * and returns true.
	 */
	private boolean initSession() {
		byte[] rd_buf;
		byte[] rd;
		int entry_count = prepare();
		if (entry_count < 0)
			return false;

		// Slots are recreated on every call, so earlier keys and certificates are dropped even if
		// a read below fails.
		entries.clear();
		entries.add(new KeyEntry(null));
		entries.add(new KeyEntry(null));
		// prepare() returns 0 for an all-zero, all-0xFF or 0xB2 header at offset 0, and in each
		// case both slots stay empty.
		if (entry_count == 0)
			return true;
		
		try {
			// SELECT (INS 0xA4, P1 2, P2 4) of file C001; bytes 4 and 5 of its response are read
			// as the file size, big-endian.
			transmit(new byte[] { 0x00, (byte)0xA4, 0x02, 0x04, 0x02, (byte)0xC0, 0x01, 0x00 });
			if (statusWord != 0x9000)
				return false;

			int file_size = (((responseData[4] & 0x00ff) << 8) + (responseData[5] & 0x00ff));
			// The table header needs 4 bytes inside the file; e.g. a 512-byte file allows table
			// offsets up to 508.
			if (entry_count > file_size - 4) {
				lastError = new StatusError(18, new CardException(Consts.GetMsgError(18)));
				return false;
			}

			// READ BINARY (INS 0xB0) of 4 bytes, with the offset split into P1 high byte and P2
			// low byte.
			rd = new byte[] { 0x00, (byte)0xB0, 0x00, 0x00, 0x04 };
			rd[2] = (byte) (entry_count >> 8);
			rd[3] = (byte) entry_count;
			rd[4] = 4;

			rd_buf = transmit(rd);
			if (statusWord != 0x9000)
				return false;
			
			// key entry table header
			if (rd_buf[1] == (byte) 0x00 && rd_buf[2] == (byte) 0x00 && rd_buf[3] == (byte) 0xb2) {
				// Only byte 0 is taken as the table length, and the header is recognised only when
				// byte 1 is zero, i.e. when the length fits in one byte.
				int entriesLen = (rd_buf[0] & 0x00ff);
				// Records start right after the header and i counts bytes consumed from there;
				// e.g. a table at 300 has its first record header at 304 and alias at 308, and
				// with aliasLen 5 the next header is at 313.
				file_size = entry_count + 4;
				int i = 0;
				int firstIndex;
				int lastIndex;
				String alias;
				while (i < entriesLen) {
					rd[2] = (byte) ((file_size + i) >> 8);
					rd[3] = (byte) (file_size + i);
					rd[4] = 4;
					rd_buf = transmit(rd);
					if (statusWord != 0x9000)
						return false;

					i += 4;

					int aliasLen = (rd_buf[0] & 0x000000ff);
					// keyNo, firstIndex and lastIndex are read as signed bytes, so 0xFF becomes
					// -1.
					int keyNo = rd_buf[1];
					firstIndex = rd_buf[2];
					lastIndex = rd_buf[3];

					rd[2] = (byte) ((file_size + i) >> 8);
					rd[3] = (byte) (file_size + i);
					rd[4] = (byte) aliasLen;
					
					responseData = transmit(rd); // alias
					if (statusWord != 0x9000)
						return false;
					
					i += aliasLen;

					// Alias bytes are decoded with the platform default charset, the same one
					// getBytes() uses in writeKeyEntries.
					alias = new String(responseData);
					KeyEntry entry = new KeyEntry(alias, (byte) keyNo,
							(byte) firstIndex, (byte) lastIndex);
					// Only keyNo 1 and 2 fill a slot; other records are read past and dropped, and
					// a later record with the same number replaces an earlier one.
					if (keyNo >= 1 && keyNo <= 2)
						entries.set(keyNo - 1, entry);
				}
				return true;
			}
			return true;
		} catch(Exception e) {
			lastError = new StatusError(18, new CardException(Consts.GetMsgError(18)));
			return false;
		}
	}

	/**
	 * Loads every stored certificate into an own list or a CA list and links them to the two slots
	 * by firstIndex and lastIndex. Storage starts at offset 0 with 4-byte headers: bytes 0 and 1 a
	 * little-endian length, byte 3 a marker, 0xB0 for one compressed block, 0xEA for a CA
	 * certificate, anything else for an own certificate. An all-zero header ends an uncompressed
	 * list.
	 */
	private boolean readCertificates() {
		ArrayList<X509Certificate> own_certs = new ArrayList<X509Certificate>();
		ArrayList<X509Certificate> ca_certs = new ArrayList<X509Certificate>();

		byte script_start_t[] = {(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};
		byte script_end_t[] = {(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};
		
		try {
			transmit(new byte[] { 0x00, (byte)0xA4, 0x02, 0x04, 0x02, (byte)0xC0, 0x01, 0x00 });
			if (statusWord != 0x9000)
				return false;

			byte rd[] = new byte[] { 0x00, (byte)0xB0, 0x00, 0x00, 0x04 };
			byte id[] = transmit(rd);
			if (statusWord != 0x9000)
				return false;
			
			// no certificates stored
			if (Arrays.equals(id, script_start_t) || Arrays.equals(id,  script_end_t) || (id[3] == (byte) 0xb2)) {
				// An empty file, an all-0xFF header or a key table at offset 0 means no
				// certificates, which is not an error.
				lastError = null;
				return true;
			}

			int i = 4;
			byte[] rd_buf = null;
			
			if (id[3] == (byte) 0xb0) { // compressed certificate list
				// E.g. header bytes 0xE8 0x03 give 0xE8 + 3 * 256 = 1000 compressed bytes, read
				// from offset 4.
				int raw_len = ((id[0] & 0x00ff) + ((id[1] & 0x00ff) * 256));
				byte[] zip_certs = new byte[raw_len + 3];
				
				int pos = 0;
				// Each READ BINARY returns at most 96 bytes; 1000 bytes take ten reads of 96 and
				// one of 40.
				int max_len = 96;
				
				while (pos < raw_len) {
					rd[2] = (byte) (i >> 8);
					rd[3] = (byte) i;
					rd[4] = (byte) ((raw_len - pos) > max_len ? max_len : (raw_len - pos));
					responseData = transmit(rd);
					if (statusWord != 0x9000)
						return false;
					
					System.arraycopy(responseData, 0, zip_certs, pos, rd[4]);
					i += rd[4];
					pos += rd[4];
				}

				// The decompressed stream repeats the header-plus-DER records of the uncompressed
				// layout and is walked until an all-zero header or the end of the buffer.
				LzDecompressor deco = new LzDecompressor(zip_certs);
				byte[] dcmp_certs = new byte[deco.getDecompressedLength()];
				System.arraycopy(deco.getDecompressed(), 0, dcmp_certs, 0, deco.getDecompressedLength());
				pos = 0;
				while (pos < dcmp_certs.length && (pos + 4 <= dcmp_certs.length)) {
					System.arraycopy(dcmp_certs, pos, id, 0, 4);
					pos += 4;
					if (Arrays.equals(id, script_start_t))
						break;
					
					// Inside the stream the length is again little-endian, and a byte 3 of 0xEA
					// sends the certificate to the CA list.
					raw_len = ((id[0] & 0x00ff) + ((id[1] & 0x00ff) * 256));
					boolean isRootCa = ((id[3] & 0xff) == 0xea);
					
					rd_buf = new byte[raw_len];

					// A record claiming more bytes than remain pushes pos past the end, which ends
					// the loop without parsing that record.
					if (pos + raw_len > dcmp_certs.length) {
						pos += raw_len;
						continue;
					}
					
					System.arraycopy(dcmp_certs, pos, rd_buf, 0, raw_len);
					pos += raw_len;

					X509Certificate cert = null;
					try {
						// A certificate the X.509 factory cannot parse aborts the whole load with
						// error 18, and none of the certificates parsed so far are linked.
						CertificateFactory xf = CertificateFactory.getInstance("X.509");
						cert = (X509Certificate) xf.generateCertificate(new ByteArrayInputStream(rd_buf));
						if (!isRootCa)
							own_certs.add(cert);
						else
							ca_certs.add(cert);
					} catch (CertificateException e) {
						lastError = new StatusError(18, new CardException(Consts.GetMsgError(18)));
						return false;
					}
				}
			} else { // uncompressed certificate list
				boolean isRootCa;
				int max_len = 96;
				while (true) {
					// Each certificate is read in pieces from offset i, and the 4 bytes after it
					// give the next header.
					int pos = 0;
					int raw_len = ((id[0] & 0x00ff) + ((id[1] & 0x00ff) * 256));
					
					rd_buf = new byte[raw_len];
					isRootCa = ((id[3] & 0xff) == 0xea);
					
					while (pos < raw_len) {
						rd[2] = (byte) ((i + pos) >> 8);
						rd[3] = (byte) (i + pos);
						// E.g. raw_len 200 is read as pieces of 96, 96 and 8 bytes.
						rd[4] = (byte) ((pos + max_len <= raw_len) ? max_len : raw_len - pos);

						responseData = transmit(rd);
						if (statusWord != 0x9000)
							return false;

						System.arraycopy(responseData, 0, rd_buf, pos, rd[4]);
						pos += rd[4];
					}
					
					X509Certificate cert = null;
					try {
						CertificateFactory xf = CertificateFactory.getInstance("X.509");
						cert = (X509Certificate) xf.generateCertificate(new ByteArrayInputStream(rd_buf));
						if (!isRootCa)
							own_certs.add(cert);
						else
							ca_certs.add(cert);
					} catch (CertificateException e) {
						lastError = new StatusError(18, new CardException(Consts.GetMsgError(18)));
						return false;
					}
					
					i += raw_len;
					rd[2] = (byte) (i >> 8);
					rd[3] = (byte) (i);
					rd[4] = (byte) script_end_t.length;
					
					responseData = transmit(rd);
					if (statusWord != 0x9000)
						return false;

					System.arraycopy(responseData, 0, id, 0, 4);

					// An all-zero header after a certificate ends the list; otherwise i steps over
					// that header to the next certificate.
					if (Arrays.equals(id, script_start_t))
						break;
					
					i += script_end_t.length;
				}
			}
			
			// link certificates to key entries
			for (i = 0; i < 2; i++) {
				KeyEntry entry = entries.get(i);
				if (entry.keyIndex > 0) {
					// firstIndex picks from the own certificates and lastIndex from the CA
					// certificates, each by order of appearance; an index out of range, such as
					// -1, leaves that part unset.
					if (entry.firstIndex >= 0 && entry.firstIndex < own_certs.size())
						entry.certificate = own_certs.get(entry.firstIndex);
					if (entry.lastIndex >= 0 && entry.lastIndex < ca_certs.size())
						entry.addCertificate(ca_certs.get(entry.lastIndex));
				}
			}
			return true;
		} catch(Exception e) {
			lastError = new StatusError(18, new CardException(Consts.GetMsgError(18)));
			return false;
		}
	}

	/**
	 * Rebuilds the whole certificate area from entries, compresses it, writes it from offset 0,
	 * then rewrites the key-entry table after it. CA records go first, then one own certificate
	 * per entry; the indices stored back into each entry are what initSession and readCertificates
	 * use later to relink them.
	 */
	private boolean writeCertificates() {
		if (!connect())
			return false;

		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			byte certHeader[] = new byte[4];

			int i = 0;
			boolean first = true;
			
			try {
				// write chain certificates
				while (i < entries.size()) {
					KeyEntry e = entries.get(i);
					int j = 0;
					while (j < e.certificateChain.size()) {
						Certificate crt = e.certificateChain.get(j);
						int len = crt.getEncoded().length;
						certHeader[0] = (byte) (len);
						certHeader[1] = (byte) (len >> 8);
						certHeader[2] = (byte) 0x00;
						certHeader[3] = (byte) 0xea;
						// first lets through only the first chain certificate met across all
						// entries, so one CA record at most is written and later chain
						// certificates are not stored.
						if (first) {
							bos.write(certHeader);
							bos.write(crt.getEncoded());
							first = false;
						}
						j++;
					}
					// Every entry with a non-empty chain links to CA record 0; an empty chain
					// stores -1.
					if (e.certificateChain.size() > 0)
						e.lastIndex = 0;
					else
						e.lastIndex = -1;
					i++;
				}

				int k = 0;
				i = 0;
				while (i < entries.size()) {
					KeyEntry e = entries.get(i++);
					if (e.certificate != null) {
						Certificate crt = e.certificate;
						int len = crt.getEncoded().length;
						certHeader[0] = (byte) (len);
						certHeader[1] = (byte) (len >> 8);
						certHeader[2] = (byte) 0x00;
						certHeader[3] = (byte) 0x0;
						bos.write(certHeader);
						bos.write(crt.getEncoded());
						// firstIndex counts own certificates in write order; e.g. both slots
						// holding certificates get 0 and 1.
						e.firstIndex = k++;
					}
				}
			} catch (Exception e) {
				// Any failure while encoding certificates into the stream is reported as error 9.
				lastError = new StatusError(9, new CardException(Consts.GetMsgError(9)));
				return false;
			}

			LzCompressor comp = new LzCompressor(bos.toByteArray());
			if (comp == null) {
				lastError = new StatusError(18, new CardException(Consts.GetMsgError(18)));
				return false;
			}
			
			// Layout written: header (length low, length high, 0x00, 0xB0), compressed data, then
			// 4 zero bytes. E.g. 1000 compressed bytes give totalLen 1008 and header bytes 0xE8
			// 0x03.
			int totalLen = comp.getCompressedLength() + 4 + 4;
			byte[] zip_buf = new byte[totalLen];
			zip_buf[0] = (byte) (totalLen - 8);
			zip_buf[1] = (byte) ((totalLen - 8) >> 8);
			zip_buf[2] = (byte) 0x00;
			zip_buf[3] = (byte) 0xb0;

			byte[] ffff = { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };
			
			System.arraycopy(comp.getCompressed(), 0, zip_buf, 4, totalLen - 8);
			// The trailing zeros sit at the offset prepare() returns for a compressed area, so
			// writeKeyEntries overwrites them with the table header.
			System.arraycopy(ffff, 0, zip_buf, totalLen - 4, ffff.length);

			// get file size:
			responseData = transmit(new byte[] { 0x00, (byte)0xA4, 0x02, 0x04, 0x02, (byte)0xC0, 0x01, 0x00 }, 0x00);
			if (statusWord != 0x9000)
				return false;

			// Same file size as read in initSession; the whole area must fit before anything is
			// written.
			int fileSize = (((responseData[4] & 0x00ff) * 256) + (responseData[5] & 0x00ff));
			
			if (totalLen > fileSize) {
				lastError = new StatusError(9, new CertificateException(Consts.GetMsgError(9)));
				return false;
			}

			// UPDATE BINARY (INS 0xD6) in pieces of at most 96 bytes with the offset in P1 and P2;
			// the last, shorter piece gets a new APDU sized to fit it.
			int pos = 0;
			int max_len = 96;
			byte[] d = new byte[max_len + 5];
			d[0] = (byte) 0x00;
			d[1] = (byte) 0xd6;
			
			while (pos < zip_buf.length) {
				if (pos + max_len <= zip_buf.length)
					i = max_len;
				else {
					d = new byte[5 + zip_buf.length - pos];
					d[0] = (byte) 0x00;
					d[1] = (byte) 0xd6;
					i = totalLen - pos;
				}
				
				d[2] = (byte) (pos >> 8);
				d[3] = (byte) pos;
				d[4] = (byte) i;

				System.arraycopy(zip_buf, pos, d, 5, i);
				transmit(d, 0x00);
				if (statusWord != 0x9000) {
					switch (statusWord) {
					default:
						lastError = new StatusError(18, new CardException(Consts.GetMsgError(18)));
						break;
					case 0x6982:
						lastError = new StatusError(29, new SecurityException(Consts.GetMsgError(29)));
						break;
					case 0x9801:
						lastError = new StatusError(28, new CardException(Consts.GetMsgError(28)));
						break;
					}
					return false;
				}

				pos += i;
			}

			// The table goes right after the new certificate area, so it has to be rewritten
			// whenever that area changes; its outcome decides the return value.
			writeKeyEntries();
			return lastError == null;
		} finally {
			release();
		}
	}
	
	// returns the number of bytes used by certificates in the file
	private int prepare() {
		// The result is the offset where the key-entry table starts, or -1 on failure. All-zero,
		// all-0xFF and 0xB2 headers at offset 0 give 0; a compressed area gives its length plus
		// the 4-byte header; an uncompressed list is walked header by header, and the offset just
		// past its closing all-zero header is returned.
		byte certHeader[] = { 0x00, 0x00, 0x00, (byte) 0x00 };
		byte scdEndSign[] = { (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff };

		try {
			transmit(new byte[] { 0x00, (byte)0xA4, 0x02, 0x04, 0x02, (byte)0xC0, 0x01, 0x00 });
			if (statusWord != 0x9000) {
				return -1;
			}
			byte[] rd = new byte[] { 0x00, (byte)0xB0, 0x00, 0x00, 0x04 };
			byte[] hdr = transmit(rd);
			if (statusWord != 0x9000) {
				return -1;
			}
			int pos = 0;
			if (Arrays.equals(hdr, certHeader)) {
				lastError = null;
				return pos;
			}
			if (Arrays.equals(hdr, scdEndSign) || hdr[3] == (byte) 0xb2) {
				lastError = null;
				return pos;
			}
			
			if (hdr[3] == (byte) 0xb0) {
				int certLen = ((hdr[0] & 0x00ff) + ((hdr[1] & 0x00ff) * 256)) + 4;
				return certLen;
			}

			// E.g. a first header of length 500: the next header is read at 504, pos becomes 508,
			// and if that header is all zero 508 is returned.
			pos = 4;
			do {
				int certLen = ((hdr[0] & 0x00ff) + ((hdr[1] & 0x00ff) * 256));
				pos += certLen;

				rd[2] = (byte) (pos >> 8);
				rd[3] = (byte) pos;
				rd[4] = (byte) certHeader.length;
				hdr = transmit(rd);
				if (statusWord != 0x9000)
					return -1;

				pos += certHeader.length;
			} while (!Arrays.equals(hdr, certHeader));

			return pos;
		} catch(Exception e) {
			lastError = new StatusError(18, new CardException(Consts.GetMsgError(18)));
			return -1;
		}
	}

	/**
	 * Writes the key-entry table for all used slots at the offset prepare() finds: a 4-byte header
	 * (total length low, high, 0x00, 0xB2), then for each slot aliasLen, keyIndex, firstIndex,
	 * lastIndex and the alias bytes. lastError is cleared first, and any failure is left in it.
	 */
	private void writeKeyEntries() {
		lastError = null;
		
		int ofs = prepare();
		if (lastError != null)
			return;

		// calculate total length of key entries
		int totalLen = 0; 
		// Each used slot takes 4 bytes plus its alias; e.g. aliases "a1" and "key2" give 6 + 8 =
		// 14.
		for (int i = 0; i < entries.size(); i++) {
			KeyEntry e = entries.get(i);
			if (e.keyIndex > 0)
				totalLen += (4 + e.alias.getBytes().length);
		}
		
		if (!connect())
			return;

		try {
			responseData = transmit(new byte[] { 0x00, (byte)0xA4, 0x02, 0x04, 0x02, (byte)0xC0, 0x01, 0x00 });
			if (statusWord != 0x9000)
				return;

			int fileSize = (((responseData[4] & 0x00ff) * 256) + (responseData[5] & 0x00ff));
			// Space is checked for the offset, the records and 4 more bytes; e.g. offset 1008 with
			// 14 bytes of records needs a file of at least 1026 bytes.
			if (fileSize < ofs + totalLen + 4) {
				lastError = new StatusError(9, new KeyException(Consts.GetMsgError(9)));
				return;
			}

			// UPDATE BINARY of the 4-byte header; totalLen is stored little-endian, while
			// initSession reads only its low byte.
			byte[] d = new byte[] { (byte) 0x00, (byte) 0xd6, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte)totalLen, (byte) (totalLen >> 8), (byte) 0x00, (byte) 0xb2 };

			// write header entry: 
			int pos = ofs;
			d[2] = (byte) (pos >> 8);
			d[3] = (byte) pos;
			d[4] = (byte) 4;
			
			// With no entries the header is all zero, which the readers treat as an empty file.
			if (entries.size() == 0) {
				d[5] = (byte) 0x00;
				d[6] = (byte) 0x00;
				d[7] = (byte) 0x00;
				d[8] = (byte) 0x00;
			}
			
			// write header
			transmit(d);
			if (statusWord != 0x9000) {
				switch (statusWord) {
				default:
					lastError = new StatusError(18, new CardException(Consts.GetMsgError(18)));
					break;
				case 0x6982:
					lastError = new StatusError(29, new SecurityException(Consts.GetMsgError(29)));
					break;
				case 0x9801:
					lastError = new StatusError(28, new CardException(Consts.GetMsgError(28)));
					break;
				}
				return;
			}
			
			pos += 4;
			for (int i = 0; i < entries.size(); i++) {
				KeyEntry e = entries.get(i);
				if (e.keyIndex <= 0)
					continue;

				// write key container
				byte[] alias = e.alias.getBytes();
				// Each record APDU has 5 header bytes, 4 fields and the alias; e.g. a 4-byte alias
				// gives a 13-byte APDU with Lc 8, and pos advances by 8.
				d = new byte[alias.length + 9];
				d[0] = (byte) 0x00;
				d[1] = (byte) 0xd6;
				d[2] = (byte) (pos >> 8);
				d[3] = (byte) pos;
				d[4] = (byte) (d.length - 5);
				d[5] = (byte) (d.length - 9);
				d[6] = (byte) e.keyIndex;
				d[7] = (byte) e.firstIndex;
				d[8] = (byte) e.lastIndex;
				System.arraycopy(alias, 0, d, 9, alias.length);
				transmit(d);
				if (statusWord != 0x9000) {
					switch (statusWord) {
					default:
						lastError = new StatusError(18, new CardException(Consts.GetMsgError(18)));
						break;
					case 0x6982:
						lastError = new StatusError(29, new SecurityException(Consts.GetMsgError(29)));
						break;
					case 0x9801:
						lastError = new StatusError(28, new CardException(Consts.GetMsgError(28)));
						break;
					}
					return;
				}
				pos += d.length - 5;
			}
		} finally {
			release();
		}
	}

	/**
	 * Sends a proprietary command with P1 set to keyType and returns the slot number that was
	 * accepted, or 0 with lastError set. For slot 1 a card answer of 0x980D triggers one retry
	 * with slot 2, whose number is returned if it succeeds; if the retry fails, its status is
	 * mapped here and replaces the error it set.
	 */
	private int selectKeyFile(int keyType) {
		byte[] pk = new byte[] { (byte)0x80, 0x46, 0x00, 0x00 };

		pk[2] = (byte)keyType;
		
		transmit(pk);
		switch (statusWord) {
		default:
			if (statusWord == 0x980d && keyType == 0x01) {
				keyType++;
				// The nested call is made with keyType 2, so it cannot retry again.
				selectKeyFile(keyType);
				if (lastError == null)
					return keyType;
			}
			
			keyType = 0;
			switch (statusWord) {
			default:
				lastError = new StatusError(18, new CardException(Consts.GetMsgError(18)));
				break;
			case 0x6982:
				lastError = new StatusError(29, new SecurityException(Consts.GetMsgError(29)));
				break;
			case 0x9801:
				lastError = new StatusError(28, new CardException(Consts.GetMsgError(28)));
				break;
			}
			break;
		case 0x9000:
			break;
		}
		return keyType;
	}

	/**
	 * Sends a fixed proprietary command and maps its status to lastError; success leaves lastError
	 * as it was, so callers must have it cleared beforehand to read the outcome.
	 */
	private void resetSession() {
		transmit(new byte[] { (byte)0x80, 0x4A, 0x02, 0x01 });
		switch (statusWord) {
		default:
			lastError = new StatusError(18, new CardException(Consts.GetMsgError(18)));
			break;
		case 0x6982:
			lastError = new StatusError(29, new SecurityException(Consts.GetMsgError(29)));
			break;
		case 0x9801:
			lastError = new StatusError(28, new CardException(Consts.GetMsgError(28)));
			break;
		case 0x9000:
			break;
		}
	}

	/**
	 * Same pattern as resetSession, with 0x980D also mapped, to error 20.
	 */
	private void disconnect() {
		transmit(new byte[] { (byte)0x80, 0x4C, 0x02, 0x00 });
		switch (statusWord) {
		default:
			lastError = new StatusError(18, new CardException(Consts.GetMsgError(18)));
			break;
		case 0x6982:
			lastError = new StatusError(29, new SecurityException(Consts.GetMsgError(29)));
			break;
		case 0x9801:
			lastError = new StatusError(28, new CardException(Consts.GetMsgError(28)));
			break;
		case 0x980d:
			lastError = new StatusError(20, new KeyException(Consts.GetMsgError(20)));
			break;
		case 0x9000:
			break;
		}
	}

	/**
	 * Picks a free key slot on the card and returns {public key, hardware private key} built from
	 * the card's answer for that slot. The PIN is checked first through isInitialized. Slot 1 is
	 * used when both are free and slot 2 when only slot 1 is taken; when only slot 2 is taken, the
	 * session and disconnect commands run, that key is renumbered to slot 1 in memory and in the
	 * table, and slot 2 is used.
	 */
	@Override
	Object[] signHash(Ecc4145 param, byte[] hash) {
		if (!connect())
			return null;

		try {
			if (!isInitialized())
				return null;

			int k1 = 0, k2 = 0;
			for (int i = 0; i < entries.size(); i++) {
				if (entries.get(i).keyIndex == 1)
					k1 = 1;
				if (entries.get(i).keyIndex == 2)
					k2 = 1;
			}

			int asel = 0;

			// both key slots are already used
			if (k1 != 0 && k2 != 0) {
				// Two used slots leave no room, which is reported as error 9.
				lastError = new StatusError(9, new KeyException(Consts.GetMsgError(9)));
				return null;
			}

			if (k1 == 0 && k2 == 0) // write first
				asel = 1;
			else if (k2 == 0) // write second
				asel = 2;
			else if (k1 == 0) {// move second to first and write second
				resetSession();
				if (lastError != null) {
					// Any failure of the card-side move is reported as error 9, whatever status
					// caused it.
					lastError = new StatusError(9, new KeyException(Consts.GetMsgError(9)));
					return null;
				}
				disconnect();
				if (lastError != null) {
					lastError = new StatusError(9, new KeyException(Consts.GetMsgError(9)));
					return null;
				}

				for (int i = 0; i < entries.size(); i++) {
					KeyEntry e = entries.get(i);
					if (e.keyIndex == 2) {
						e.keyIndex = 1;
						if (e.key != null)
							((DSTU4145PrivateKey_HW)e.key).indKey = 1;
					}
				}

				// The table is written with the renumbered entry before the new key takes slot 2.
				writeKeyEntries();
				
				asel = 2;
			}

			// selectKeyFile may answer 2 when 1 was asked for, so from here on td_msk, not asel,
			// names the slot.
			int td_msk = selectKeyFile(asel);
			if (lastError != null)
				return null;
			
			// Only slot 1 is followed by the disconnect command before its public key is read.
			if (td_msk == 1) {
				disconnect();
				if (lastError != null)
					return null;
			}

			// public key
			byte[] pkXY = readPublicKey(td_msk);
			if (lastError != null)
				return null;

			// read params
			byte[] td = readFile(0x00); // td
			if (lastError != null)
				return null;

			Ecc4145 ec = getKeyPair(0x00);
			if (lastError != null)
				return null;

			DSTU4145PublicKey pubKey = null;
			DSTU4145PrivateKey_HW prKey_h = null;

			// The public key answer holds x then y in equal halves; the 48 bytes readPublicKey
			// asks for give 24-byte coordinates.
			byte[] u_x = new byte[pkXY.length / 2];
			byte[] u_y = new byte[pkXY.length / 2];

			System.arraycopy(pkXY, 0, u_x, 0, u_x.length);
			System.arraycopy(pkXY, u_x.length, u_y, 0, u_y.length);

			try {
				pubKey = new DSTU4145PublicKey(new EcPoint(u_x, u_y), ec, td);
			} catch (InvalidKeyException e) {
				lastError = new StatusError(18, new CardException(Consts.GetMsgError(18)));
				return null;
			}
			
			prKey_h = new DSTU4145PrivateKey_HW(this, (byte) td_msk, pkXY, td, ec);

			Object[] res = new Object[2];
			res[0] = pubKey;
			res[1] = prKey_h;

			return res;
		} finally {
			release();
		}
	}

	/**
	 * Reads the public key of slot td_msk with a proprietary command expecting 48 bytes. A 0x6A82
	 * answer returns null with lastError cleared, so callers can tell an empty slot from a failure
	 * only by lastError. On success the top bit of the first byte is cleared before the bytes are
	 * returned.
	 */
	private byte[] readPublicKey(int td_msk) {
		if (!connect())
			return null;

		try {
			byte[] pk = new byte[] { (byte)0x80, 0x48, 0x00, 0x00, 0x30 };
			pk[2] = (byte) td_msk;
			pk = transmit(pk);
			switch (statusWord) {
			default:
				lastError = new StatusError(18, new CardException(Consts.GetMsgError(18)));
				return null;
			case 0x9000:
				break;
			case 0x6982:
				lastError = new StatusError(29, new SecurityException(Consts.GetMsgError(29)));
				return null;
			case 0x6a82:
				lastError = null; // empty key
				return null;
			case 0x6a83:
				lastError = new StatusError(4, new KeyException(Consts.GetMsgError(4)));
				return null;
			case 0x9801:
				lastError = new StatusError(28, new CardException(Consts.GetMsgError(28)));
				return null;
			}

			pk[0] &= 0x7f;
			return pk;
		} finally {
			release();
		}
	}

	/**
	 * Reads one byte from the card and returns it unsigned, 0 to 255; any connect or status
	 * failure gives 0.
	 */
	@Override
	int getKeyCount() {
		if (!connect())
			return 0;

		try {
			byte[] hd = transmit(new byte[] { (byte)0x80, (byte)0xC2, 0x00, 0x00, 0x01 }); // get number of keys
			if (statusWord != 0x9000)
				return 0;

			return (hd[0] & 0x00ff);
		} finally {
			release();
		}
	}

	/**
	 * Two certificates per started group of eight keys: e.g. 20 keys give (27 / 8) * 2 = 6, and 0
	 * keys give 0.
	 */
	@Override
	int getCertCount() {
		return ((getKeyCount() + 7) / 8) * 2; // get number of certificates
	}

	/**
	 * Returns the raw 64-byte (Le 0x40) answer of a fixed proprietary command; the status word is
	 * not checked here.
	 */
	@Override
	byte[] readFile(int FileId) {
		if (!connect())
			return null;

		try {
			return transmit(new byte[] { (byte)0x80, (byte)0xC6, 0x00, 0x00, 0x40 });
		} finally {
			release();
		}
	}

	/**
	 * Reads the card's curve description (Le 0x6A, 106 bytes) and builds an Ecc4145 from it.
	 * Layout: byte 0 field, byte 1 co, bytes 2 to 9 an OID, then four 24-byte values at 10, 34, 58
	 * and 82: a packed field element, N, GX and GY; 2 + 8 + 4 * 24 = 106. Only field 0xBF with OID
	 * bytes 5 and 6 equal to 2 and 1 is accepted.
	 */
	@Override
	Ecc4145 getKeyPair(int FileId) {
		if (!connect())
			return null;

		try {
			byte key_par[] = transmit(new byte[] { (byte)0x80, (byte)0xC2, 0x00, 0x00, 0x6A });
			switch (statusWord) {
			default:
				lastError = new StatusError(18, new CardException(Consts.GetMsgError(18)));
				return null;
			case 0x6982:
				lastError = new StatusError(29, new SecurityException(Consts.GetMsgError(29)));
				return null;
			case 0x9000:
				break;
			case 0x9801:
				lastError = new StatusError(28, new CardException(Consts.GetMsgError(28)));
				return null;
			case 0x980d:
				lastError = new StatusError(20, new KeyException(Consts.GetMsgError(20)));
				return null;
			}

			int field = key_par[0] & 0x00ff;
			byte co = key_par[1];

			byte[] oid = new byte[8];
			System.arraycopy(key_par, 2, oid, 0, 8); // OID

			byte[] np = new byte[24];
			System.arraycopy(key_par, 10, np, 0, 24);

			byte[] nc = new byte[24];
			System.arraycopy(key_par, 34, nc, 0, 24); // N

			byte[] gx = new byte[24];
			System.arraycopy(key_par, 58, gx, 0, 24); // GX

			byte[] gy = new byte[24];
			System.arraycopy(key_par, 82, gy, 0, 24); // GY

			boolean isDSTU4145Normal = oid[5] == 2 && oid[6] == 1;
			if (field == 0xbf && isDSTU4145Normal) {
				Ecc4145 ec = new Ecc4145();
				ec.SetStdField(field, false);

				// np is reversed before decodeFieldElement, and the result is reversed again
				// before fromByteArrayEl turns it into coefficients.
				Consts.ByteReverse(np, np.length);
				
				byte[] czp = decodeFieldElement(np);
				Consts.ByteReverse(czp, czp.length);
				int[] coeffs = ec.fromByteArrayEl(czp);

				// N is reversed so that BigInteger, which reads big-endian two's complement, gets
				// the most significant byte first.
				Consts.ByteReverse(nc, nc.length);
				if (!ec.SetCurve(co, coeffs, new BigInteger(nc))) {
					lastError = new StatusError(28, new CardException(Consts.GetMsgError(28)));
					return null;
				}
				// GX and GY are passed in card byte order, with no reversal.
				ec.SetBasePoint(new EcPoint(gx, gy));
				
				return ec;
			}
			// Fields 0xFF and 0 end in error 28; any other field, including 0xBF with other OID
			// bytes, is error 11.
			if (!(field == 0xff || field == 0)) {
				lastError = new StatusError(11, new CardException(Consts.GetMsgError(11)));
				return null;
			}
			lastError = new StatusError(28, new CardException(Consts.GetMsgError(28)));
			return null;
		} finally {
			release();
		}
	}

	/**
	 * Turns the first 24 bytes of a into a 24-byte value. Each byte is split into nibbles, low
	 * nibble first, and each nibble is replaced by its entry in the 16-byte table; the 48 bytes
	 * are packed into 12 little-endian 32-bit words. Words 11 down to 6 are folded into lower
	 * words, bit 31 of word 5 is folded into word 0 and cleared, and words 0 to 5 are written out
	 * little-endian.
	 */
	byte[] decodeFieldElement(byte[] a) {
		byte[] i2d = { 0x00, 0x01, 0x04, 0x05, 0x10, 0x11, 0x14, 0x15, 0x40, 0x41, 0x44, 0x45, 0x50, 0x51, 0x54, 0x55 };
		
		byte[] bta = new byte[48];
		for (int tmp = 0; tmp < bta.length; tmp++) {
			if (tmp % 2 != 0) {
				short tmp2 = (short)(a[tmp/2] >> 4 & 0xf);
				bta[tmp] = i2d[tmp2];
			} else {
				short tmp2 = (short)(a[tmp/2] & 0xf);
				bta[tmp] = i2d[tmp2];
			}
		}
		int [] ta = new int[12];
		for (int tmp = 0; tmp < ta.length; tmp++) {
			ta[tmp] = bta[tmp*4] + (bta[tmp*4 + 1] << 8) + (bta[tmp*4 + 2] << 16) + (bta[tmp*4 + 3] << 24);
		}
		
		// The descending order matters: word 11 feeds word 6 before word 6 is itself folded into
		// words 0 and 1.
		for (int tmp2 = 11; tmp2 > 5; tmp2 --) {
			ta[tmp2-6] ^= ta[tmp2] << 1 ^ ta[tmp2] << 10;
			ta[tmp2-5] ^= (ta[tmp2] >> 31) & 1 ^ (ta[tmp2] >> 22) & 0x3ff;
		}
		ta[0] ^= (ta[5] & 0x80000000) >> 31 & 1 ^ (ta[5] & 0x80000000) >> 22 & 0x3ff;
		
		ta[5] &= 0x7fffffff;
		bta = new byte[24];
		for (int tmp3 = 0; tmp3 < bta.length; tmp3 ++) {
			bta[tmp3] = (byte)(ta[tmp3 / 4]>> (tmp3 % 4)*8);
		}
		return bta;
	}

	/**
	 * Has the card compute a value from the peer public key and slot KeyIndex. Only Algo 2 and
	 * KeyIndex up to 2 are accepted. The peer point goes out as x then y, each ec.BaseSize bytes,
	 * under a fixed Lc of 0x30, which a BaseSize of 24 fills exactly; the APDU ends with Le 0.
	 * Bytes 32 to 63 of the answer are returned, so the answer must be at least 64 bytes long.
	 */
	@Override
	byte[] agreeKey(DSTU4145PublicKey publicKey, int KeyIndex, int Algo, byte[] UO) {

		lastError = null;
	    
		if (Algo != 0x02) {
			lastError = new StatusError(11, new InvalidAlgorithmParameterException(Consts.GetMsgError(11)));
			return null;
		}

		if (KeyIndex > 0x02) { 
			lastError = new StatusError(7, new InvalidKeyException(Consts.GetMsgError(7)));
			return null;
		}
			
		EcPoint pub = publicKey.keyQ;
		Ecc4145 ec = publicKey.ec;

		byte[] keyXY;
		byte[] kAku_x_ff = new byte[ec.BaseSize];
		byte[] kAku_y_ff = new byte[ec.BaseSize];

		byte[] xy = new byte[ec.BaseSize * 2];
		// Each coordinate is cut to BaseSize bytes; arraycopy throws if toByteArray returns fewer.
		System.arraycopy(ec.toByteArray(pub.x), 0, kAku_x_ff, 0, ec.BaseSize);
		System.arraycopy(ec.toByteArray(pub.y), 0, kAku_y_ff, 0, ec.BaseSize);

		keyXY = new byte[xy.length];
		System.arraycopy(kAku_x_ff, 0, keyXY, 0, ec.BaseSize);
		System.arraycopy(kAku_y_ff, 0, keyXY, ec.BaseSize, ec.BaseSize);

		byte[] mb = new byte[] { (byte)0x80, 0x54, (byte)KeyIndex, 0x00, 0x30 };
		byte[] key = new byte[keyXY.length];
		System.arraycopy(keyXY, 0, key, 0, key.length);

		byte[] apdu = new byte[mb.length + key.length + 0x01];
		System.arraycopy(mb, 0, apdu, 0, mb.length); 
		System.arraycopy(key, 0, apdu, mb.length, key.length);
		apdu[mb.length + key.length] = 0;
		
		// The APDU is built before connect(), so an argument rejected above never reaches the
		// card.
		if (!connect())
			return null;

		try {
			responseData = transmit(apdu);
			switch (statusWord) {
			default:
				lastError = new StatusError(18, new CardException(Consts.GetMsgError(18)));
				return null;
			case 0x6982:
				lastError = new StatusError(29, new SecurityException(Consts.GetMsgError(29)));
				return null;
			case 0x9801:
				lastError = new StatusError(28, new CardException(Consts.GetMsgError(28)));
				return null;
			case 0x980e:
				lastError = new StatusError(14, new CardException(Consts.GetMsgError(14)));
				return null;
			case 0x9000:
				break;
			}
			
			byte[] key_0 = new byte[32];
			System.arraycopy(responseData, 32, key_0, 0, 32); // key
			
			return key_0;
		} finally {
			release();
		}
	}
	
	/**
	 * Verifies pin against reference 1 and caches it on success; an empty pin is sent as is. Here
	 * 0x63C0 falls inside the remaining-tries range and gives encodePinAttempts(0).
	 */
	@Override
	void login(String pin) {
		if (!connect())
			return;

		try {
			byte pin_buf[];
			byte apdu[];

			byte[] id = readId();
			if (lastError != null) {
				return;
			}
			
			pin_buf = toPaddedBytes(pin, 8, 0x00);
			apdu = new byte[13];
			
			System.arraycopy(new byte[] { 0x00, 0x20, 0x00, 0x01 }, 0, apdu, 0, 4);
			apdu[4] = 8;
			System.arraycopy(pin_buf, 0, apdu, 5, 8);
			
			transmit(apdu);
			switch (statusWord) {
			default:
				if (statusWord == 0x6983) {
					lastError = new StatusError(25, new CardException(Consts.GetMsgError(25)));
					return;
				}
				if (statusWord >= 0x63c0 && statusWord < 0x63d0) { // wrong
					// PIN, statusWord & 0x000f = tries left
					lastError = new StatusError(Consts.encodePinAttempts(statusWord - 0x63c0), 
								new SecurityException(Consts.GetMsgError(Consts.encodePinAttempts(statusWord - 0x63c0))));
					return;
				} else {
					lastError = new StatusError(18, new CardException(Consts.GetMsgError(18)));
					return;
				}
			case 0x9000:
				PinCache.setPin(pin, this, id);
				break;
			}
		} finally {
			release();
		}
	}

	/**
	 * Attaches certificate to the entry named alias, through addCertificate when append is set and
	 * setCertificate otherwise, then rewrites all certificates and the key table. An unknown alias
	 * is error 31; a writeCertificates failure stays in lastError while the change in memory is
	 * kept.
	 */
	@Override
	void saveCertificate(String alias, Certificate certificate, boolean append) {
		if (!connect())
			return;
		
		try {
			KeyEntry entry = findEntry(alias);
			if (entry == null) {
				lastError = new StatusError(31, new CardException(Consts.GetMsgError(31)));
				return;
			}

			if (append)
				entry.addCertificate(certificate);
			else
				entry.setCertificate(certificate);
			
			writeCertificates();
		} finally {
			release();
		}
	}
	
	/**
	 * Stores key in the first entry whose keyIndex is negative and writes it to the card. The cast
	 * throws unless key is a DSTU4145PrivateKey_HW, and its indKey must be positive. certs[0]
	 * becomes the entry's certificate and certs[1] onward its chain; if writing fails the entry is
	 * reset.
	 */
	@Override
	void saveKey(String alias, Key key, Certificate[] certs) {
		if (!connect())
			return;

		try {
			DSTU4145PrivateKey_HW keyH = (DSTU4145PrivateKey_HW)key;
			if (keyH.indKey <= 0) {
				lastError = new StatusError(18, new CardException(Consts.GetMsgError(18)));
				return;
			}
			
			KeyEntry entry = null;
			for (int i = 0; i < entries.size(); i++) {
				if (entries.get(i).keyIndex < 0) {
					entry = entries.get(i);
					break;
				}
			}
			
			if (entry == null) {
				lastError = new StatusError(18, new CardException(Consts.GetMsgError(18)));
				return;
			}
			
			entry.key = keyH;
			entry.keyIndex = keyH.indKey;
			entry.alias = alias;
			if (certs != null && certs.length > 0 && certs[0] != null) {
				entry.setCertificate(certs[0]);
				entry.certificateChain = new ArrayList<Certificate>();
				if (certs.length > 1) {
					int i = 1;
					while (i < certs.length)
						entry.certificateChain.add(certs[i++]);
				}
			}
			
			if (!writeCertificates())
				entry.reset();
		} finally {
			release();
		}
	}

	/**
	 * Replaces the certificate and chain of alias. Both are cleared first, so a null or empty
	 * certChain, or a null first element, leaves the entry with no certificates when the file is
	 * rewritten.
	 */
	@Override
	void saveCertificateChain(String alias, Certificate[] certChain) {
		if (!connect())
			return;
		
		try {
			KeyEntry entry = findEntry(alias);
			if (entry == null) {
				lastError = new StatusError(31, new CardException(Consts.GetMsgError(31)));
				return;
			}
	
			entry.certificate = null;
			entry.certificateChain = new ArrayList<Certificate>();
			
			if (certChain != null && certChain.length > 0 && certChain[0] != null) {
				entry.setCertificate(certChain[0]);
				if (certChain.length > 1) {
					int i = 1;
					while (i < certChain.length)
						entry.certificateChain.add(certChain[i++]);
				}
			}
	
			writeCertificates();
		} finally {
			release();
		}
	}

	/**
	 * Frees the slot of alias on the card and in the table. Slot 2 gets the slot-selection
	 * command; slot 1 as the only key gets slot 2 selected and the session command; slot 1 with a
	 * key in slot 2 gets the session and disconnect commands, and the remaining key is renumbered
	 * to slot 1. The deleted key object is marked, the entry reset, and writeCertificates saves
	 * the result.
	 */
	@Override
	public void deleteKey(String alias) {
		if (!connect())
			return;
		
		try {
			KeyEntry entry = findEntry(alias);
			if (entry == null || entry.keyIndex <= 0) {
				lastError = new StatusError(31, new CardException(Consts.GetMsgError(31)));
				return;
			}

			KeyEntry restEntry = null;
			for (int i = 0; i < entries.size(); i++) {
				// With at most two used slots, restEntry ends up as the other used slot or null.
				if (entries.get(i).keyIndex > 0 && entries.get(i).keyIndex != entry.keyIndex)
					restEntry = entries.get(i);
			}

			if (entry.keyIndex == 2) { // exclude 2nd key
				selectKeyFile(entry.keyIndex);
				if (lastError != null)
					return;
			} 
			else if (restEntry == null) { // only key left
				selectKeyFile(2);
				if (lastError != null)
					return;
				
				resetSession();
				if (lastError != null)
					return;
			} 
			else { // exclude first key
				resetSession();
				if (lastError != null)
					return;
	    
				disconnect();
				if (lastError != null)
					return;

				// The renumbering made in memory here reaches the card when writeCertificates
				// rewrites the key table below.
				restEntry.keyIndex = 1;
				if (restEntry.key != null)
					((DSTU4145PrivateKey_HW)restEntry.key).indKey = 1;
			}
			
			if (entry.key != null)
				((DSTU4145PrivateKey_HW)entry.key).markDeleted();
			
			entry.reset();
			writeCertificates();
		} finally {
			release();
		}
	}
}
