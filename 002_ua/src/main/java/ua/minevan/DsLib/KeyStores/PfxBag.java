/*
 * One PKCS#12 bag: the key store reads type 3 as certificates, types 1 and 2 as keys.
 */
package ua.minevan.DsLib.KeyStores;

class PfxBag
{
	public int type;
	public byte[] data;
	public boolean encrypted;
	public byte[] attribs;
	public byte[] pubkey;
}
