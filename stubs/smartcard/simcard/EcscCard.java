/*
 * Stand-in for a card of the other family, the one ua.minevan.SmartCardKeyStore talks to over
 * secure messaging (put in a simulated reader by SimCardProvider). It answers what that class asks
 * before the secure channel - session status (version 2, no session), key records (two empty
 * slots), the certificate file EF C001 (empty), the card id - and, to open the channel (00 88),
 * signs the host's challenge with its own DSTU 4145 key on the 191-bit curve. The host checks that
 * signature against the card issuer's public point, which is not this card's key: a card of this
 * family stops there.
 */
package simcard;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.smartcardio.CommandAPDU;

import ua.jalnedex.author.cryptolib.Ecc4145;
import ua.jalnedex.author.cryptolib.Gost34311;

public class EcscCard extends SimCardProvider.SimCard {
	private static final byte[] NONE = {};
	private final SecureRandom random = new SecureRandom();
	private final Ecc4145 ec = new Ecc4145(random);
	private final BigInteger key;
	private final byte[] id = new byte[8];
	private boolean efSelected;

	public EcscCard() {
		if (!ec.SetStdCurve(191, false) || !ec.SetStdBasePoint())
			throw new IllegalStateException("no standard 191-bit DSTU 4145 curve");
		key = ec.GeneratePrivateKey();
		random.nextBytes(id);
	}

	@Override
	protected void powerUp() {
		efSelected = false;
	}

	@Override
	protected byte[] atr() {
		return makeAtr(0x18, new byte[] { 'E', 'C', 'S', 'C', 0x02, 0x00, 0x00, 0x01 });
	}

	@Override
	protected byte[] process(CommandAPDU c) {
		byte[] d = c.getData();
		switch (c.getCLA() << 8 | c.getINS()) {
		case 0x8058:
			return sw(0x9000, c.getP2() == 1 ? new byte[] { 2 } : new byte[] { 2, 0, 0, 0, 0 });
		case 0x8052:
			return sw(0x9000, NONE);
		case 0x805A:
			return sw(c.getP1() < 2 ? 0x6A88 : 0x6A83, NONE);
		case 0x00A4:
			efSelected = d.length == 2 && (d[0] & 0xff) == 0xC0 && d[1] == 1;
			return efSelected ? sw(0x9000, new byte[] { 0x62, 0x04, (byte) 0x80, 0x02, 0x10, 0x00 }) : sw(0x6A82, NONE);
		case 0x00B0:
			return efSelected ? sw(0x9000, new byte[c.getNe()]) : sw(0x6986, NONE);
		case 0x80CA:
			return sw(0x9000, id.clone());
		case 0x0088:
			byte[] cod = ec.toByteArray(ec.ShrinkPoint(ec.CalcPublicKey(key)));
			for (int i = 0; i < cod.length / 2; i++) {
				byte t = cod[i];
				cod[i] = cod[cod.length - 1 - i];
				cod[cod.length - 1 - i] = t;
			}
			Gost34311 hash = new Gost34311();
			hash.Hash(cod, 0, cod.length);
			hash.Hash(d, 0, d.length);
			byte[] signature = ec.Sign(key, hash.HashEnd());
			byte[] answer = Arrays.copyOf(cod, cod.length + signature.length);
			System.arraycopy(signature, 0, answer, cod.length, signature.length);
			return sw(0x9000, answer);
		default:
			return sw(0x6D00, NONE);
		}
	}
}
