package ua.jalnedex.author.cryptolib;

import static org.junit.Assert.*;

import java.util.Random;

import org.bouncycastle.asn1.ua.DSTU4145Params;
import org.bouncycastle.crypto.digests.GOST3411Digest;
import org.bouncycastle.crypto.engines.GOST28147Engine;
import org.bouncycastle.crypto.macs.GOST28147Mac;
import org.bouncycastle.crypto.modes.GOFBBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithSBox;
import org.junit.Test;

/** GOST 34.311 and GOST 28147 with the DSTU 4145 default S-box (DKE), against BouncyCastle. */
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
		new Random(len).nextBytes(b);
		return b;
	}

	@Test
	public void gost34311MatchesBouncyCastle()
	{
		for (int len : new int[]{0,32,100})
		{
			byte[] msg=data(len);
			Gost34311 h=new Gost34311(null,null,true);
			h.Hash(msg,msg.length);
			GOST3411Digest bc=new GOST3411Digest(expanded());
			bc.update(msg,0,msg.length);
			byte[] want=new byte[32];
			bc.doFinal(want,0);
			assertArrayEquals(want,h.HashEnd());
		}
	}

	@Test
	public void gost28147MatchesBouncyCastle()
	{
		byte[] key=data(32),iv=data(8),msg=data(40);
		Gost28147 g=new Gost28147(dke,key,true);
		ParametersWithSBox p=new ParametersWithSBox(new KeyParameter(key),expanded());
		// simple substitution
		byte[] mine=msg.clone(),want=new byte[40];
		g.M1Enc(mine,40);
		GOST28147Engine e=new GOST28147Engine();
		e.init(true,p);
		for (int i=0;i < 40;i+=8)
			e.processBlock(msg,i,want,i);
		assertArrayEquals(want,mine);
		g.M1Dec(mine,40);
		assertArrayEquals(msg,mine);
		// gamma (counter) mode
		mine=msg.clone();
		g.SetSync(iv);
		g.M2Enc(mine,40);
		GOFBBlockCipher ofb=new GOFBBlockCipher(new GOST28147Engine());
		ofb.init(true,new ParametersWithIV(p,iv));
		ofb.processBytes(msg,0,40,want,0);
		assertArrayEquals(want,mine);
		// MAC over a zero starting vector
		g.ClearSync();
		g.MAC(msg,40);
		byte[] mac=new byte[4];
		g.GetMAC4(mac);
		GOST28147Mac bm=new GOST28147Mac();
		bm.init(p);
		bm.update(msg,0,40);
		byte[] bmac=new byte[4];
		bm.doFinal(bmac,0);
		assertArrayEquals(bmac,mac);
	}
}
