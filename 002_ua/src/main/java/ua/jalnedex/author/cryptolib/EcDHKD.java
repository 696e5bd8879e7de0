package ua.jalnedex.author.cryptolib;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

/**
 * Elliptic-curve Diffie-Hellman key derivation of DSTU 4145 keys (RFC 3278 style), the same on the
 * sending and the receiving side:
 * <pre>
 * ZZ   = x(d*Q)                    modes 0, 2 (standard DH)
 *      = x(d*(h*Q))                mode 3 (cofactor DH), h = the curve's cofactor
 *        as (fm+7)/8 bytes, least significant byte first;
 * KEK  = GOST 34.311(ZZ || 00 00 00 01 || SharedInfo)   (32 bytes, S-box of the constructor)
 * SharedInfo = DER SEQUENCE {
 *     SEQUENCE { OID 1.2.804.2.1.1.1.1.1.1.5 }       keyInfo: GOST 28147 key wrap
 *     [0] EXPLICIT OCTET STRING ukm                  entityUInfo, only when ukm is not null
 *     [2] EXPLICIT OCTET STRING 00 00 01 00 }        suppPubInfo: 256 bits of KEK
 * </pre>
 * d is one side's private key, Q the other side's public key (DSTU 4145 public keys are -d*P, so
 * both sides reach the same point).
 */
public class EcDHKD
{
	private static final byte[] keyInfo={0x30,0x0D,0x06,0x0B,0x2A,(byte)0x86,0x24,0x02,0x01,0x01,0x01,0x01,0x01,0x01,0x05};
	private static final byte[] suppPubInfo={(byte)0xA2,0x06,0x04,0x04,0x00,0x00,0x01,0x00};
	private Ecc4145 ecc;
	private Gost34311 hash;

/** @param ecc - curve with base point, sbox - S-box of the hash (as Gost34311 takes it). */
	public EcDHKD(Ecc4145 ecc,byte[] sbox)
	{
		this(ecc,sbox,false);
	}

/** @param ecc - curve, sbox, alt - S-box and its layout, as Gost34311(sbox, null, alt). */
	public EcDHKD(Ecc4145 ecc,byte[] sbox,boolean alt)
	{
		this.ecc=ecc;
		hash=new Gost34311(sbox,null,alt);
	}

/** @param peer - other side's public key, d - own private key.
  * @return {ZZ, 32-byte key} of the standard derivation without ukm, or null.
 */
	public Object[] DeriveKeyReceive(EcPoint peer,BigInteger d)
	{
		byte[] zz=sharedSecret(peer,d,2);
		if (zz==null)
			return null;
		return new Object[]{zz,kdf(zz,null)};
	}

/** @param peer - other side's public key, d - own private key, mode - 0 or 2 standard, 3 cofactor
  * DH, ukm - user keying material or null.
  * @return 32-byte key, or null.
 */
	public byte[] DeriveKeyEx(EcPoint peer,BigInteger d,int mode,byte[] ukm)
	{
		byte[] zz=sharedSecret(peer,d,mode);
		if (zz==null)
			return null;
		return kdf(zz,ukm);
	}

	private byte[] sharedSecret(EcPoint peer,BigInteger d,int mode)
	{
		// Any other mode yields null, the same as a failed derivation.
		if (mode!=0&&mode!=2&&mode!=3)
			return null;
		// The cofactor step below works on this copy, not on peer.
		EcPoint q=peer.newCopy();
		if (mode==3)
		{
			// The cofactor as the key agreement's card path computes it (2^m / order), applied by
			// doubling.
			int m=ecc.GetBaseField()[0];
			// The loop doubles log2(h) times, which multiplies by h only when h is a power of two.
			// h=4 gives two doublings.
			int h=(1 << (m&7)+8)/((BigInteger)ecc.GetCurve()[2]).shiftRight((m+7&0xFFF8)-16).intValue();
			for (int i=h;i > 1;i>>>=1)
				ecc.AfSum(q,q);
		}
		EcPoint z=ecc.ScalarMul(d,q);
		if (z.isInfinity())
			return null;
		byte[] zz=ecc.toByteArray(z.x);
		// The x bytes come big-endian and are reversed to least significant byte first, as ZZ is
		// defined.
		for (int i=0;i < zz.length/2;i++)
		{
			byte t=zz[i];
			zz[i]=zz[zz.length-1-i];
			zz[zz.length-1-i]=t;
		}
		return zz;
	}

	private byte[] kdf(byte[] zz,byte[] ukm)
	{
		ByteArrayOutputStream info=new ByteArrayOutputStream();
		info.write(keyInfo,0,keyInfo.length);
		// Without ukm, the entityUInfo field is left out altogether.
		if (ukm!=null)
		{
			byte[] octets=der(0x04,ukm);
			byte[] entity=der(0xA0,octets);
			info.write(entity,0,entity.length);
		}
		info.write(suppPubInfo,0,suppPubInfo.length);
		byte[] sharedInfo=der(0x30,info.toByteArray());
		// The reset lets one EcDHKD derive several keys in turn.
		hash.Clear();
		hash.Hash(zz,zz.length);
		// Counter 1: a single 32-byte hash output is the whole KEK.
		hash.Hash(new byte[]{0,0,0,1},4);
		hash.Hash(sharedInfo,sharedInfo.length);
		return hash.HashEnd();
	}

/// DER tag, length (up to 65535) and content
	private static byte[] der(int tag,byte[] content)
	{
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		out.write(tag);
		int len=content.length;
		// Covers short, one-byte and two-byte DER lengths. 300 bytes encodes as 82 01 2C.
		if (len < 0x80)
			out.write(len);
		else if (len < 0x100)
		{
			out.write(0x81);
			out.write(len);
		}
		else
		{
			out.write(0x82);
			out.write(len>>8);
			out.write(len);
		}
		out.write(content,0,len);
		return out.toByteArray();
	}
}
