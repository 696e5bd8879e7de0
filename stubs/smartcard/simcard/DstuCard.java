/*
 * Stand-in for a DSTU 4145 smart card of the family that ua.minevan.CardKeyStore talks to (put in a
 * simulated reader by SimCardProvider). It keeps a user PIN (reference 1, 3 tries), a PUK
 * (reference 6, 10 tries), two key slots on the 191-bit DSTU 4145 curve, a 64-byte S-box and a
 * 4 KB certificate file EF C001, and computes every answer: key pairs are generated, hashes signed
 * and keys agreed with the project's Ecc4145 and EcDHKD.
 * Commands (CLA INS P1 P2):
 *   00 A4 00 00 3F00   select MF (ends PIN verification)   00 A4 02 04 C001  select EF, FCP with size
 *   00 B0 / 00 D6      read / update binary (update needs the PIN)
 *   00 20 00 ref       verify     00 24 00 ref  change (old + new)   00 24 01 06  new PIN by the PUK
 *   00 84              get challenge   00 82 / 00 2C  admin unblock: this card has no admin key
 *   80 CA 9F 7F        card id    80 CB 00 ref  PIN object status: tries left, max, present
 *   80 C2              domain parameters (degree, A, curve OID, sqrt(B), n LSB first, Gx, Gy)
 *   80 C6              S-box      80 48 slot    public key X || Y
 *   80 46 slot         generate   80 4A from to copy key   80 4C slot  erase key
 *   80 50 slot         sign a hash    80 54 slot  key agreement with the peer's X || Y
 */
package simcard;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.smartcardio.CommandAPDU;

import sun.security.util.DerOutputStream;
import sun.security.util.ObjectIdentifier;
import ua.jalnedex.author.cryptolib.EcDHKD;
import ua.jalnedex.author.cryptolib.EcPoint;
import ua.jalnedex.author.cryptolib.Ecc4145;
import ua.jalnedex.author.cryptolib.Gost28147;

public class DstuCard extends SimCardProvider.SimCard {
	private static final byte[] NONE = {};
	private static final int MF = 0x3F00, EF = 0xC001, PIN = 1, PUK = 6;
	private final SecureRandom random = new SecureRandom();
	private final Ecc4145 ec = new Ecc4145(random);
	/** The card's S-box: the default table of the project's GOST 34.311 */
	private final byte[] sbox = Gost28147.getVector("CC82B866E73E2A9049A57F5301D4FB1DE2FBC3905E896A34D81D2F7501A7BC463B5920B6C76C4FEEF294830A1DA1D87593557F071C813B26AEF0D86DC249BAE4");
	private final byte[] id = new byte[8];
	private final byte[] file = new byte[4096];
	private final BigInteger[] slot = new BigInteger[3];
	private final byte[][] secret = new byte[7][];
	private final int[] triesLeft = new int[7], maxTries = new int[7];
	private boolean verified;
	private int current;

	public DstuCard(String pin, String puk) {
		if (!ec.SetStdCurve(191, false) || !ec.SetStdBasePoint())
			throw new IllegalStateException("no standard 191-bit DSTU 4145 curve");
		random.nextBytes(id);
		secret[PIN] = Arrays.copyOf(pin.getBytes(), 8);
		secret[PUK] = Arrays.copyOf(puk.getBytes(), 8);
		maxTries[PIN] = triesLeft[PIN] = 3;
		maxTries[PUK] = triesLeft[PUK] = 10;
	}

	@Override
	protected void powerUp() {
		verified = false;
		current = 0;
	}

	@Override
	protected byte[] atr() {
		return makeAtr(0x96, "DSTU 191".getBytes());
	}

	@Override
	protected byte[] process(CommandAPDU c) {
		byte[] d = c.getData();
		int p1 = c.getP1(), p2 = c.getP2();
		switch (c.getCLA() << 8 | c.getINS()) {
		case 0x00A4:
			return select(p1, d);
		case 0x00B0:
		case 0x00D6:
			return binary(c.getINS(), p1 << 8 | p2, d, c.getNe());
		case 0x0020:
			return sw(verify(p2, d), NONE);
		case 0x0024:
			return change(p1, p2, d);
		case 0x0084:
			byte[] challenge = new byte[8];
			random.nextBytes(challenge);
			return sw(0x9000, challenge);
		case 0x0082:
			return sw(0x6A88, NONE);
		case 0x002C:
			return sw(0x6982, NONE);
		case 0x80CA:
			return sw(0x9000, id.clone());
		case 0x80CB:
			return status(p2);
		case 0x80C2:
			byte[] params = params();
			return sw(0x9000, Arrays.copyOf(params, Math.min(params.length, c.getNe())));
		case 0x80C6:
			return sw(0x9000, sbox.clone());
		case 0x8048:
			if (p1 < 1 || p1 > 2)
				return sw(0x6A83, NONE);
			if (slot[p1] == null)
				return sw(0x6A82, NONE);
			EcPoint q = ec.CalcPublicKey(slot[p1]);
			return sw(0x9000, concat(ec.toByteArray(q.x), ec.toByteArray(q.y)));
		default:
			return keyCommand(c.getINS() | c.getCLA() << 8, p1, p2, d);
		}
	}

	// generate, copy, erase, sign and agree: all need the PIN
	private byte[] keyCommand(int cmd, int p1, int p2, byte[] d) {
		if (cmd != 0x8046 && cmd != 0x804A && cmd != 0x804C && cmd != 0x8050 && cmd != 0x8054)
			return sw(0x6D00, NONE);
		if (!verified)
			return sw(0x6982, NONE);
		if (p1 < 1 || p1 > 2 || cmd == 0x804A && (p2 < 1 || p2 > 2))
			return sw(0x6A86, NONE);
		if (cmd == 0x8046)
			slot[p1] = ec.GeneratePrivateKey();
		else if (cmd == 0x804A)
			slot[p2] = slot[p1];
		else if (cmd == 0x804C)
			slot[p1] = null;
		else if (slot[p1] == null)
			return sw(0x980D, NONE);
		else if (cmd == 0x8050)
			return sw(0x9000, ec.Sign(slot[p1], d));
		else
			return agree(slot[p1], d);
		return sw(0x9000, NONE);
	}

	private byte[] agree(BigInteger key, byte[] xy) {
		int n = ec.BaseSize;
		EcPoint peer = new EcPoint(Arrays.copyOf(xy, n), Arrays.copyOfRange(xy, n, 2 * n));
		if (xy.length != 2 * n || !ec.VerifyPublicKeyPartial(peer))
			return sw(0x980E, NONE);
		Object[] derived = new EcDHKD(ec, sbox).DeriveKeyReceive(peer, key);
		if (derived == null)
			return sw(0x980E, NONE);
		// the shared secret ZZ (padded to 32 bytes), then the derived key
		return sw(0x9000, concat(Arrays.copyOf((byte[]) derived[0], 32), (byte[]) derived[1]));
	}

	private byte[] select(int p1, byte[] fid) {
		int f = fid.length == 2 ? (fid[0] & 0xff) << 8 | fid[1] & 0xff : -1;
		if (p1 == 0 && f == MF) {
			current = MF;
			verified = false;
			return sw(0x9000, NONE);
		}
		if (p1 != 2 || f != EF)
			return sw(0x6A82, NONE);
		current = EF;
		return sw(0x9000, new byte[] { 0x62, 0x0B, (byte) 0x80, 0x02, (byte) (file.length >> 8), (byte) file.length,
				(byte) 0x82, 0x01, 0x01, (byte) 0x83, 0x02, (byte) (EF >> 8), (byte) EF });
	}

	private byte[] binary(int ins, int offset, byte[] d, int ne) {
		if (current != EF)
			return sw(0x6986, NONE);
		if (offset > file.length)
			return sw(0x6B00, NONE);
		if (ins == 0xB0)
			return sw(0x9000, Arrays.copyOfRange(file, offset, Math.min(file.length, offset + ne)));
		if (!verified)
			return sw(0x6982, NONE);
		if (offset + d.length > file.length)
			return sw(0x6700, NONE);
		System.arraycopy(d, 0, file, offset, d.length);
		return sw(0x9000, NONE);
	}

	private int verify(int ref, byte[] value) {
		if (ref >= secret.length || secret[ref] == null)
			return 0x6A88;
		if (triesLeft[ref] == 0)
			return 0x6983;
		if (!Arrays.equals(secret[ref], value)) {
			triesLeft[ref]--;
			return triesLeft[ref] == 0 ? 0x6983 : 0x63C0 | triesLeft[ref];
		}
		triesLeft[ref] = maxTries[ref];
		if (ref == PIN)
			verified = true;
		return 0x9000;
	}

	// P1 = 0: old and new value of reference P2; P1 = 1: reference P2 (the PUK) sets a new PIN
	private byte[] change(int p1, int p2, byte[] d) {
		int target = p1 == 1 ? PIN : p2;
		if (d.length != 16)
			return sw(0x6700, NONE);
		if (p1 > 1 || p2 >= secret.length || secret[p2] == null)
			return sw(0x6A86, NONE);
		int result = verify(p2, Arrays.copyOf(d, 8));
		if (result != 0x9000)
			return sw(result, NONE);
		secret[target] = Arrays.copyOfRange(d, 8, 16);
		triesLeft[target] = maxTries[target];
		return sw(0x9000, NONE);
	}

	// objects the card does not hold (such as the admin key 17) read as all zero
	private byte[] status(int ref) {
		byte[] s = new byte[8];
		if (ref < secret.length && secret[ref] != null) {
			s[0] = (byte) triesLeft[ref];
			s[1] = (byte) maxTries[ref];
			s[7] = (byte) (0x10 | ref);
		}
		return sw(0x9000, s);
	}

	private byte[] params() {
		try {
			Object[] curve = ec.GetCurve();
			DerOutputStream oid = new DerOutputStream();
			oid.putOID(ObjectIdentifier.of("1.2.804.2.1.1.1.1.3.1.1.2.4"));
			byte[] n = ((BigInteger) curve[2]).toByteArray();
			byte[] nLsb = new byte[ec.BaseSize];
			for (int i = 0; i < nLsb.length && i < n.length; i++)
				nLsb[i] = n[n.length - 1 - i];
			EcPoint g = ec.GetBasePoint();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(ec.GetBaseField()[0]);
			out.write((Integer) curve[0]);
			out.write(oid.toByteArray(), 0, 8);
			// the card keeps sqrt(B): the y of the curve's point with x = 0
			out.write(ec.toByteArray(ec.ExpandPoint(new EcPoint().x).y));
			out.write(nLsb);
			out.write(ec.toByteArray(g.x));
			out.write(ec.toByteArray(g.y));
			return out.toByteArray();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
