/*
 * Turns a smart card into a key store for DSTU 4145 elliptic-curve keys, using command APDUs sent
 * through the inherited connect, transmit and release. initialize reads the key slots in order
 * into entries and rebuilds each slot's curve from its records. It wraps each card-held key in
 * DSTU4145PrivateKey_HW, then reads one compressed certificate file and attaches its certificates
 * to entries by slot index. The PIN methods first read the card id, open a secure channel while
 * cancelled is false, send 8-byte PIN blocks padded with 0xFF, and cache the PIN on success.
 * Writers change entries and then rewrite the whole certificate file. Failures go into the shared
 * lastError and statusWord fields, not exceptions.
 */
package ua.minevan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.zip.DataFormatException;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

import ua.jalnedex.author.cryptolib.EcDHKD;
import ua.jalnedex.author.cryptolib.EcPoint;
import ua.jalnedex.author.cryptolib.Ecc4145;
import ua.jalnedex.author.cryptolib.Gost28147;
import ua.jalnedex.author.cryptolib.Gost34311;

class SmartCardKeyStore extends CardToken {
	
	/**
	 * Card version byte read lazily by agreeKey, with -1 meaning not read yet. A version below 8
	 * makes agreeKey keep only the two low bits of the mode.
	 */
	private int cardVersion = -1;
		
	SmartCardKeyStore(Card card, CardTerminal Terminal) {
		super(card, Terminal);
	}
		
	@Override
	protected boolean initialize() {
		reset();
		if (lastError != null) return false;
		// A filled entries list means slots and certificates were already read, so later calls
		// only run reset and return.
		if (entries.size() > 0) return true;
		initSession();
		if (lastError != null) return false;
		loadCertificates();
		if (lastError != null) return false;
		return true;	
	}
	
	@Override
	void reset() {							
		// The first byte of the 5-byte reply picks the case, and bytes 1 to 4 are compared with
		// header, which establishSecureChannel fills from its host nonce. prepare runs when
		// cancelled is false or the stored header differs.
		byte[] resp = transmit(new byte[] { (byte)0x80, 0x58, 0x00, 0x00, 0x05 }, -1);
		if (resp == null || resp.length < 5) return;
		byte[] hv = new byte[4];
		if (resp[0] == 2) {
			System.arraycopy(resp, 1, hv, 0, 4);
			if (!cancelled || !Arrays.equals(header, hv)) prepare();
		}
		else cancelled = false;		
	}
	
	/**
	 * num selects the record within slot idx and 0x42 (66) is the expected reply length.
	 * initSession uses 0 for slot info and 1 to 6 for the records named in its comments.
	 */
	private byte[] readRecord(int idx, int num) {
		byte[] cmd = new byte[] { 
				(byte)0x80, (byte)0x5A,	(byte)idx, (byte)num, 0x42 
				};
		return transmit(cmd, 0);
	}
	
	/**
	 * Rebuilds entries from the card, one entry per slot, in slot order, until the card answers
	 * 0x6A83. Callers rely on the entry at position i describing slot i.
	 */
	boolean initSession() {		
		if(!connect()) return false;
		try {		
			/* Reading Key file */
			entries.clear();
			int idx = 0;
			while(lastError == null) {
				responseData = readRecord(idx, 0); /* Reading Sector and Key info */
				if (statusWord == 0x6A83) break; // Record not found
				if (statusWord != 0x9000) {
					switch (statusWord) {
						case 0x6A88: { // Empty key slot
							lastError = null;
							// A placeholder keeps list positions equal to slot numbers, so
							// entries.get(keyIndex) elsewhere still finds the right slot after an
							// empty one.
							KeyEntry entry = new KeyEntry(null);
							entries.add(entry);
							idx++;
							continue;
						}
						case 0x9801:
							lastError = new StatusError(28, new CardException(Consts.GetMsgError(28)));
							return false;
						case 0x6982: // Security condition not satisfied
							lastError = new StatusError(29, new SecurityException(Consts.GetMsgError(29)));
							return false;
						default:
							lastError = new StatusError(18, new CardException(Consts.GetMsgError(18)));
							return false;
					}
				}
				// The alias is the first 48 bytes cut at the first zero byte. "AB" followed by
				// zeros gives size 2, and a block with no zero keeps all 48 bytes. The bytes are
				// decoded with the platform default charset.
				byte[] buf = new byte[48];
				System.arraycopy(responseData, 0, buf , 0, buf.length);
				int size = buf.length;
				for(int i = 0; i < buf.length; i++) {
					if(buf[i] == 0) {
						size = i;
						break;
					}
				}
				byte[] lpText = new byte[size];
				System.arraycopy(buf, 0, lpText , 0, lpText.length);
				String text=new String(lpText);
				byte[] values=new byte[2];
				// The info block keeps the field degree big-endian at 56 and 57, the reduction
				// polynomial little-endian at 58 to 61, and a curve flag in bit 0 of byte 63.
				// These are the offsets writeKeyParams fills.
				System.arraycopy(responseData, 56, values , 0, 2);
				byte[] poly=new byte[4];
				System.arraycopy(responseData, 58, poly , 0, 4);
				byte[] poCN=new byte[2];
				System.arraycopy(responseData, 62, poCN , 0, 2);
				int Cogl=poCN[1] & 0x01;
				byte[] coefa, coefb, G0, G1, dpoint, hpoint;
				coefa = readRecord(idx, 1); /* Reading Key coefa */
				if(lastError != null) return false;
				coefb = readRecord(idx, 2); /* Reading Key coefb */
				if(lastError != null) return false;
				G0 = readRecord(idx, 3); /* Reading Key G0 */
				if(lastError != null) return false;
				G1 = readRecord(idx, 4); /* Reading Key G1 */
				if(lastError != null) return false;
				dpoint = readRecord(idx, 5); /* Reading record 5 */
				if(lastError != null) return false;
				
				hpoint = readRecord(idx, 6); /* Reading compressed public point */
				if(lastError != null) return false;
				Ecc4145 ec = new Ecc4145(SeededPrng.getInstance());
									
				// Values 0x01, 0x01 give n = 257.
				int n = (values[0] & 0xFF)*256+(values[1] & 0xFF); // field degree
				int m = 0, i1 = 0, i2 = 0, poly_ = (poly[0] & 0xFF)+
					(poly[1] & 0xFF)*256+(poly[2] & 0xFF)*256*256+(poly[3] & 0xFF)*256*256*256;
				// Scans bits 31 down to 1 of the polynomial word. The highest set bit becomes m,
				// the next i1 and the next i2, and bit 0 is ignored. For 0xC9 (bits 7, 6, 3 and 0)
				// this gives m = 7, i1 = 6, i2 = 3. A word with only bit 12 and bit 0 leaves i1
				// and i2 at 0.
				for (int i = poly.length*8 - 1; i > 0; i--) {
					if (((poly_>>i) & 1) != 0) 
						if (m == 0) m = i;
						else {
							if (i1 != 0) {
								i2 = i;
								break;
							}
							i1 = i;
						}
				}	
				if (!ec.SetBaseField(n, m, i1, i2)) {
					lastError = new StatusError(10, new CardException(Consts.GetMsgError(10)));
					return false;
				}
				// Card records hold field elements little-endian, so each is reversed in place
				// before conversion. Coefficient B becomes a BigInteger from the reversed bytes.
				Consts.ByteReverse(coefa, coefa.length);
				int[] A = ec.fromByteArrayEl(coefa);
				Consts.ByteReverse(coefb, coefb.length);
				ec.SetCurve(Cogl, A, new BigInteger(coefb));
				Consts.ByteReverse(G0, G0.length);
				Consts.ByteReverse(G1, G1.length);
				ec.SetBasePoint(new EcPoint(G0, G1));		

				// The compressed point takes the first (n+7)/8 bytes of record 6, for example 33
				// bytes when n is 257. It is expanded to x and y, and their byte forms are joined
				// as the public point handed to the hardware key with record 5.
				byte[] dpointb = new byte[(n+7)/8];
				System.arraycopy(hpoint, 0, dpointb, 0, dpointb.length);
				Consts.ByteReverse(dpointb, dpointb.length);
				EcPoint pk = ec.ExpandPoint(ec.fromByteArrayEl(dpointb));
				byte[] tempX = ec.toByteArray(pk.x);
				byte[] tempY = ec.toByteArray(pk.y);
				byte[] temp = new byte[tempX.length+tempY.length];
				System.arraycopy(tempX, 0, temp, 0, tempX.length);
				System.arraycopy(tempY, 0, temp, tempX.length, tempY.length);
				DSTU4145PrivateKey_HW priv = new DSTU4145PrivateKey_HW(this, idx, temp, dpoint, ec);
				KeyEntry entry = new KeyEntry(text, priv, idx);
				entries.add(entry);
				idx++;
			}		
			// Any error left by the last read is cleared, so running into the end of the slots
			// counts as success.
			lastError = null;
			return true;
		}
		finally {
			// Each connect in this class is paired with a release in a finally block, so every
			// return path gives the card back.
			release();
		}
	}
			
	private boolean loadCertificates() {
		ArrayList<CertEntry> certEntries = new ArrayList<CertEntry>();
		ArrayList<CertEntry> caEntries = new ArrayList<CertEntry>();
		// An all-zero or all-0xFF file header means no certificates are stored, and that case
		// returns success with no error.
		byte[] b1 = new byte[] { 0, 0, 0, 0 };
		byte[] b2 = new byte[] { (byte)-1, (byte)-1, (byte)-1, (byte)-1 };
		
		try {
			transmit(new byte[] { 0x00, (byte)0xA4, 0x02, 0x04, 0x02, (byte)0xC0, 0x01, 0x00 }, 0);
			if (statusWord != 0x9000)
				return false;
			
			byte[] _hdr = new byte[4];
			byte[] command = new byte[] { 0x00, (byte)0xB0, 0x00, 0x00, 0x04 }, buf;
			transmit(command, 0); 	// Read header
			if (statusWord != 0x9000) {
				lastError = new StatusError(18, new CardException(Consts.GetMsgError(18)));
				return false;
			}
			System.arraycopy(responseData, 0, _hdr, 0, 4);
			if (Arrays.equals(_hdr, b1) || Arrays.equals(_hdr, b2)) {
				lastError = null;
				return true;
			}
			// Byte 3 of the header must be 0xB0, the marker saveCertificates writes after the two
			// little-endian size bytes.
			if (_hdr[3] != (byte)0xB0) {
				lastError = new StatusError(14, new CardException(Consts.GetMsgError(14)));
				return false;
			}
			LzDecompressor decomp = null;
			// The size is little-endian, so header bytes 0x34, 0x02 give 564 bytes of compressed
			// data.
			int filesize = (_hdr[0] & 0xFF) + (_hdr[1] & 0xFF)*256; 		
			buf = new byte[filesize+3];
			
			// The file is read from offset 4, past the header, in chunks of at most 96 bytes. The
			// offset is split into P1 and P2 and the chunk length goes into Le. For 200 bytes the
			// reads are 96, 96 and 8 at offsets 4, 100 and 196.
			int MAX_CHUNK_READ = 96;
			int pos = 0, off = 4;
			
			
			while (pos < filesize) { // Read whole file content
				command[2] = (byte)(off >> 8); // offset hi
				command[3] = (byte)off;        // offset lo
				int bytestoread = filesize - pos;
				if (bytestoread > MAX_CHUNK_READ) {
					bytestoread = MAX_CHUNK_READ;
				}
				command[4] = (byte)bytestoread; // data length
				transmit(command, 0);
				if (statusWord != 0x9000) {
					lastError = new StatusError(18, new CardException(Consts.GetMsgError(18)));
					return false;
				}				
				System.arraycopy(responseData, 0, buf, pos, bytestoread);
				pos += bytestoread;
				off += bytestoread;
			}
			decomp = new LzDecompressor(buf); //Decompress buf
			buf = new byte[decomp.getDecompressedLength()];
			System.arraycopy(decomp.getDecompressed(), 0, buf, 0, decomp.getDecompressedLength());
			pos = 0; // re-read buf
			// Each decompressed record is a 4-byte header followed by a DER certificate. The
			// header holds the length little-endian in bytes 0 and 1, a CA flag in bit 7 of byte 2
			// and the slot index in its low 7 bits. An all-zero header or a truncated record ends
			// the parse.
			while (pos < buf.length) {
				if (pos + 4 > buf.length)
					break;				
				System.arraycopy(buf, pos, _hdr, 0, 4);
				if (Arrays.equals(_hdr, b1)) break;
				filesize = (_hdr[0] & 0xFF) + (_hdr[1] & 0xFF)*256;	// cert size
				boolean CAList = false;
				if ((_hdr[2] & 0x80) != 0) CAList = true; // CA if 1	
				int key = _hdr[2] & 0x7F;			// 0..127
				byte[] content = new byte[filesize];
				pos += 4;
				if (pos + filesize > buf.length)
					break;
				System.arraycopy(buf, pos, content, 0, filesize);
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(content));
				if (!CAList) certEntries.add(new CertEntry(cert, key));
				else caEntries.add(new CertEntry(cert, key));
				// This relies on entries being indexed by slot. An index past the list throws, and
				// the catch below turns that into error 18. A certificate is attached only when
				// the entry at that position carries that key index. CA records go into the chain
				// and others replace the primary certificate.
				KeyEntry keyEntry = entries.get(key);
				if (keyEntry.keyIndex == key) {
					if (CAList) keyEntry.addCertificate(cert);
					else keyEntry.setCertificate(cert);
				}
				pos += filesize;
			}
			return true;			
		} catch (Exception ex) {
			lastError = new StatusError(18, new CardException(Consts.GetMsgError(18)));
			return false;
		}
	}
	
	/**
	 * cancelled is cleared before the command, so the next PIN operation runs
	 * establishSecureChannel again. lastError is cleared once transmit returns without throwing.
	 */
	private void prepare() {
		try {
			cancelled = false;
			transmit(new byte[] { (byte)0x80, 0x52, 0x00, 0x00 }, -1);
			lastError = null;
		} catch (Exception e) {
			lastError = new StatusError(18, new CardException(Consts.GetMsgError(18)));
		}
	}

	/**
	 * Opens the session in three exchanges. The first sends an 8-byte host nonce and checks the
	 * card's reply. The second sends an ephemeral public x value with a MAC under the derived key
	 * atrBytes. The third trades 4-byte nonces that fill nonce. Only full completion sets
	 * cancelled, which the PIN methods test before calling this.
	 */
	private boolean establishSecureChannel() {
		byte[] temp = new byte[8];
		RandomSource.fillRandom(temp, 0, 8); // Generate host nonce
		byte[] pref = new byte[] { 0x00, (byte)0x88, 0x00, 0x00, 0x08 }; 
		// The command is the 5-byte header, the 8-byte nonce and a trailing zero length byte.
		byte[] initSc = new byte[14];
		System.arraycopy(pref, 0, initSc, 0, 5);		
		System.arraycopy(temp, 0, initSc, 5, 8);    
		initSc[initSc.length-1] = (byte)0;
		responseData = transmit(initSc, -1);
		if(statusWord != 0x9000) {
			return false;
		}
		// The reply holds 24 bytes of card point data followed by 48 bytes checked against the
		// hash of those 24 bytes and the host nonce.
		byte[] cod = new byte[24];
		byte[] mac = new byte[48];
		System.arraycopy(responseData, 0, cod, 0, 24);
		System.arraycopy(responseData, 24, mac, 0, 48);			
		Gost34311 gost34311ctx = new Gost34311(Consts.keyBytesA, null);
		gost34311ctx.Hash(cod, 0, cod.length);
		gost34311ctx.Hash(temp, 0, temp.length);
		byte[] hash = gost34311ctx.HashEnd();
		Ecc4145 ec = new Ecc4145(SeededPrng.getInstance());
		ec.SetStdCurve(191, false);
		ec.SetStdBasePoint();
		EcPoint Vp = ec.ExpandPoint(ec.fromByteArrayLsbEl(cod)); // card's public point
		EcPoint pts = new EcPoint("", "");
		if (!ec.Check(pts, hash, mac)) { // verify card's signature over the hash
			lastError = new StatusError(30, new SecurityException(Consts.GetMsgError(30)));
			return false;
		}
		// The first 4 nonce bytes are kept in header, which reset later compares with the card's
		// reply to decide whether prepare is needed.
		System.arraycopy(temp, 0, header, 0, 4); // Record hdr
		// establish keys
		BigInteger M = ec.GeneratePrivateKey(); // generate private key
		EcPoint pu = ec.CalcPublicKey(M); // generate public key 	
		EcDHKD iecka = new EcDHKD(ec, Consts.keyBytesA);
		// A null derived key is treated as a failed handshake.
		atrBytes = iecka.DeriveKeyEx(Vp, M, 0, null);
		if(atrBytes == null) {
			lastError = new StatusError(30, new SecurityException(Consts.GetMsgError(30)));
			return false;
		}
		byte[] puX = ec.toByteArray(pu.x);
		Consts.ByteReverse(puX, puX.length);    // Little Endian order

		// Only the first 4 of the 8 MAC bytes are sent.
		Gost28147 imit = new Gost28147(Consts.keyBytesA, atrBytes);
		imit.ClearSync();
		imit.MAC(puX, 0, puX.length);		
		byte[] mac4 = new byte[4];
		byte[] temp8 = new byte[8];
		imit.GetMAC8(temp8);
		System.arraycopy(temp8, 0, mac4, 0, 4);

		// Lc 0x1C (28) covers the x bytes plus the 4 MAC bytes, so this exchange expects puX to be
		// 24 bytes.
		pref = new byte[] { (byte)0x80, (byte)0x82, 0x00, 0x00, 0x1C };
		commandData = new byte[pref.length+mac4.length+puX.length];
		System.arraycopy(pref, 0, commandData, 0, pref.length);
		System.arraycopy(puX, 0, commandData, pref.length, puX.length);
		System.arraycopy(mac4, 0, commandData, pref.length+puX.length, mac4.length);
		responseData = transmit(commandData, -1);
		if(statusWord != 0x9000) 
			return false;
		byte[] hostNonce = new byte[4];
		RandomSource.fillRandom(hostNonce, 0, 4);
		pref = new byte[] { (byte)0x80, (byte)0x80, 0x00, 0x00, 0x04 };	// check session opened
		commandData = new byte[pref.length+hostNonce.length+1];
		System.arraycopy(pref, 0, commandData, 0, pref.length);
		System.arraycopy(hostNonce, 0, commandData, pref.length, hostNonce.length);
		commandData[commandData.length-1] = (byte)0;
		responseData = transmit(commandData, -1);
		if(statusWord != 0x9000) {
			lastError = new StatusError(30, new SecurityException(Consts.GetMsgError(30)));
			return false;
		}
		// nonce ends up as 4 card bytes followed by the 4 host bytes just sent.
		System.arraycopy(responseData, 0, nonce, 0, 4);
		System.arraycopy(hostNonce, 0, nonce, 4, 4);
		cancelled = true;	
		return true;				
	}

	/**
	 * A certificate paired with the slot index from its file record.
	 */
	class CertEntry {
	       
	    Certificate certificate = null;
	    int index = -1;

	    public CertEntry(Certificate cert, int i) {
	        certificate = cert;
	        index = i;
	    }
	}
	
	@Override
	boolean verifyPin(String pin) {
		lastError = null;
		byte[] cplc_data = readId();  // Always get id of card
		if(lastError != null) return false;
		if (pin.isEmpty()) { // Clear cached pin
			PinCache.clearPin(this);
			return true;
		}			
		if(!connect()) return false;
		try {		
			if(!cancelled) establishSecureChannel();
			if (lastError != null) return false;				
			byte[] block = toPaddedBytes(pin, 8, 0xFF);
			// The 13-byte VERIFY is the 5-byte header followed by the 8-byte padded PIN block.
			byte[] pref = new byte[] { 0x00, 0x20, 0x00, 0x01, 0x08 }; // verify pin and 8 bytes padded
			byte[] vpTemp = new byte[13];
			System.arraycopy(pref, 0, vpTemp, 0, 5);
			System.arraycopy(block, 0, vpTemp, 5, 8);
			transmit(vpTemp, 1); 
			if (statusWord != 0x9000) {
				PinCache.clearPin(this);
				if (statusWord == 0x6983) { // User Locked
					lastError = new StatusError(25, new CardException(Consts.GetMsgError(25)));
					return false;
				}
				else if (statusWord > 0x63C0 && statusWord < 0x63D0) { // Wrong password
					lastError = new StatusError(Consts.encodePinAttempts(statusWord - 0x63C0), 
							new SecurityException(Consts.GetMsgError(Consts.encodePinAttempts(statusWord - 0x63C0))));
					return false;
				}
				lastError = new StatusError(18, new CardException(Consts.GetMsgError(18)));
				return false;
			}
			PinCache.setPin(pin, this, cplc_data);	// stores new pin
			return true;				
		}
		finally {
			release();
		}		
	}
	
	@Override
	boolean isInitialized() {		
		String pin = "";
		String newPin = "";
		lastError = null;	
		String oldpin = "";
		byte status = (byte)0x00;
		byte PIN_LANG_MASK = (byte)0x07;
		
		byte[] cplc_data = readId(); // Always get id of card
		if(lastError != null) return false;
		if(!connect()) return false;
		try {	
			if(!cancelled) establishSecureChannel();
			if(lastError != null) return false;
			pin = PinCache.getPin(this, cplc_data); // pin from cache by id
			String cachedPin = pin;
			int cmd = 0; // 0 - verify only; otherwise dialog operation, 4 - unlock
			if (pin == null) {		// dialog window: enter old or new pin
				// With no cached PIN and silent mode on, no dialog can be shown, so the call fails
				// with error 48.
				if (AvtorJcaProv.SilentMode) { // Impossible in silent mode
					lastError = new StatusError(48, new CardException(Consts.GetMsgError(48)));
					return false;
				}
				responseData = transmit(new byte[] { (byte)0x80, (byte)0xCB, 0x00, 0x01, 0x08 }, -1);
				if(statusWord != 0x9000) {
					return false;
				}
				// Byte 7 of this reply is kept for the unlock command. Bit 0x10 of byte 5 switches
				// PIN_LANG_MASK to 0x11, which also adds the prepare and reset steps around the
				// unlock.
				status = responseData[7];
				if ((responseData[5] & 0x10) != 0) PIN_LANG_MASK = (byte)0x11;
				boolean bFeature = hasFeature();
				boolean bCheck = checkFlag(PIN_LANG_MASK);
				
				PinDialog dlg = new PinDialog("PIN", bCheck, bFeature);
				dlg.SetInCentre(this);
				if (dlg.resDlg != 1) {
					lastError = new StatusError(26, new CardException(Consts.GetMsgError(26)));
					return false;
				}
				pin = dlg.Pin;		// Save original pin
				if (dlg.opCh == 4) {	// Unlock Pin
					byte[] chall = readData();
					if (chall == null)
						return false; // Return before Unlock error
					ChallengeDialog tdlg = new ChallengeDialog("Unlock", chall);
					tdlg.SetInCentre(this);
					if (tdlg.resDlg != 1) {
						return isInitialized(); // Start again if cancelled
					}
					if (!this.writeFile(tdlg.Ans, PIN_LANG_MASK) || lastError != null) {
						if (lastError == null) lastError = new StatusError(5, new DataFormatException(Consts.GetMsgError(5)));								
						return false;
					}
					NewPinDialog ndlg = new NewPinDialog("New PIN");
					ndlg.SetInCentre(this);
					if (ndlg.resDlg != 1) {
						return isInitialized(); // Start again if cancelled
					}
					newPin = ndlg.NewPin;
					cmd = 4; // ChallengePin
				}
				else if (dlg.opCh > 0) {
					newPin = dlg.NewPin;
					cmd = dlg.opCh; 	// Save command
				}
			}
			// verify pin or pin + new pin	
			byte[] salt = toPaddedBytes(pin, 8, 0xFF); // users password
			if(cmd < 2) {
				byte[] pref = new byte[] { 0x00, 0x20, 0x00, 0x01 }; // verify pin and 8 bytes padded
				byte[] vpTemp = new byte[13];
				System.arraycopy(pref, 0, vpTemp, 0, 4);
				vpTemp[4] = (byte)8; // pin length
				System.arraycopy(salt, 0, vpTemp, 5, 8);
				transmit(vpTemp, 1);
	
				if (statusWord != 0x9000) {
					if (cachedPin != null) PinCache.clearPin(this);
					if (statusWord == 0x6983) { // User Locked
						lastError = new StatusError(25, new CardException(Consts.GetMsgError(25)));
						return false;
					}
					else if (statusWord > 0x63C0 && statusWord < 0x63D0) { 	// Wrong password
						lastError = new StatusError(Consts.encodePinAttempts(statusWord - 0x63C0), 
								new SecurityException(Consts.GetMsgError(Consts.encodePinAttempts(statusWord - 0x63C0))));
						return false;
					}
					lastError = new StatusError(18, new CardException(Consts.GetMsgError(18)));
					return false;
				}
				
				// Plain verification ends here. The PIN is cached only when it did not come from
				// the cache.
				if(cmd == 0) {
					if (cachedPin == null) 
						PinCache.setPin(pin, this, cplc_data);	// stores pin
					return true;	// if not new pin - verify and return success	
				}
			}
			// Other cases: change, enter or unlock pin
			if("".equals(newPin)) {
				lastError = new StatusError(24, new SecurityException(Consts.GetMsgError(24)));
				return false;
			}
			else if (cmd == 4) { 	// ChallengePin
				byte[] temp = toPaddedBytes(newPin, 8, 0xFF); // new pin	
				if (PIN_LANG_MASK == 0x11) {
					this.prepare();
					transmit(new byte[] { (byte)0x80, 0x58, 0x00, 0x00, 0x05 }, -1);
					if(statusWord != 0x9000) return false;
				}
					
				byte[] utemp = new byte[15];
				byte hi = (byte)(status & 0xF0);
				// Copies the high nibble of the status byte into both halves. 0x35 gives 0x33, and
				// 0xA5 gives 0xAA, because the sign-extended shift is masked to 0x0F.
				byte prb = (byte)(hi + (hi >> 4 & 0x0F)); // derived from card status
						
				// Lc 0x0A is the two fixed bytes, 0x17 and prb, plus the 8-byte new PIN, which
				// fills 15 bytes in all.
				byte[] pref = new byte[] { 0x00, 0x2C, 0x02, 0x01, 0x0A, 0x17, 0x00 }; // unlock pin and 8 bytes padded
				pref[6] = prb;
				System.arraycopy(pref, 0, utemp, 0, 7);
				System.arraycopy(temp, 0, utemp, 7, 8);
				transmit(utemp, 1);
				if (statusWord != 0x9000) return false;
				// With mask 0x11 the session is opened again after the unlock, so the new PIN is
				// verified below on a fresh channel.
				if (PIN_LANG_MASK == 0x11) {
					this.reset();
					if(lastError != null) return false;
					this.establishSecureChannel();
					if(lastError != null) return false;
				}
			}
			else { // new_pwd not empty => set new pin; CHANGE_PIN
				// The 21-byte command is the 5-byte header, the 8-byte current PIN and the 8-byte
				// new PIN, matching Lc 0x10. cmd 2 and cmd 3 rewrite P1 and P2 as shown.
				byte[] max = new byte[21];
				byte[] pref = new byte[] { 0x00, 0x24, 0x00, 0x01, 0x10 }; // verify pin and 8 bytes padded and new pin
				if (cmd == 2) {
					pref[2] = (byte)1;
					pref[3] = (byte)6;
				}
				else if (cmd == 3)
					pref[3] = (byte)6;
				System.arraycopy(pref, 0, max, 0, 5);
				System.arraycopy(salt, 0, max, 5, 8);
				System.arraycopy(toPaddedBytes(newPin, 8, 0xFF), 0, max, 13, 8);
				transmit(max, 1);
				if (statusWord != 0x9000) {
					if(cmd == 2 && statusWord == 0x6983) { // User Locked
						lastError = new StatusError(25, new CardException(Consts.GetMsgError(25)));
						return false;
					}
					lastError = new StatusError(18, new CardException(Consts.GetMsgError(18)));
					return false;
				}
			}
			// From here oldpin holds the new PIN, and that value is what gets verified and cached.
			oldpin = newPin;
			if (cmd == 1 || cmd == 2 || cmd == 4) {	// verify the new pin
				byte[] utemp = toPaddedBytes(oldpin, 8, 0xFF);			
				byte[] pref = new byte[] { 0x00, 0x20, 0x00, 0x01 }; // verify pin and 8 bytes padded 
				byte[] max = new byte[13];
				System.arraycopy(pref, 0, max, 0, 4);
				System.arraycopy(utemp, 0, max, 5, 8);
				max[4] = (byte)8; 	// pin length
				transmit(max, 1); 
				if (statusWord != 0x9000) {
					if (statusWord == 0x6983) { // User Locked
						lastError = new StatusError(25, new CardException(Consts.GetMsgError(25)));
						return false;
					}
					else if (statusWord > 0x63C0 && statusWord < 0x63D0) { // Wrong password
						lastError = new StatusError(Consts.encodePinAttempts(statusWord - 0x63C0), 
								new SecurityException(Consts.GetMsgError(Consts.encodePinAttempts(statusWord - 0x63C0))));
						return false;
					}
					lastError = new StatusError(18, new CardException(Consts.GetMsgError(18)));
					return false;
				}
			}
			if (cmd != 3) {
				if (cmd == 0 && cachedPin != null) return true; // Get cache
				PinCache.setPin(oldpin, this, cplc_data);	// stores new pin if changed
				return true;
			}
			return isInitialized(); // After clear pin - ask again
		}
		finally {
			release();
		}		
	}	
	
	@Override
	boolean changePassword(String oldPin, String newPin) {	
		lastError = null;
		byte[] cplc_data = readId();
		if(lastError != null) return false;	 // Error transmit
		if(!connect()) return false;
		try {	
			if(!cancelled) establishSecureChannel();
			if(lastError != null) return false;
			PinCache.clearPin(this);
			byte[] salt = toPaddedBytes(oldPin, 8, 0xFF); // users password
			byte[] pref = new byte[] { 0x00, 0x20, 0x00, 0x01 }; // verify pin and 8 bytes padded
			byte[] vpTemp = new byte[13];
			System.arraycopy(pref, 0, vpTemp, 0, 4);
			System.arraycopy(salt, 0, vpTemp, 5, 8);
			vpTemp[4] = (byte)8; // pin length
			transmit(vpTemp, 1); 
			if (statusWord != 0x9000) {
				if (statusWord == 0x6983) { // User Locked
					lastError = new StatusError(25, new CardException(Consts.GetMsgError(25)));
					return false;
				}
				else if (statusWord > 0x63C0 && statusWord < 0x63D0) { // Wrong password
					lastError = new StatusError(Consts.encodePinAttempts(statusWord - 0x63C0), 
							new SecurityException(Consts.GetMsgError(Consts.encodePinAttempts(statusWord - 0x63C0))));
					return false;
				}
				lastError = new StatusError(18, new CardException(Consts.GetMsgError(18)));
				return false;
			}				
			if(newPin.isEmpty()) {
				lastError = new StatusError(24, new SecurityException(Consts.GetMsgError(24)));
				return false;
			}
			byte[] buf = new byte[21];
			pref = new byte[] { 0x00, 0x24, 0x00, 0x01, 0x10 }; // verify pin and 8 bytes padded and new pin
			System.arraycopy(pref, 0, buf, 0, 5);
			System.arraycopy(salt, 0, buf, 5, 8);
			System.arraycopy(toPaddedBytes(newPin, 8, 0xFF), 0, buf, 13, 8);
			transmit(buf, 1);
			// A failed change returns false without setting lastError here.
			if (statusWord != 0x9000) {
				return false;
			}
			buf = toPaddedBytes(newPin, 8, 0xFF);			
			pref = new byte[] { 0x00, 0x20, 0x00, 0x01 };
			byte[] max = new byte[13];
			System.arraycopy(pref, 0, max, 0, 4);
			System.arraycopy(buf, 0, max, 5, 8);
			max[4] = (byte)8; 	// pin length
			transmit(max, 1); 
			if (statusWord != 0x9000) {
				if (statusWord == 0x6983) { // User Locked
					lastError = new StatusError(25, new CardException(Consts.GetMsgError(25)));
					return false;
				}
				else if (statusWord > 0x63C0 && statusWord < 0x63D0) { // Wrong password
					lastError = new StatusError(Consts.encodePinAttempts(statusWord - 0x63C0), 
							new SecurityException(Consts.GetMsgError(Consts.encodePinAttempts(statusWord - 0x63C0))));
					return false;
				}
				lastError = new StatusError(18, new CardException(Consts.GetMsgError(18)));
				return false;
			}
			PinCache.setPin(newPin, this, cplc_data);	// stores new pin
			return true;
		}
		finally {
			release();
		}		
	}	

	@Override
	byte[] encrypt(byte[] input, int hmode, byte head) { // perform according to the mode			
		if (!connect()) return null;			
		try {
			byte[] pref = new byte[] { (byte)0x80, 0x5C, head, 0x00, 0x20 };
			byte[] image = new byte[] { (byte)hmode };
			byte[] coded = new byte[pref.length+input.length+image.length];
			System.arraycopy(pref, 0, coded, 0, pref.length);
			System.arraycopy(input, 0, coded, pref.length, input.length);
			System.arraycopy(image, 0, coded, pref.length+input.length, image.length);
			responseData = transmit(coded, 0);
			if (statusWord != 0x9000) {
				switch (statusWord) {
				case 0x6982: // Security condition not satisfied
					lastError = new StatusError(29, new SecurityException(Consts.GetMsgError(29)));
					return null;
				case 0x9801:
					lastError = new StatusError(28, new CardException(Consts.GetMsgError(28)));
					return null;
				case 0x980D:
					lastError = new StatusError(20, new KeyException(Consts.GetMsgError(20)));
					return null;
				default:
					lastError = new StatusError(18, new CardException(Consts.GetMsgError(18)));
					return null;
				}
			}			
			return responseData;
		}
		finally {
			release();
		}
	}	

	/**
	 * Serializes all certificates and writes them over the certificate file. CA records come
	 * first, taken from every entry's chain with bit 7 set in the index byte, followed by each
	 * entry's primary certificate. The stream is LZ-compressed and framed as a 4-byte header, the
	 * compressed bytes and 4 zero bytes.
	 */
	private boolean saveCertificates() {
		if(!connect()) return false;
		try {
			ByteArrayOutputStream mData = new ByteArrayOutputStream();
			byte[] temp = new byte[4];		
			try {
				for (int i = 0; i < entries.size(); i++) { // Enum CAList
					KeyEntry entry = entries.get(i);
					for (int j = 0; j < entry.certificateChain.size(); j++) {
						Certificate cert = entry.certificateChain.get(j);
						int fs = cert.getEncoded().length;
						// The length is stored little-endian in two bytes. A 1200-byte certificate
						// gives 0xB0, 0x04.
						temp[0] = (byte)fs; // 2 bytes length = byte[] size	
						temp[1] = (byte)(fs >> 8);
						temp[2] = (byte)((entry.keyIndex & 0x7f) | (byte)0x80); // key index with CA flag
						temp[3] = (byte)(0);
						mData.write(temp);
						mData.write(cert.getEncoded());	
					}
				}
				for (int i = 0; i < entries.size(); i++) { // Enum CertList
					KeyEntry entry = entries.get(i);
					if (entry.certificate != null) {
						Certificate cert = entry.certificate;
						int fs = cert.getEncoded().length;
						temp[0] = (byte)fs; // 2 bytes length = byte[] size	
						temp[1] = (byte)(fs >> 8);
						temp[2] = (byte)(entry.keyIndex & 0x7f);
						temp[3] = (byte)(0);
						mData.write(temp);
						mData.write(cert.getEncoded());	
					}
				}
			} catch (Exception ex) {
				lastError = new StatusError(9, new CardException(Consts.GetMsgError(9)));
				return false;
			}
			LzCompressor comp = new LzCompressor(mData.toByteArray());
			if (comp == null) {
				lastError = new StatusError(18, new CardException(Consts.GetMsgError(18)));
				return false;
			}	
			int fsize = comp.getCompressedLength(); // hdr + file data; 	
			byte[] buf = new byte[fsize+temp.length + 4];
			// The file header is the compressed size little-endian, 0, then the 0xB0 marker that
			// loadCertificates checks.
			buf[0] = (byte)fsize; 		// file size
			buf[1] = (byte)(fsize >> 8);
			buf[2] = (byte)0x00;
			buf[3] = (byte)0xB0;
			byte[] hdr = new byte[] { 0, 0, 0, 0 };
			
			System.arraycopy(comp.getCompressed(), 0, buf, temp.length, fsize);
			System.arraycopy(hdr, 0, buf, temp.length + fsize, 4);			
			
			responseData = transmit(new byte[] { 0x00, (byte)0xA4, 0x02, 0x04, 0x02, (byte)0xC0, 0x01, 0x00 }, 0);		// Read size of memory
			if (statusWord != 0x9000) 
				return false;
			// Capacity comes big-endian from bytes 4 and 5 of the select reply. A framed file
			// larger than that fails with error 9 before anything is written.
			fsize = (responseData[4] & 0xff) * 256 + (responseData[5] & 0xff);
			int pos = 0, MAX_CHUNK_WRITE = 96; 
			int size = buf.length;
			if (size > fsize) {
				lastError = new StatusError(9, new CertificateException(Consts.GetMsgError(9)));
				return false;
			}
			byte[] buf2 = new byte[MAX_CHUNK_WRITE+5];
			// <00 D6 00 00 00>
			buf2[0] = (byte)0x00;
			buf2[1] = (byte)0xD6;
			buf2[2] = (byte)0x00;
			buf2[3] = (byte)0x00;
			buf2[4] = (byte)0x00;
			int offset = 0;
			// Writes start at offset 0, header included, in 96-byte chunks, and the last chunk
			// uses a command sized to what is left. A 250-byte file is written as 96, 96 and 58
			// bytes at offsets 0, 96 and 192.
			while (pos < size) {
				int len = MAX_CHUNK_WRITE;
				if (pos + len > size) {
					buf2 = new byte[size - pos + 5];
					// <00 D6 00 00 len>
					buf2[0] = (byte)0x00;
					buf2[1] = (byte)0xD6;
					len = size - pos;	// Ends the file chunk
				} 
				buf2[2] = (byte) (offset >> 8); 	// offset
				buf2[3] = (byte) offset;			
				buf2[4] = (byte) len;	 			// chunk size 
				System.arraycopy(buf, pos, buf2, 5, len);
				transmit(buf2, 0);								
				if(statusWord != 0x9000) {
					switch (statusWord) {
						case 0x6982: // Security condition not satisfied
							lastError = new StatusError(29, new SecurityException(Consts.GetMsgError(29)));
							return false;
						case 0x9801:
							lastError = new StatusError(28, new CardException(Consts.GetMsgError(28)));
							return false;
						default:
							lastError = new StatusError(18, new CardException(Consts.GetMsgError(18)));
							return false;
					}
				}
				pos += len; // increment pos
				offset += len; // increment offset
			}			
			lastError = null;
			return true;			
		}
		finally {
			release();
		}
	}
	
	@Override
	int getKeyCount() {
			lastError = new StatusError(11, new NoSuchAlgorithmException(Consts.GetMsgError(11)));
			return 0;
	}

	@Override
	int getCertCount() {
			lastError = new StatusError(11, new NoSuchAlgorithmException(Consts.GetMsgError(11)));
			return 0;		
	}

	/**
	 * Writes a curve into slot indKey under the name "?UnnamedKey", which signHash looks for. A
	 * null curve means the standard curve set by SetStdCurve(257), and null keyd means
	 * Consts.keyBytesA. keyData must hold at least 64 bytes. The first write is the 64-byte info
	 * block with P2 0. Five 64-byte blocks follow: coefficient A, coefficient B, base point x,
	 * base point y and the key data.
	 */
	void writeKeyParams(int indKey, Ecc4145 ec, byte[] keyd) { // write curve parameters to the key record as unnamed key
		
		lastError = null;
		int MAX_NAME_SIZE = 48, BUF_LEN = 64;
				
		Ecc4145 ec1 = new Ecc4145();
		if(ec == null) { // default DSTU 4145 parameters
			ec1.SetStdCurve(257, false);
			ec1.SetStdBasePoint();
		}
		else
			ec1 = ec;
		byte[] keyData;
		if (keyd != null) keyData = keyd;
		else keyData = Consts.keyBytesA;
		if(!connect()) return;
		try {		
			byte[] pref;			
			byte[] temp = new byte[BUF_LEN];
			String name = "?UnnamedKey";
			byte[] names = name.getBytes();
			System.arraycopy(names, 0, temp, 0, names.length);
			GregorianCalendar d1 = new GregorianCalendar(2000, 0, 1);
			GregorianCalendar d2 = new GregorianCalendar();
			// days starts with the length of d1's year and adds year lengths as d1 steps toward
			// d2's year. The result is stored big-endian at bytes 52 and 53.
			int days = d1.getActualMaximum(GregorianCalendar.DAY_OF_YEAR);
			do { 
				d1.add(GregorianCalendar.YEAR, 1); 		// add 1 year to d1
				int deltaY = Math.abs(d2.get(GregorianCalendar.YEAR) - d1.get(GregorianCalendar.YEAR));
				if (deltaY > 0) 
					days += d1.getActualMaximum(GregorianCalendar.DAY_OF_YEAR);
				else days += d1.get(GregorianCalendar.DAY_OF_YEAR);
			} while (Math.abs(d2.get(GregorianCalendar.YEAR) - d1.get(GregorianCalendar.YEAR)) > 0); 
			temp[MAX_NAME_SIZE+4] = (byte)(days >> 8);	// day count since 2000
			temp[MAX_NAME_SIZE+5] = (byte)(days);
			
			// Field degree goes big-endian at 56 and 57, and the polynomial little-endian at 58 to
			// 61. These are the offsets initSession and getKeyPair read back.
			int[] baseF = ec1.GetBaseField(); 
			int bitLength = baseF[0];
			temp[MAX_NAME_SIZE+8] = (byte)((bitLength)>>8);
			temp[MAX_NAME_SIZE+9] = (byte)(bitLength);
			
			// Rebuilds the polynomial word from the three exponents plus bit 0. Exponents 7, 6 and
			// 3 give 0xC9, the same word initSession's bit scan splits apart.
			int poly = (1 << baseF[1]) | (1 << baseF[2]) | 1 | (1 << baseF[3]);
			temp[MAX_NAME_SIZE+10] = (byte)poly;
			temp[MAX_NAME_SIZE+11] = (byte)((poly)>>8);
			temp[MAX_NAME_SIZE+12] = (byte)((poly)>>16);
			temp[MAX_NAME_SIZE+13] = (byte)((poly)>>24);
			
			// The curve's first value goes into bit 0 of byte 63, where the readers take Cogl,
			// with 0x1c ORed in.
			byte f = (byte)(((Integer)ec1.GetCurve()[0]).byteValue() | 0x1c);
			temp[MAX_NAME_SIZE+14] = (byte)0;
			temp[MAX_NAME_SIZE+15] = f;
			
			pref = new byte[] { (byte)0x80, 0x5B, 0x00, 0x00, 0x40 };
			pref[2] = (byte)indKey;
			
			commandData = new byte[pref.length+temp.length];
			System.arraycopy(pref, 0, commandData, 0, pref.length);
			System.arraycopy(temp, 0, commandData, pref.length, temp.length);
			responseData = transmit(commandData, 0);			
			if (statusWord != 0x9000) {
				switch (statusWord) {
				case 0x6982: // Security condition not satisfied
					lastError = new StatusError(29, new SecurityException(Consts.GetMsgError(29)));
					return;
				case 0x9801:
					lastError = new StatusError(28, new CardException(Consts.GetMsgError(28)));
					return;
				default:
					lastError = new StatusError(18, new CardException(Consts.GetMsgError(18)));
					return;
				}
			}

			pref[3] = (byte)0x01;
			System.arraycopy(pref, 0, commandData, 0, pref.length);
			// Each element is reversed to little-endian and zero-padded to 64 bytes before
			// sending.
			byte[] temp2 = ec1.toByteArray((int[])ec1.GetCurve()[1]); // coefficient A
			Consts.ByteReverse(temp2, temp2.length);
			byte[] temp3 = new byte[64];
			System.arraycopy(temp2, 0, temp3, 0, temp2.length);
			System.arraycopy(temp3, 0, temp, 0, 64);
			System.arraycopy(temp, 0, commandData, pref.length, temp.length);
			
			responseData = transmit(commandData, 0);
			if (statusWord != 0x9000) {
				switch (statusWord) {
				case 0x6982: // Security condition not satisfied
					lastError = new StatusError(29, new SecurityException(Consts.GetMsgError(29)));
					return;
				case 0x9801:
					lastError = new StatusError(28, new CardException(Consts.GetMsgError(28)));
					return;
				default:
					lastError = new StatusError(18, new CardException(Consts.GetMsgError(18)));
					return;
				}
			}

			System.arraycopy(pref, 0, commandData, 0, pref.length);
			temp2 = ec1.toByteArray((BigInteger)ec1.GetCurve()[2]); // coefficient B
			Consts.ByteReverse(temp2, temp2.length);    // Little Endian order			
			temp3 = new byte[64];
			System.arraycopy(temp2, 0, temp3, 0, temp2.length);
			System.arraycopy(temp3, 0, temp, 0, 64);
			System.arraycopy(temp, 0, commandData, pref.length, temp.length);
			
			responseData = transmit(commandData, 0);
			if (statusWord != 0x9000) {
				switch (statusWord) {
				case 0x6982: // Security condition not satisfied
					lastError = new StatusError(29, new CardException(Consts.GetMsgError(29)));
					return;
				case 0x9801:
					lastError = new StatusError(28, new CardException(Consts.GetMsgError(28)));
					return;
				default:
					lastError = new StatusError(18, new CardException(Consts.GetMsgError(18)));
					return;
				}
			}
	
			System.arraycopy(pref, 0, commandData, 0, pref.length);
			EcPoint pointG = ec1.GetBasePoint();
			temp2 = ec1.toByteArray(pointG.x); // base point x
			Consts.ByteReverse(temp2, temp2.length);    // Little Endian order			
			temp3 = new byte[64];
			System.arraycopy(temp2, 0, temp3, 0, temp2.length);
			System.arraycopy(temp3, 0, temp, 0, 64);
			System.arraycopy(temp, 0, commandData, pref.length, temp.length);
			
			responseData = transmit(commandData, 0);			
			if (statusWord != 0x9000) {
				switch (statusWord) {
				case 0x6982: // Security condition not satisfied
					lastError = new StatusError(29, new SecurityException(Consts.GetMsgError(29)));
					return;
				case 0x9801:
					lastError = new StatusError(28, new CardException(Consts.GetMsgError(28)));
					return;
				default:
					lastError = new StatusError(18, new CardException(Consts.GetMsgError(18)));
					return;
				}
			}
			System.arraycopy(pref, 0, commandData, 0, pref.length);
			temp2 = ec1.toByteArray(pointG.y); // base point y
			Consts.ByteReverse(temp2, temp2.length);    // Little Endian order
			temp3 = new byte[64];
			System.arraycopy(temp2, 0, temp3, 0, temp2.length);
			System.arraycopy(temp3, 0, temp, 0, temp2.length);
			System.arraycopy(temp, 0, commandData, pref.length, temp.length);		
			
			responseData = transmit(commandData, 0);			
			if (statusWord != 0x9000) {
				switch (statusWord) {
				case 0x6982: // Security condition not satisfied
					lastError = new StatusError(29, new SecurityException(Consts.GetMsgError(29)));
					return;
				case 0x9801:
					lastError = new StatusError(28, new CardException(Consts.GetMsgError(28)));
					return;
				default:
					lastError = new StatusError(18, new CardException(Consts.GetMsgError(18)));
					return;
				}
			}
			System.arraycopy(pref, 0, commandData, 0, pref.length);
			System.arraycopy(keyData, 0, temp, 0, 64);
			System.arraycopy(temp, 0, commandData, pref.length, temp.length);		

			responseData = transmit(commandData, 0);			
			if (statusWord != 0x9000) {
				switch (statusWord) {
				case 0x6982: // Security condition not satisfied
					lastError = new StatusError(29, new SecurityException(Consts.GetMsgError(29)));
					return;
				case 0x9801:
					lastError = new StatusError(28, new CardException(Consts.GetMsgError(28)));
					return;
				default:
					lastError = new StatusError(18, new CardException(Consts.GetMsgError(18)));
					return;
				}
			}
		}
		finally {
			release();
		}
	}
	
	@Override
	Object[] signHash(Ecc4145 ec, byte[] keyd)	{
		Object[] keys = new Object[2];
		Object[] pub = new Object[3];
		Object[] prv = new Object[3];
		keys[0] = pub;
		keys[1] = prv;
		byte indKey = -1, indEmpty = -1;
		
		if(!connect()) return null;
		try {		
			if (!isInitialized()) return null;		
			if(lastError != null) return null;
			/* Find unnamed key */
			boolean isEmpty = false;
			// Scans slots from 0. An empty slot (0x6A88) ends the scan on that slot. At the end of
			// the slots (0x6A83) the last slot named "?UnnamedKey" is reused, and if there is none
			// the call fails with error 9.
			while(lastError == null && !isEmpty) {
				indKey++;
				transmit(new byte[] { (byte)0x80, 0x5A, indKey, 0x00, 0x42 }, 0); 	// Reading Key info 
				if (statusWord != 0x9000) {
					switch (statusWord) {
					case 0x6982: // Security condition not satisfied
						lastError = new StatusError(29, new SecurityException(Consts.GetMsgError(29)));
						return null;
					case 0x6A83: // Record Not Found
						if (indEmpty == -1) {
							lastError = new StatusError(9, new KeyException(Consts.GetMsgError(9)));
							return null;
						}
						indKey = indEmpty;
						isEmpty = true;
						continue;
					case 0x6A88: // Empty key slot
						isEmpty = true;
						continue;
					case 0x9801:
						lastError = new StatusError(28, new CardException(Consts.GetMsgError(28)));
						return null;
					default:
						lastError = new StatusError(18, new CardException(Consts.GetMsgError(18)));
						return null;
					}
				}
				byte[] buf = new byte[48];
				System.arraycopy(responseData, 0, buf , 0, buf.length);
				// Unlike initSession, the name here is cut after the last non-zero byte, not at
				// the first zero.
				int size = 0;
				for(int i = buf.length-1; i >= 0; i--) {
					if(buf[i] != 0) {
						size = i+1;
						break;
					}
				}
				byte[] lpText = new byte[size];
				System.arraycopy(buf, 0, lpText , 0, lpText.length);
				String text = new String(lpText);
				if ("?UnnamedKey".equalsIgnoreCase(text))
					indEmpty = indKey; // Unnamed Key present
			}	
			
			lastError = null;
			Ecc4145 ec1;
			if(ec == null) {
				ec1 = new Ecc4145();
				ec1.SetStdCurve(257, false);
				ec1.SetStdBasePoint();
			} else ec1 = ec;
			
			byte[] keyData;
			if (keyd != null) keyData = keyd;
			else keyData = Consts.keyBytesA;
			this.writeKeyParams(indKey, ec1, keyData);
			if(lastError != null) return null;
			byte[] hd = readPublicPoint(indKey, ec1);

			if(lastError != null) return null;
			byte[] temp1 = hd;
			// readPublicPoint returns x followed by y of equal length, so the array is split in
			// half.
			byte[] qtemp = new byte[temp1.length/2];
			byte[] h = new byte[temp1.length/2];
			System.arraycopy(temp1, 0, qtemp, 0, qtemp.length);
			System.arraycopy(temp1, qtemp.length, h, 0, h.length);
			EcPoint q = new EcPoint(qtemp,h);
			
			try {	
				DSTU4145PublicKey dstukey = new DSTU4145PublicKey(q, ec1, keyData);
				DSTU4145PrivateKey_HW pr = new DSTU4145PrivateKey_HW(this, indKey, hd, keyData, ec1);
				keys[0] = dstukey;
				keys[1] = pr;
				KeyEntry keyEntry = new KeyEntry(null, pr, indKey);
				// set needs an existing position for indKey, which the slot placeholders from
				// initSession provide.
				entries.set(indKey, keyEntry);		
				return keys;
			} catch (Exception ex) {
				lastError = new StatusError(18, new CardException(Consts.GetMsgError(18)));
				return null;
			}
		}
		finally {
			release();
		}		
	}	
	
	/**
	 * Reads record 6 of the slot and expands the compressed point the same way initSession does.
	 * It returns x and y bytes joined, or null when the read fails.
	 */
	private byte[] readPublicPoint(int indKey, Ecc4145 ec) {
		if(!connect()) return null;
		try {		
			byte[] h = readRecord(indKey, 6);
			if(lastError != null) return null;
			byte[] temp = new byte[(ec.GetBaseField()[0]+7)/8];
			System.arraycopy(h, 0, temp, 0, temp.length);
			Consts.ByteReverse(temp, temp.length);
			EcPoint dpoint = ec.ExpandPoint(ec.fromByteArrayEl(temp)); // decompress public point
			byte[] tempX = ec.toByteArray(dpoint.x);
			byte[] tempY = ec.toByteArray(dpoint.y);
			temp = new byte[tempX.length+tempY.length];
			System.arraycopy(tempX, 0, temp, 0, tempX.length);
			System.arraycopy(tempY, 0, temp, tempX.length, tempY.length);
			return temp;
		}
		finally {
			release();
		}
	}	
	
	@Override
	byte[] readFile(int num) {
		if(!connect()) return null;
		try {
			// Returns record 5 of slot num, the record initSession passes to
			// DSTU4145PrivateKey_HW.
			byte[] ret = readRecord(num, 5);
			if (lastError != null) return null;
			return ret;
		}
		finally {
			release();
		}
	}
	
	@Override
	Ecc4145 getKeyPair (int index) {
		if(!connect()) return null;
		try {
			responseData = readRecord(index, 0);	// Reading Sector and Key info
			byte[] values = new byte[2];
			System.arraycopy(responseData, 56, values , 0, 2);
			byte[] poly = new byte[4];
			System.arraycopy(responseData, 58, poly , 0, 4);
			byte[] poCN	= new byte[2];
			System.arraycopy(responseData, 62, poCN , 0, 2);
			int Cogl=poCN[1]&0x01;
			
			// Read Coeffs
			byte[] coefa = readRecord(index, 1);
			if(lastError != null) return null;
			byte[] coefb = readRecord(index, 2);
			if(lastError != null) return null;
			byte[] G0 = readRecord(index, 3);
			if(lastError != null) return null;
			byte[] G1 = readRecord(index, 4);
			if(lastError != null) return null;
			Ecc4145 ec = new Ecc4145(SeededPrng.getInstance());
			
			int n = (values[0]&0xFF)*256+(values[1]&0xFF);
			int m = 0, i1 = 0, i2 = 0, poly_ = (poly[0]&0xFF)+
				(poly[1]&0xFF)*256+(poly[2]&0xFF)*256*256+(poly[3]&0xFF)*256*256*256;
			for (int i = poly.length*8 - 1; i > 0; i--) {
				if (((poly_>>i) & 1) != 0) 
					if (m == 0) m = i;
					else {
						if (i1 != 0) {
							i2 = i;
							break;
						}
						i1 = i;
					}
			}	
			if (!ec.SetBaseField(n, m, i1, i2)) {
				lastError = new StatusError(10, new CardException(Consts.GetMsgError(10)));
				return null;
			}
			
			Consts.ByteReverse(coefa, coefa.length);
			int[] A = ec.fromByteArrayEl(coefa);
			Consts.ByteReverse(coefb, coefb.length);
			ec.SetCurve(Cogl, A, new BigInteger(coefb));
			Consts.ByteReverse(G0, G0.length);
			Consts.ByteReverse(G1, G1.length);
			ec.SetBasePoint(new EcPoint(G0, G1));		
			
			return ec;			
		}
		finally {
			release();
		}
	}

	@Override
	byte[] agreeKey(DSTU4145PublicKey pKey, int state, int state_ecdh, byte[] ukm) {
		if(!connect()) return null;
		try {
			// The version is read once per instance. If the read returns null it stays -1, so the
			// next call tries again.
			if (cardVersion < 0) {
				byte[] cmd = new byte[] { (byte)0x80, 0x58, 0x00, 0x01, 0x01 };
				byte[] resp = transmit(cmd, 0);								
				if (resp != null) cardVersion = resp[0] & 0xFF;
			}
			if (cardVersion < 8) state_ecdh &= 3;	// older cards support only the low mode bits
			Ecc4145 pkey = pKey.ec;
			EcPoint keyQ = pKey.keyQ;
			// The data is x and y of the peer key, each BaseSize bytes, reversed to little-endian.
			// The UKM is appended when bit 0 of the mode is set. With BaseSize 33 and an 8-byte
			// UKM, Lc is 74.
			int overlen = 2*pkey.BaseSize;
			if ((state_ecdh & 1) != 0) 	// Provide UKM in keyDerivation
				overlen += ukm.length;
			byte[] data = new byte[overlen];
			
			byte[] temp1 = new byte[pkey.BaseSize];
			byte[] temp2 = new byte[pkey.BaseSize];
			System.arraycopy(pkey.toByteArray(keyQ.x), 0, temp1, 0, pkey.BaseSize);
			System.arraycopy(pkey.toByteArray(keyQ.y), 0, temp2, 0, pkey.BaseSize);
			Consts.ByteReverse(temp1, temp1.length);
			Consts.ByteReverse(temp2, temp2.length);
			System.arraycopy(temp1, 0, data, 0, pkey.BaseSize);
			System.arraycopy(temp2, 0, data, temp1.length, pkey.BaseSize);
			if ((state_ecdh & 1) != 0) 
				System.arraycopy(ukm, 0, data, 2*pkey.BaseSize, ukm.length);
			
			// P1 and P2 carry state and state_ecdh, and Lc is one byte, so the data must stay
			// below 256 bytes.
			byte[] head = new byte[] { (byte)0x80, (byte)0x56, (byte)state, (byte)state_ecdh, (byte)data.length };
			byte[] cmdDerive = new byte[data.length]; 
			System.arraycopy(data, 0, cmdDerive, 0, cmdDerive.length);
			
			byte[] flag = new byte[1];
			flag[0] = 0x20;
			byte[] cmdDerive1 = new byte[head.length + cmdDerive.length + 1];
			System.arraycopy(head, 0, cmdDerive1, 0, head.length);
			System.arraycopy(cmdDerive, 0, cmdDerive1, head.length, cmdDerive.length);
			cmdDerive1[cmdDerive1.length-1] = flag[0]; 	// expected 32 bytes
			responseData = transmit(cmdDerive1, 2);
			if (statusWord != 0x9000) {
				switch (statusWord) {
				case 0x6982: // Security condition not satisfied
					lastError = new StatusError(29, new SecurityException(Consts.GetMsgError(29)));
					return null;
				case 0x9801:
					lastError = new StatusError(28, new CardException(Consts.GetMsgError(28)));
					return null;
				case 0x980E:
					lastError = new StatusError(14, new CardException(Consts.GetMsgError(14)));
					return null;
				default:
					lastError = new StatusError(18, new CardException(Consts.GetMsgError(18)));
					return null;
				}
			}		
			// Only the first 32 bytes of the reply are returned.
			byte[] cod = new byte[32];
			System.arraycopy(responseData, 0, cod, 0, cod.length);
			return cod;
		}
		finally {
			release();
		}
	}

	@Override
	void login(String pin) {
		if(!connect()) return;
		try {
			byte[] cplc_data = readId();  // Always get id of card
			if(lastError != null) return;
			if(!cancelled) establishSecureChannel();
			if (lastError != null) return;
			String snew = pin;
			byte[] salt = toPaddedBytes(snew, 8, 0xFF); // users password
			byte[] pref = new byte[] { 0x00, 0x20, 0x00, 0x01 }; // verify pin and 8 bytes padded
			byte[] vpTemp = new byte[13];
			System.arraycopy(pref, 0, vpTemp, 0, 4);
			vpTemp[4] = (byte)8; // pin length  
			System.arraycopy(salt, 0, vpTemp, 5, 8);
			transmit(vpTemp, 1);
			if (statusWord != 0x9000) {
				if (statusWord == 0x6983) { // User Locked
					lastError = new StatusError(25, new CardException(Consts.GetMsgError(25)));
					return;
				}
				else if (statusWord >= 0x63C0 && statusWord < 0x63D0) { // Wrong password
					lastError = new StatusError(Consts.encodePinAttempts(statusWord - 0x63C0), 
							new SecurityException(Consts.GetMsgError(Consts.encodePinAttempts(statusWord - 0x63C0))));
					return;
				}
				lastError = new StatusError(18, new CardException(Consts.GetMsgError(18)));
				return;
			}
			PinCache.setPin(snew, this, cplc_data);	// stores pin
		}
		finally {
			release();
		}
	}
	
	/**
	 * Writes the alias as a zero-padded 48-byte block (Lc 0x30) into slot index. The encoded alias
	 * must fit in 48 bytes. Local entries with that index take the new alias only after the card
	 * accepts it.
	 */
	void setKeyAlias(int index, String alias) {
		if (!connect()) return;
		try {
			byte[] temp = new byte[48];
			byte[] pref = new byte[] { (byte)0x80, 0x5B, (byte)index, 0x00, 0x30 };
			byte[] lpText = alias.getBytes();
			System.arraycopy(lpText, 0, temp, 0, lpText.length);
			commandData = new byte[pref.length+temp.length];
			System.arraycopy(pref, 0, commandData, 0, pref.length);
			System.arraycopy(temp, 0, commandData, pref.length, temp.length);
			transmit(commandData, 0);
			if (statusWord != 0x9000) {
				return;
			}
			KeyEntry keyEntry = null;
			for (int i = 0; i < entries.size(); i++) {
				keyEntry = entries.get(i);
				if(keyEntry.keyIndex == index) 
					keyEntry.alias = alias;	// update local alias
			}			
		}
		finally {
			release();
		}		
	}
	
	@Override
	void saveCertificate(String alias, Certificate cert, boolean ext) {
		if (!connect()) return;
		try {
			KeyEntry keyEntry = findEntry(alias);
			if(keyEntry == null) {
				lastError = new StatusError(31, new CardException(Consts.GetMsgError(31)));
				return;			
			}
			if (ext)
				keyEntry.addCertificate(cert);
			else keyEntry.setCertificate(cert);
			this.saveCertificates();					
		}
		finally {
			release();
		}
	}

	@Override
	void saveKey(String alias, Key keyStore, Certificate[] CertChain) {
		if (!connect()) return;
		try {
			DSTU4145PrivateKey_HW pKey = (DSTU4145PrivateKey_HW)keyStore;
			setKeyAlias(pKey.indKey, alias);
			if(lastError != null) return;		
			KeyEntry keyEntry = entries.get(pKey.indKey);
			if(!keyEntry.alias.equals(alias)) { // Verify that alias was written
				lastError = new StatusError(18, new CardException(Consts.GetMsgError(18)));
				return;
			}
			keyEntry.key = pKey;
			// The chain is replaced only when a first certificate is given. Element 0 becomes the
			// primary certificate and the rest become CA records.
			if(CertChain != null && CertChain.length > 0 && CertChain[0] != null) {
				keyEntry.setCertificate(CertChain[0]);			
				keyEntry.certificateChain = new ArrayList<Certificate>();
				if(CertChain.length > 1) {
					for(int i = 1; i < CertChain.length; i++)
						keyEntry.certificateChain.add(CertChain[i]);
				}
			}		
			this.saveCertificates();			
		}
		finally {
			release();
		}
	}

	@Override
	void saveCertificateChain(String alias, Certificate[] certs) {
		if (!connect()) return;
		try {
			KeyEntry keyEntry = findEntry(alias);
			if(keyEntry == null) {
				lastError = new StatusError(31, new CardException(Consts.GetMsgError(31)));
				return;			
			}
			keyEntry.certificate = null;
			keyEntry.certificateChain = new ArrayList<Certificate>();
			if(certs != null && certs.length > 0 && certs[0] != null) {
				keyEntry.setCertificate(certs[0]);				
				if(certs.length > 1) {
					for(int i = 1; i < certs.length; i++)
						keyEntry.certificateChain.add(certs[i]);
				}
			}				
			this.saveCertificates();	
		}
		finally {
			release();
		}
	}
	
	private void eraseKey(int index) {
		if(!connect()) return;
		try {
			// P1 selects the slot, and 64 zero bytes fill the data field.
			byte[] pref = new byte[] { (byte)0x80, 0x5D, 0x00, 0x00, 0x40 }; // erase key record
			byte[] temp = new byte[64];
			pref[2] = (byte)index;
			commandData = new byte[pref.length+temp.length];
			System.arraycopy(pref, 0, commandData, 0, pref.length);
			System.arraycopy(temp, 0, commandData, pref.length, temp.length);
			transmit(commandData, 0);
			if (statusWord != 0x9000) {
				switch (statusWord) {
				case 0x6982: // Security condition not satisfied
					lastError = new StatusError(29, new SecurityException(Consts.GetMsgError(29)));
					return;
				case 0x9801:
					lastError = new StatusError(28, new CardException(Consts.GetMsgError(28)));
					return;
				default:
					lastError = new StatusError(18, new CardException(Consts.GetMsgError(18)));
					return;
				}
			}							
		}
		finally {
			release();
		}
	}
	
	@Override
	public void deleteKey(String alias) {
		if (!connect()) return;
		try {
			KeyEntry keyEntry = findEntry(alias);
			if(keyEntry == null) {
				lastError = new StatusError(31, new CardException(Consts.GetMsgError(31)));
				return;
			}
			if(keyEntry.keyIndex > -1) {
				eraseKey(keyEntry.keyIndex);
				if(lastError != null) return;
				if(keyEntry.key != null)
					((DSTU4145PrivateKey_HW)keyEntry.key).markDeleted();
			}
			keyEntry.reset();
			saveCertificates();
		}
		finally {
			release();
		}
	}	
}
