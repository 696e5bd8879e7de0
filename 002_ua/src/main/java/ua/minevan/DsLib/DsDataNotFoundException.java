package ua.minevan.DsLib;

/** Required data (a certificate, a key, an attribute) is absent. */
public class DsDataNotFoundException extends DsException
{
	/**
	 * Code -3; the message is then the code in hex.
	 */
	public DsDataNotFoundException() { super(-3); }
}
