package ua.jalnedex.author.cryptolib;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ua.DSTU4145NamedCurves;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.DSTU4145Signer;
import org.junit.Test;

/** Ecc4145's standard curves, field arithmetic, and DSTU 4145 signatures checked against BouncyCastle. */
public class Ecc4145Test
{
	/**
	 * One shared random source for key generation, signing and random field elements; no check
	 * depends on the values it gives.
	 */
	private static final SecureRandom rnd=new SecureRandom();

	private static Ecc4145 curve(int m)
	{
		Ecc4145 ecc=new Ecc4145(rnd);
		// Fails the test at once if either the curve of degree m or its base point cannot be set.
		assertTrue(ecc.SetStdCurve(m,false)&&ecc.SetStdBasePoint());
		return ecc;
	}

	private static byte[] hash(String text)
	{
		Gost34311 h=new Gost34311(null,null,true);
		byte[] b=text.getBytes();
		h.Hash(b,b.length);
		return h.HashEnd();
	}

	/** Field, order and base point of every standard curve pass Ecc4145's own checks; normal bases
	  * have no curves. */
	@Test
	public void standardCurvesAreValid()
	{
		// Each degree listed must have a standard polynomial-basis curve, and each must pass
		// VerifyParams(7).
		for (int m : new int[]{163,167,173,179,191,233,257,307,367,431})
			assertTrue(curve(m).VerifyParams(7));
		// No normal-basis curve is offered: degree 173 with the flag set returns false, and degree
		// 168 has no base point.
		assertFalse(new Ecc4145(rnd).SetStdCurve(173,true));
		assertNull(StdCurves.GetStandardBasePoint(168,false));
		// a field of another polynomial must have an irreducible one: t^233+t^74+1 is, t^163+t^7+1 is not
		Ecc4145 ecc=new Ecc4145(rnd);
		assertTrue(ecc.SetBaseField(233,74,0,0)&&ecc.VerifyParams(1));
		// SetBaseField still succeeds with the reducible polynomial, so only VerifyParams rejects
		// it.
		assertTrue(ecc.SetBaseField(163,7,0,0)&&!ecc.VerifyParams(1));
	}

	/** Ecc4145 writes r and s least significant byte first, each half SignSize/2 bytes; BouncyCastle
	  * reads the hash least significant byte first, as Ecc4145 does. */
	@Test
	public void signaturesInteroperateWithBouncyCastle()
	{
		Ecc4145 ecc=curve(257);
		// This OID must name the same curve that curve(257) sets, or the public point below is not
		// on BouncyCastle's curve.
		ECDomainParameters dp=DSTU4145NamedCurves.getByOID(new ASN1ObjectIdentifier("1.2.804.2.1.1.1.1.3.1.1.2.6"));
		BigInteger d=ecc.GeneratePrivateKey();
		EcPoint q=ecc.CalcPublicKey(d);
		byte[] h=hash("interop");
		DSTU4145Signer bc=new DSTU4145Signer();
		// BigInteger(1,…) reads unsigned big-endian bytes, so this relies on toByteArray giving
		// coordinates in that order.
		bc.init(false,new ECPublicKeyParameters(dp.getCurve().createPoint(
			new BigInteger(1,ecc.toByteArray(q.x)),new BigInteger(1,ecc.toByteArray(q.y))),dp));
		byte[] sig=ecc.Sign(d,h);
		// r fills the first half of the signature and s the second.
		int half=sig.length/2;
		assertTrue(bc.verifySignature(h,lsb(sig,0,half),lsb(sig,half,half)));
		bc.init(true,new ParametersWithRandom(new ECPrivateKeyParameters(d,dp),rnd));
		BigInteger[] rs=bc.generateSignature(h);
		byte[] mine=new byte[2*half];
		for (int i=0;i < half;i++)
		{
			// Each half is written least significant byte first and cut to half bytes; byte i
			// holds bits 8i to 8i+7.
			mine[i]=rs[0].shiftRight(8*i).byteValue();
			mine[half+i]=rs[1].shiftRight(8*i).byteValue();
		}
		assertTrue(ecc.Check(q,h,mine));
	}

	/**
	 * Reverses len bytes starting at off into big-endian order and reads them unsigned;
	 * {0x01,0x02} gives 0x0201.
	 */
	private static BigInteger lsb(byte[] b,int off,int len)
	{
		byte[] be=new byte[len];
		for (int i=0;i < len;i++)
			be[i]=b[off+len-1-i];
		return new BigInteger(1,be);
	}

	/** Laws Ecc4145 relies on, in a polynomial and an optimal normal basis. */
	@Test
	public void fieldLaws()
	{
		for (BaseField f : new BaseField[]{new BaseField(163,false),new BaseField(173,true)})
		{
			int[] a=BaseField.getElementZERO(),u=BaseField.getElementZERO(),z=BaseField.getElementZERO();
			f.GenRandom(rnd,a);
			f.GenRandom(rnd,u);
			int[] t=f.getElement(a);
			f.Inverse(t);
			f.Mul(t,a);
			assertArrayEquals(f.getElementONE(),t);
			t=f.getElement(a);
			// Squaring the root must give a back.
			f.SquareRoot(t);
			int[] sq=f.getElement(t);
			f.Mul(sq,t);
			assertArrayEquals(a,sq);
			// w = a^2+u*a has a root; the found z satisfies z^2+u*z = w
			int[] w=f.getElement(a);
			f.Mul(w,a);
			t=f.getElement(a);
			f.Mul(t,u);
			f.Sum(w,t);
			// Two roots are expected, because over a field of characteristic 2, if z is a root
			// then z+u is too.
			assertEquals(2,f.RootOfQuadraticEq(u,w,z));
			t=f.getElement(z);
			f.Square(t);
			int[] uz=f.getElement(u);
			f.Mul(uz,z);
			f.Sum(t,uz);
			assertArrayEquals(w,t);
			// with u=1, w of trace 1 has no root (Tr(1)=1 for odd m)
			f.SumShort(w,f.Trace(w)^1);
			assertEquals(0,f.RootOfQuadraticEq(f.getElementONE(),w,z));
		}
	}
}
