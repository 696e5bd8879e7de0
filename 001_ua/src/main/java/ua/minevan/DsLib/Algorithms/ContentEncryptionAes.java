/*
 * Wraps a JCE AES cipher that encrypts or decrypts content in place in ECB, CBC, OFB or CFB mode,
 * and writes its IV and CFB feedback length as DER parameters in the same layout the constructor
 * parses. The encrypt and decrypt methods call initKey on first use, so whichever kind is called
 * first fixes the direction for all later calls; finalize zeroes the key copy.
 */
package ua.minevan.DsLib.Algorithms;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ContentEncryptionAes extends ContentEncryptionAlg
{
	private int	
		keyLength, 		// в битох
		mode,			// режим: 1 - ECB, 2 - CBC, 3 - OFB, 4 - CFB
		feedBackLen, 	// для CFB, в битох
		direction;     	// направление шифрования: 0 - не задано, 1 - шифровать, 2 - расшифровывать.
	private byte[]	sync;
	private byte[]	key;
	private Cipher aes;

	public String getOid()
	{
		// Length and mode share one sum: lengths differ by 64 and mode is 1 to 4, so no two cases
		// collide; for example, 192-bit CBC gives 194 and hits case 192 + 2, and any other pair
		// returns null.
		switch (keyLength + mode)
		{
		case 128 + 1:  return "2.16.840.1.101.3.4.1.1";
		case 192 + 1:  return "2.16.840.1.101.3.4.1.21";
		case 256 + 1:  return "2.16.840.1.101.3.4.1.41";
		case 128 + 2:  return "2.16.840.1.101.3.4.1.2";
		case 192 + 2:  return "2.16.840.1.101.3.4.1.22";
		case 256 + 2:  return "2.16.840.1.101.3.4.1.42";
		case 128 + 3:  return "2.16.840.1.101.3.4.1.3";
		case 192 + 3:  return "2.16.840.1.101.3.4.1.23";
		case 256 + 3:  return "2.16.840.1.101.3.4.1.43";
		case 128 + 4:  return "2.16.840.1.101.3.4.1.4";
		case 192 + 4:  return "2.16.840.1.101.3.4.1.24";
		case 256 + 4:  return "2.16.840.1.101.3.4.1.44";
		}
		return null;
	}

	public byte[] getParams()
	{
		byte[] epm;
		if (mode == 4)
		{
			// A DER INTEGER needs a leading zero octet once the high bit is set: 8 fits in one
			// octet, but 128 takes two (00 80), so the array is 24 long with epm[22] left at zero.
			int	fsz = (feedBackLen < 128) ? 1 : 2;
			epm = new byte[22 + fsz];
			epm[0] = 0x30; epm[1] = (byte)(20 + fsz);
			epm[2] = 0x04; epm[3] = (byte)16;
			System.arraycopy(sync, 0, epm, 4, 16);
			epm[20] = 0x02; epm[21] = (byte)fsz; epm[21+fsz] = (byte)feedBackLen;
		}
		else
		{
			epm = new byte[18];
			epm[0] = 0x04; epm[1] = (byte)16; 
			System.arraycopy(sync, 0, epm, 2, 16);
		}
		return epm;
	}

	public byte[] getKeyOctets() {return key;}
	public int getKeySize() {return keyLength/8;}

	private void initKey( int algDirection)
	{
		direction = algDirection;
		try
		{
			// ECB takes no IV; any init failure, such as a key length AES rejects, becomes
			// IllegalArgumentException.
			if (mode == 1)
				aes.init((direction == 1) ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
			else if (direction == 1)
				aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(sync));
			else
				aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(sync));
		}
		catch (Exception e) {throw new IllegalArgumentException();}
	}

	public int encrypt( byte[] data, int dataPos, int dataSize)
	{
		if (direction == 0) initKey(1);
		try 
		{
			// Output overwrites the input at the same offset; with padded ECB or CBC the count can
			// be smaller than dataSize because data is held back until doFinal.
			return aes.update(data, dataPos, dataSize, data, dataPos);
		} 
		catch (ShortBufferException e) {throw new IllegalArgumentException();}
	}

	public int encryptFinal( byte[] data, int dataPos, int dataSize)
	{
		if (direction == 0) initKey(1);
		// With PKCS5 padding the encrypted output can exceed dataSize by up to one 16-octet block,
		// so data needs room past dataPos + dataSize.
		try {return aes.doFinal(data, dataPos, dataSize, data, dataPos);} 
		catch (Exception e) { throw new IllegalArgumentException();}
	}

	public int decrypt( byte[] data, int dataPos, int dataSize)
	{
		if (direction == 0) initKey(2);
		try 
		{
			return aes.update(data, dataPos, dataSize, data, dataPos);
		} 
		catch (ShortBufferException e) {throw new IllegalArgumentException();}
	}

	public int decryptFinal( byte[] data, int dataPos, int dataSize)
	{
		if (direction == 0) initKey(2);
		try {return aes.doFinal(data, dataPos, dataSize, data, dataPos);} 
		catch (Exception e) { throw new IllegalArgumentException();}
	}

	ContentEncryptionAes( int keyLen, // в битах
			int mode, byte[] param, byte[] keyOctets) throws NoSuchAlgorithmException
	{
		sync = new byte[16];
		keyLength = keyLen; 
		this.mode = mode; 
		feedBackLen = 128;
		direction = 0;
		if (param != null)
		{
			if (param[0] == 0x04) System.arraycopy(param, 2, sync, 0, 16);
			if (param[0] == 0x30)
			{
				System.arraycopy(param, 4, sync, 0, 16);
				// The feedback INTEGER's last octet ends the sequence at index param[1] + 1; for
				// example, 00 80 gives param[1] = 22 and reads 128 from param[23]. It is parsed
				// before the CFB transformation name is built from it below.
				if (param[1] > 18) feedBackLen = param[param[1]+1] & 0xFF;
			}
		}
		key = keyOctets.clone();
		try 
		{
			switch(mode)
			{
			case 1: aes = Cipher.getInstance("AES/ECB/PKCS5PADDING"); break;
			case 2: aes = Cipher.getInstance("AES/CBC/PKCS5PADDING"); break;
			case 3: aes = Cipher.getInstance("AES/OFB128/NOPADDING");break;
			case 4: aes = Cipher.getInstance("AES/CFB" + Integer.toString(feedBackLen) + "/NOPADDING"); break;
			}
		} 
		catch (NoSuchPaddingException e) {throw new NoSuchAlgorithmException();}
	}

	public void finalize()
	{
		for (int i = 0; i < key.length; i++) key[i] = 0;
	}
};
