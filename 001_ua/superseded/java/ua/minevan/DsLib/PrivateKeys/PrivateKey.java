/*
 * Base private key for subclasses to override: by default it supports no real operation. Key
 * export, container deletion, digest, signature and decryption throw DsException(0x70000001),
 * while the update methods accept data and ignore it.
 */
package ua.minevan.DsLib.PrivateKeys;

import ua.minevan.DsLib.DsException;

public class PrivateKey {
	
	/**
	 * Cloning is always refused.
	 */
	public PrivateKey clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}
	
	/**
	 * Does nothing by default.
	 */
	public void cleanup() {
	
	}
	
	public byte[] getPublicKeyInfo() throws DsException {
		throw new DsException(0x70000001);
		}
	
	public void   deleteContainer() throws DsException {
		throw new DsException(0x70000001);
		}
	
	// params default to DER NULL
	public String getDigestOid() { return ""; }
	public byte[] getDigestParams() { return new byte[]{5, 0}; }
		
	public String getSignatureOid() { return ""; }
	public byte[] getSignatureParams() { return new byte[]{5, 0}; }
		
	public String getHashWithSignOid() { return ""; }
	public byte[] getHashWithSignParams() { return new byte[]{5, 0}; }
	
	public void   digestUpdate(byte[] pData) throws DsException {}
	public byte[] digestGet() throws DsException {
		throw new DsException(0x70000001);
		}
	
	public void   signatureUpdate(byte[] pData) throws DsException {}
	public byte[] signatureGet() throws DsException {
		throw new DsException(0x70000001);
		}
	
	/**
	 * Delegates to signatureGet, so a subclass that overrides only signatureGet gets the same
	 * bytes here.
	 */
	public byte[] signatureGetAsRequest() throws DsException {
		return signatureGet();
		}
	
	public byte[] decryptSessionKey(String algOid, byte[] algParams, byte[] encryptedKey, 
			 					    String pubDataOid, byte[] pubData, byte[] sharedData) throws DsException {
		throw new DsException(0x70000001);
		}	
	
	
}
