/*
 * Wraps a JCE DES or triple-DES cipher in CBC mode with PKCS5 padding for in-place content
 * encryption and decryption, writing the 8-octet IV as a DER OCTET STRING. The constructor accepts
 * only mode 2 and chooses DES for an 8-octet key and DESede otherwise. As in the AES class, the
 * first encrypt or decrypt call runs initKey and fixes the direction, and finalize zeroes the key
 * copy.
 */
package ua.minevan.DsLib.Algorithms;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ContentEncryptionDes extends ContentEncryptionAlg
{
	private int	keySize;
	private int	mode,			// режим шифрования, поддерживается только mode = 2 (CBC)
		direction;		// направление шифрования: 0 - не задано, 1 - шифровать, 2 - расшифровывать.
	private byte[]	sync;
	private byte[]	key;
	private Cipher	des;

	public String getOid()
	{
		// Any key longer than 8 octets, such as 16 or 24, counts as DESede and gets the same OID;
		// a mode other than 2 returns null.
		if (keySize == 8 && mode == 2) return "1.3.14.3.2.7";
		if (keySize > 8 && mode == 2) return "1.2.840.113549.3.7";
		return null;
	}

	public byte[] getParams()
	{
		byte[] epm;
		epm = new byte[10];
		epm[0] = 0x04; epm[1] = (byte)8; System.arraycopy(sync, 0, epm, 2, 8);
		return epm;
	}

	public byte[] getKeyOctets() {return key;}
	public int getKeySize() {return keySize;}

	private void initKey( int algDirection)
	{
		direction = algDirection;
		try
		{
			// The key algorithm name has to match the transformation chosen in the constructor, so
			// the same keySize > 8 test picks DESede; init failures become
			// IllegalArgumentException.
			String algNm = "DES"; if (keySize > 8) algNm = "DESede";
			if (direction == 1)
				des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, algNm), new IvParameterSpec(sync));
			else
				des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, algNm), new IvParameterSpec(sync));
		}
		catch (Exception e) {throw new IllegalArgumentException();}
	}

	public int encrypt( byte[] data, int dataPos, int dataSize)
	{
		if (direction == 0) initKey(1);
		try 
		{
			return des.update(data, dataPos, dataSize, data, dataPos);
		} 
		catch (ShortBufferException e) {throw new IllegalArgumentException();}
	}

	public int encryptFinal( byte[] data, int dataPos, int dataSize)
	{
		if (direction == 0) initKey(1);
		// With PKCS5 padding, encryption can write up to 8 octets beyond dataSize, so the buffer
		// needs room after the input; decryption strips the padding and returns fewer octets.
		try {return des.doFinal(data, dataPos, dataSize, data, dataPos);} 
		catch (Exception e) { throw new IllegalArgumentException();}
	}

	public int decrypt( byte[] data, int dataPos, int dataSize)
	{
		if (direction == 0) initKey(2);
		try 
		{
			return des.update(data, dataPos, dataSize, data, dataPos);
		} 
		catch (ShortBufferException e) {throw new IllegalArgumentException();}
	}

	public int decryptFinal( byte[] data, int dataPos, int dataSize)
	{
		if (direction == 0) initKey(2);
		try {return des.doFinal(data, dataPos, dataSize, data, dataPos);} 
		catch (Exception e) { throw new IllegalArgumentException();}
	}

	/**
	 * Конструктор.
	 * @param keySize длина ключа шифрования в октетах (8 - DES, больше 8 - DESede)
	 * @param mode режим шифрования (поддерживается только 2 - CBC)
	 * @param param параметры алгоритма (OCTET STRING с 8-октетной синхропосылкой) или null
	 * @param keyOctets указатель на сами октеты ключа
	 * @exception NoSuchAlgorithmException шифратор недоступен
	 */
	ContentEncryptionDes( int keySize, int mode, byte[] param, byte[] keyOctets) throws NoSuchAlgorithmException
	{
		sync = new byte[8];
		this.keySize = keySize;
		this.mode = mode;
		direction = 0;
		// Only an OCTET STRING is read, with the IV at offset 2; other or null parameters leave
		// sync as the newly allocated array.
		if (param != null) if (param[0] == 0x04) System.arraycopy(param, 2, sync, 0, 8);
		// The copy keeps finalize from zeroing the caller's array.
		key = keyOctets.clone();
		if (mode != 2) throw new IllegalArgumentException();
		try 
		{
			if (keySize == 8)
				des = Cipher.getInstance("DES/CBC/PKCS5PADDING");
			else
				des = Cipher.getInstance("DESede/CBC/PKCS5PADDING");
		} 
		catch (NoSuchPaddingException e) {throw new NoSuchAlgorithmException();}
	}

	public void finalize()
	{
		for (int i = 0; i < key.length; i++) key[i] = 0;
	}
};
