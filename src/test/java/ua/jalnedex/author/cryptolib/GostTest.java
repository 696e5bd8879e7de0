/*
 * Encrypts a fixed 40-byte message with the project's Gost28147 in gamma mode and with
 * BouncyCastle's GOFB mode over GOST28147Engine, using the same key, IV and DSTU 4145 default
 * S-box, and requires the two ciphertexts to be identical.
 */
package ua.jalnedex.author.cryptolib;

import static org.junit.Assert.*;

import java.util.Random;

import org.bouncycastle.asn1.ua.DSTU4145Params;
import org.bouncycastle.crypto.engines.GOST28147Engine;
import org.bouncycastle.crypto.modes.GOFBBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithSBox;
import org.junit.Test;

/** GOST 28147 gamma mode with the DSTU 4145 default S-box (DKE), against BouncyCastle. */
public class GostTest
{
	private static final byte[] dke=DSTU4145Params.getDefaultDKE();

	/** BouncyCastle's S-box layout: one nibble a byte, the high nibble of each DKE byte first. */
	private static byte[] expanded()
	{
		byte[] s=new byte[128];
		for (int i=0;i < 64;i++)
		{
			s[2*i]=(byte)(dke[i]>>4&15);
			s[2*i+1]=(byte)(dke[i]&15);
		}
		return s;
	}

	private static byte[] data(int len)
	{
		byte[] b=new byte[len];
		// The seed is the length, so each buffer is the same on every run and a failure repeats;
		// key, IV and message get different seeds (32, 8, 40) and so different bytes.
		new Random(len).nextBytes(b);
		return b;
	}

	@Test
	public void gost28147GammaMatchesBouncyCastle()
	{
		byte[] key=data(32),iv=data(8),msg=data(40);
		Gost28147 g=new Gost28147(dke,key,true);
		ParametersWithSBox p=new ParametersWithSBox(new KeyParameter(key),expanded());
		// mine is a copy because M2Enc works in place, while msg has to stay plaintext for the
		// BouncyCastle side; 40 bytes is five 8-byte blocks.
		byte[] mine=msg.clone(),want=new byte[40];
		g.SetSync(iv);
		g.M2Enc(mine,40);
		GOFBBlockCipher ofb=new GOFBBlockCipher(new GOST28147Engine());
		ofb.init(true,new ParametersWithIV(p,iv));
		ofb.processBytes(msg,0,40,want,0);
		assertArrayEquals(want,mine);
	}
}
